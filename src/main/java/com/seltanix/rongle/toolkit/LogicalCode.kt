package com.seltanix.rongle.toolkit

import android.util.Log
import com.google.gson.Gson
import com.seltanix.rongle.util.CloudMix

/**
 * Song URL, cover and lyric of a Cloud or CoolMe song, from the server's v1/nmobi (through
 * CloudMix). Each call blocks; a failed request or an unreadable answer gives null.
 */
object LogicalCode {
    private val gson = Gson()

    fun getCloudData(id: String, quality: String): LogicApiResponse? = fetch(id, 0, quality, "cloud", LogicApiResponse::class.java)

    fun getCoolData(id: String, quality: String): LogicApiResponse? = fetch(id, 0, quality, "cool", LogicApiResponse::class.java)

    fun getCloudPic(id: String): LogicApiResponse? = fetch(id, 1, "standard", "cloud", LogicApiResponse::class.java)

    fun getCoolPic(id: String): LogicApiResponse? = fetch(id, 1, "standard", "cool", LogicApiResponse::class.java)

    fun getCloudLyric(id: String): LogicLyricResponse? = fetch(id, 2, "standard", "cloud", LogicLyricResponse::class.java)

    fun getCoolLyric(id: String): LogicLyricResponse? = fetch(id, 2, "standard", "cool", LogicLyricResponse::class.java)

    private fun <T> fetch(id: String, op: Int, level: String, server: String, type: Class<T>): T? = try {
        CloudMix.newCall(ids = id, op = op, level = level, server = server).execute().use { response ->
            response.body?.string()?.let { gson.fromJson(it, type) }
        }
    } catch (e: Exception) {
        Log.w("LogicalCode", "op=$op server=$server id=$id failed: ${e.message}")
        null
    }
}
