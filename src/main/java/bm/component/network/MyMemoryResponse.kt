/*
 * Top-level translation reply; responseData is null when the field is absent.
 */
package bm.component.network

data class MyMemoryResponse(
    val responseData: MyMemoryResponseData? = null
)
