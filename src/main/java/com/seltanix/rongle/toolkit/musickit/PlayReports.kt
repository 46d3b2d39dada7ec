package com.seltanix.rongle.toolkit.musickit

import android.content.Context
import android.util.Log
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.Song
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 播放上报（阻塞，在 IO 线程调用）。需要登录信息（sponsor_config）并通过环境检测，否则不上报。
 */
private fun postWithLogin(context: Context, path: String, fill: FormBody.Builder.() -> Unit) {
    val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
    val encId = sp.getString("id", null)
    val encToken = sp.getString("token", null)
    if (encId.isNullOrEmpty() || encToken.isNullOrEmpty()) return
    try {
        val userId = EnigmaMage.decrypt(encId)
        val token = EnigmaMage.decrypt(encToken)
        if (userId.isEmpty() || token.isEmpty() || !Detection().implement(context)) return
        val body = FormBody.Builder().add("user_id", userId).add("token", token).apply(fill).build()
        val request = Request.Builder().url(ApiConfig.requestLink(path)).post(body).build()
        OkHttpClient().newCall(request).execute().use { resp ->
            Log.d("PlaybackNavigator", "$path report code=${resp.code} body=${resp.body?.string()}")
        }
    } catch (e: Exception) {
        Log.w("PlaybackNavigator", "$path report failed: ${e.message}")
    }
}

/** 播放记录：userhub/played，op=0 添加（op=3 为删除），batch_data 与删除同格式 [{songId, route, name, artist}]。 */
fun sendPlayedReport(context: Context, song: Song) {
    val item = JSONObject()
        .put("songId", song.songId)
        .put("route", song.route)
        .put("name", song.songName)
        .put("artist", song.songArtist)
    postWithLogin(context, "userhub/played") {
        add("op", "0")
        add("batch_data", JSONArray().put(item).toString())
    }
}

/** 听歌统计：userhub/update_stats，每播放一首计一次听歌数量。 */
fun sendUpdateStats(song: Song, context: Context) {
    postWithLogin(context, "userhub/update_stats") {
        add("song_id", song.songId)
        add("route", song.route)
    }
}
