/*
 * A suspending GET on "get" sends the text as q and the language pair as langpair.
 */
package bm.component.network

import retrofit2.http.GET
import retrofit2.http.Query

interface MyMemoryService {
    @GET("get")
    suspend fun translate(
        @Query("q") text: String,
        @Query("langpair") langPair: String
    ): MyMemoryResponse
}
