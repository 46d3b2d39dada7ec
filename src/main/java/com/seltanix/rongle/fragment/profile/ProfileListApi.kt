/*
 * Loads a user's play history and playlists from a remote service with OkHttp, and passes batch
 * deletion of play history on to BatchHelper. Every result is handed to the caller's callback
 * through a main-looper post. Each fetch first runs Detection on a background thread. It then
 * builds the URL with ApiConfig.requestLink, adds the viewer id when one can be read from
 * encrypted preferences, and parses the JSON "status" and "daten" fields into a result data class.
 * Failures come back as results rather than exceptions: 401 for missing login, 400 for a failed
 * check, and 500 for network or parse errors, with an optional message and the raw body.
 */
package com.seltanix.rongle.fragment.profile

import android.content.Context
import android.os.Handler
import android.util.Log

import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.kioem.BatchHelper
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * ProfileListApi
 * - userhub/played          (播放记录)
 * - userhub/playlistinfo    (歌单列表)
 */
object ProfileListApi {

    /**
     * Both fetch methods share this one client. The lazy delegate builds it on first use, not when
     * the object is first referenced.
     */
    private val client by lazy { OkHttpClient() }

    /**
     * 播放记录结果
     */
    data class PlayedListResult(
        val status: Int,
        val message: String? = null,
        val list: List<ItemModels.PlayedItem> = emptyList(),
        val coverMap: Map<String, String> = emptyMap(),
        val raw: String? = null
    )

    /**
     * 歌单列表结果
     */
    data class PlaylistListResult(
        val status: Int,
        val message: String? = null,
        val list: List<PlaylistItem> = emptyList(),
        val raw: String? = null
    )

    /**
     * 批量删除结果
     */
    data class BatchRemovePlayedResult(
        val success: Boolean,
        val status: Int,
        val message: String? = null,
        val raw: String? = null
    )

    /**
     * 内部运行时凭证
     */
    private data class Credentials(val userId: String, val token: String)

    /**
     * Returns null unless the stored id and token both exist and decrypt to non-empty strings. If
     * decrypt throws, runCatching turns that into "", so it also ends in null.
     */
    private fun loadCredentials(ctx: Context): Credentials? {
        val sp = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encId = sp.getString("id", null) ?: return null
        val encToken = sp.getString("token", null) ?: return null
        val plainId = runCatching { EnigmaMage.decrypt(encId) }.getOrDefault("")
        val plainToken = runCatching { EnigmaMage.decrypt(encToken) }.getOrDefault("")
        if (plainId.isEmpty() || plainToken.isEmpty()) return null
        return Credentials(plainId, plainToken)
    }

    /** 当前登录用户 ID (观众 viewer) */
    private fun loadViewerUserId(ctx: Context): String? {
        // Reads only the id entry, not the token, so a viewer id can be found even when no token
        // is stored. Any exception from decrypt is logged and becomes null, and callers treat null
        // as "leave out viewer_user_id".
        return try {
            val sp = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val encId = sp.getString("id", null)
            if (encId.isNullOrEmpty()) return null
            val plain = EnigmaMage.decrypt(encId)
            plain.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w("ProfileListApi", "Resolve viewer_user_id failed: ${e.message}")
            null
        }
    }

    /**
     * 在主线程执行回调
     */
    private fun postResult(ctx: Context, block: () -> Unit) {
        // Posting to the context's main looper means the callback runs later on the main thread,
        // not on the worker thread or OkHttp's thread. So even early-exit paths reach the callback
        // asynchronously.
        Handler(ctx.mainLooper).post(block)
    }

    /**
     * 解析目标用户，返回 (UserId, Token?)
     * LocalMachine 需要登录，其他类型使用 opponentUserId
     */
    private fun resolveTarget(
        ctx: Context,
        dataType: ProfileDataType,
        opponentUserId: String?
    ): Pair<String, String?>? {
        // For LocalMachine the target is the logged-in user with their token; a stored id
        // decrypting to "42" gives ("42", token). Any other type uses opponentUserId with a null
        // token. A null or empty opponentUserId gives null, which fetchPlayedList reports as 401.
        if (dataType == ProfileDataType.LocalMachine) {
            val creds = loadCredentials(ctx) ?: return null
            return creds.userId to creds.token
        }
        val target = opponentUserId ?: return null
        return if (target.isEmpty()) null else (target to null)
    }

    /**
     * 获取播放记录
     */
    fun fetchPlayedList(
        ctx: Context,
        dataType: ProfileDataType,
        opponentUserId: String?,
        playedType: Int,
        callback: (PlayedListResult) -> Unit
    ) {
        // The target lookup, preference reads and the Detection check run on a plain new thread,
        // off the caller's thread. The HTTP call itself then runs asynchronously through enqueue.
        Thread {
            val target = resolveTarget(ctx, dataType, opponentUserId)
            if (target == null) {
                postResult(ctx) { callback(PlayedListResult(401, "登录信息无效")) }
                return@Thread
            }

            // 环境检测
            val passed = try { Detection().implement(ctx) } catch (_: Exception) { false }
            // An exception thrown by the check counts as failure, so the request is sent only when
            // implement returns true.
            if (!passed) {
                postResult(ctx) { callback(PlayedListResult(400, "环境检测失败")) }
                return@Thread
            }

            val (uid, token) = target
            val viewerUserId = loadViewerUserId(ctx)

            // Only LocalMachine targets carry a token. For example, uid "42", token "t" and
            // playedType 1 give "userhub/played?user_id=42&token=t&type=1".
            val queryUrl = if (token != null) {
                "userhub/played?user_id=$uid&token=$token&type=$playedType"
            } else {
                "userhub/played?user_id=$uid&type=$playedType"
            }

            // viewer_user_id is appended after type. When no viewer id can be read, the parameter
            // is left out entirely.
            val fullUrl = if (viewerUserId.isNullOrEmpty()) {
                ApiConfig.requestLink(queryUrl)
            } else {
                ApiConfig.requestLink("$queryUrl&viewer_user_id=$viewerUserId")
            }

            val request = Request.Builder()
                .url(fullUrl)
                .get()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    postResult(ctx) { callback(PlayedListResult(500, e.message)) }
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = try {
                        // string() reads the whole body at once. An IOException here is reported
                        // as 500, the same as a network failure.
                        response.body?.string()
                    } catch (e: IOException) {
                        postResult(ctx) { callback(PlayedListResult(500, e.message)) }
                        return
                    }
                    // A null or empty body reports the HTTP code, such as 502, with a fixed
                    // message and no raw body.
                    if (body.isNullOrEmpty()) {
                        postResult(ctx) { callback(PlayedListResult(response.code, "服务器返回为空")) }
                        return
                    }
                    try {
                        val json = JSONObject(body)
                        // The JSON status takes priority; the HTTP code is used only when the
                        // field is absent. A null default keeps msg null when "message" is
                        // missing.
                        val status = json.optInt("status", response.code)
                        val msg: String? = json.optString("message", null)

                        // Any JSON status other than 200 is passed through with its message and
                        // raw body and an empty list.
                        if (status != 200) {
                            postResult(ctx) { callback(PlayedListResult(status, msg, raw = body)) }
                            return
                        }

                        val arr = json.optJSONArray("daten")
                        // A missing "daten" array counts as success with an empty list, not as an
                        // error.
                        if (arr == null) {
                            postResult(ctx) { callback(PlayedListResult(200, null, emptyList(), raw = body)) }
                            return
                        }

                        val list = mutableListOf<ItemModels.PlayedItem>()
                        val coverMap = linkedMapOf<String, String>()
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            // Entries that are not objects, or that have no songId, are skipped
                            // silently. The list can therefore be shorter than the array.
                            val songId = o.optString("songId", ""); if (songId.isEmpty()) continue
                            val songName = o.optString("songName", "")
                            val artist = o.optString("artist", "")
                            // When fields are absent, route defaults to "CoolMe" and count to 1.
                            val route = o.optString("route", "CoolMe")
                            val count = o.optInt("count", 1)
                            val cover = o.optString("cover", "")
                            // A cover is kept only if it starts with "http", ignoring case. It is
                            // keyed as "route:songId", for example "CoolMe:123". A repeated key
                            // overwrites the earlier URL, and linkedMapOf keeps insertion order.
                            if (cover.isNotBlank() && cover.startsWith("http", true)) {
                                coverMap["$route:$songId"] = cover
                            }
                            // Every item gets localId 0, since no response field feeds it.
                            list.add(
                                ItemModels.PlayedItem(
                                    localId = 0,
                                    songId = songId,
                                    songName = songName,
                                    songArtist = artist,
                                    route = route,
                                    count = count
                                )
                            )
                        }
                        postResult(ctx) { callback(PlayedListResult(200, null, list, coverMap, raw = body)) }
                    } catch (e: Exception) {
                        // Any exception while parsing, including malformed JSON, becomes 500 with
                        // the raw body kept.
                        postResult(ctx) { callback(PlayedListResult(500, "数据解析失败", raw = body)) }
                    }
                }
            })
        }.start()
    }

    /**
     * 获取歌单列表
     */
    fun fetchPlaylistsForUser(
        ctx: Context,
        userId: String,
        callback: (PlaylistListResult) -> Unit
    ) {
        // An empty userId is rejected before any thread starts. It is still posted, so the
        // callback stays asynchronous on every path.
        if (userId.isEmpty()) {
            postResult(ctx) { callback(PlaylistListResult(400, "userId empty")) }
            return
        }

        Thread {
            val passed = try { Detection().implement(ctx) } catch (_: Exception) { false }
            if (!passed) {
                postResult(ctx) { callback(PlaylistListResult(400, "环境检测失败")) }
                return@Thread
            }

            val viewerUserId = loadViewerUserId(ctx)
            // Unlike play history, the user id goes in a form POST body and no token is sent.
            // viewer_user_id is added only when it can be resolved.
            val url = ApiConfig.requestLink("userhub/playlistinfo")

            val formBody = FormBody.Builder().add("user_id", userId)
            if (!viewerUserId.isNullOrEmpty()) formBody.add("viewer_user_id", viewerUserId)

            val request = Request.Builder()
                .url(url)
                .post(formBody.build())
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    postResult(ctx) { callback(PlaylistListResult(500, e.message)) }
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = try {
                        response.body?.string()
                    } catch (e: IOException) {
                        postResult(ctx) { callback(PlaylistListResult(500, e.message)) }
                        return
                    }
                    if (body.isNullOrEmpty()) {
                        postResult(ctx) { callback(PlaylistListResult(response.code, "服务器返回为空")) }
                        return
                    }
                    try {
                        val json = JSONObject(body)
                        val status = json.optInt("status", response.code)
                        val msg: String? = json.optString("message", null)

                        if (status != 200) {
                            postResult(ctx) { callback(PlaylistListResult(status, msg, raw = body)) }
                            return
                        }

                        // "daten" is expected to be an object holding a "list" array. If either is
                        // missing, the result is success with an empty list.
                        val dataObj = json.optJSONObject("daten")
                        val listArr = dataObj?.optJSONArray("list")
                        val items = mutableListOf<PlaylistItem>()

                        if (listArr != null) {
                            for (i in 0 until listArr.length()) {
                                val o = listArr.optJSONObject(i) ?: continue
                                items.add(
                                    PlaylistItem(
                                        id = o.optLong("id"),
                                        playlistId = o.optString("playlist_id"),
                                        name = o.optString("name"),
                                        songCount = o.optInt("song_count"),
                                        source = o.optString("source"),
                                        cover = o.optString("cover"),
                                        privacy_status = o.optString("privacy_status")
                                    )
                                )
                            }
                        }

                        postResult(ctx) { callback(PlaylistListResult(200, null, items, raw = body)) }
                    } catch (e: Exception) {
                        postResult(ctx) { callback(PlaylistListResult(500, "数据解析失败", raw = body)) }
                    }
                }
            })
        }.start()
    }

    /**
     * 批量删除播放记录
     */
    fun batchRemovePlayed(
        ctx: Context,
        batchData: String,
        callback: (BatchRemovePlayedResult) -> Unit
    ) {
        // The coroutine is launched in GlobalScope rather than a caller-supplied scope.
        // BatchHelper runs inside it, and only the mapping to the callback is posted to the main
        // thread.
        GlobalScope.launch {
            val result = BatchHelper.batchRemovePlayed(ctx, batchData)
            postResult(ctx) {
                // Maps BatchHelper's result to this API's flat result. Success sets success to
                // true and Error sets it to false. Status, message and raw are copied unchanged in
                // both cases.
                when (result) {
                    is BatchHelper.BatchRemovePlayedResult.Success -> {
                        callback(BatchRemovePlayedResult(
                            success = true,
                            status = result.status,
                            message = result.message,
                            raw = result.raw
                        ))
                    }
                    is BatchHelper.BatchRemovePlayedResult.Error -> {
                        callback(BatchRemovePlayedResult(
                            success = false,
                            status = result.status,
                            message = result.message,
                            raw = result.raw
                        ))
                    }
                }
            }
        }
    }
}
