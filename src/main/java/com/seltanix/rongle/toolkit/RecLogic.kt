package com.seltanix.rongle.toolkit

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.ApiResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

/**
 * Songs the server recommends after a CoolMe song (GET v1/rec_logic?id=...). Blocking; an empty
 * list when there are none or the request fails.
 */
object RecLogic {
    data class Track(val id: String?, val name: String?, val artist: String?)

    private val client = OkHttpClient()
    private val gson = Gson()
    private val responseType = object : TypeToken<ApiResponse<List<Track>>>() {}.type

    fun getRecommendations(songId: String): List<Track> = try {
        val url = ApiConfig.requestLink("v1/rec_logic?id=" + URLEncoder.encode(songId, "UTF-8"))
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val parsed: ApiResponse<List<Track>>? = response.body?.string()?.let { gson.fromJson(it, responseType) }
            if (parsed?.status == 200) parsed.daten.orEmpty() else emptyList()
        }
    } catch (e: Exception) {
        Log.w("RecLogic", "recommendations for $songId failed: ${e.message}")
        emptyList()
    }
}
