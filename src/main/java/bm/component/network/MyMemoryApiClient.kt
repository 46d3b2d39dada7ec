/*
 * Builds one shared Retrofit client for the MyMemory translation API. Requests go through OkHttp
 * with basic logging, 30-second connect, read and write timeouts, and Gson decoding of JSON. The
 * service proxy is created on first access and then reused.
 */
package bm.component.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MyMemoryApiClient {
    private const val BASE_URL = "https://api.mymemory.translated.net/"

    // Logging interceptor
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BASIC logs request and response lines, not headers or bodies.
        level = HttpLoggingInterceptor.Level.BASIC
    }

    // OkHttp client with timeouts
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // Retrofit instance
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // MyMemory API service - lazy initialization
    val service: MyMemoryService by lazy {
        retrofit.create(MyMemoryService::class.java)
    }
}
