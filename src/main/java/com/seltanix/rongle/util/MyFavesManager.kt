/*
 * Wraps one server endpoint for adding, removing, checking and listing favourite playlists,
 * choosing the action through the "op" form field (0 add, 1 list, 2 remove, 3 check). Every public
 * method except getFavoritesForUser first reads the stored user id and token through getUserInfo,
 * and without them it reports "no_user_info" and sends nothing. Requests go out as form POSTs
 * through one shared OkHttpClient and are answered asynchronously. A reply counts as success only
 * when the HTTP call succeeded, the body is non-empty and its JSON "status" is 200. Results reach
 * the caller only through the three callback interfaces, invoked on OkHttp's worker thread.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 歌单收藏 API 封装
 * 对应服务器 /userhub/myfaves 接口
 */
object MyFavesManager {

    private const val TAG = "MyFavesManager"

    /**
     * One client serves all calls, so they share its connection pool and dispatcher threads; it is
     * built on first use.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient()
    }

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * 添加收藏歌单
     */
    fun addFavorite(context: Context, playlist: FavePlaylist, callback: SimpleCallback? = null) {
        // Missing or unreadable credentials end the call here with "no_user_info" and no request;
        // with a null callback the call does nothing at all.
        val userInfo = getUserInfo(context) ?: run {
            callback?.onError("no_user_info")
            return
        }
        val (userId, token) = userInfo
        val url = ApiConfig.requestLink("userhub/myfaves")

        // The playlist travels as one JSON string inside a single form field, with counts as text,
        // e.g. playCount 1200 becomes "1200"; privacy_status is not sent.
        val playlistJson = JSONObject().apply {
            put("playlist_id", playlist.playlistId)
            put("name", playlist.name)
            put("cover", playlist.cover)
            put("source", playlist.source)
            put("play_count", playlist.playCount.toString())
            put("song_count", playlist.songCount.toString())
        }

        // op "0" selects adding on the shared endpoint; user_id and token travel in the form body,
        // not in headers.
        val requestBody = FormBody.Builder()
            .add("user_id", userId)
            .add("token", token)
            .add("op", "0")
            .add("playlist", playlistJson.toString())
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // enqueue returns at once and the outcome arrives later on an OkHttp background thread, so
        // a callback that touches UI must switch threads itself.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "addFavorite onFailure: ${e.message}")
                callback?.onError(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // A response body can be read only once, so the text is kept in bodyStr for both
                // the log line and the parse.
                val bodyStr = response.body?.string()
                Log.d(TAG, "addFavorite response: $bodyStr")
                // Error texts differ by path: transport failure gives the exception message, which
                // may be null; a non-2xx code or empty body gives "http_error_<code>", e.g.
                // "http_error_500"; a JSON status other than 200 gives the server's "message" or
                // "status_<n>", with a missing status read as -1.
                if (response.isSuccessful && !bodyStr.isNullOrEmpty()) {
                    try {
                        val json = JSONObject(bodyStr)
                        val status = json.optInt("status", -1)
                        if (status == 200) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(json.optString("message", "status_$status"))
                        }
                    } catch (e: Exception) {
                        // A body that is not valid JSON ends here, reported with the parser's
                        // message.
                        callback?.onError(e.message)
                    }
                } else {
                    callback?.onError("http_error_${response.code}")
                }
            }
        })
    }

    /**
     * 取消收藏
     */
    fun removeFavorite(context: Context, playlistId: String, source: String, callback: SimpleCallback? = null) {
        val userInfo = getUserInfo(context) ?: run {
            callback?.onError("no_user_info")
            return
        }
        val (userId, token) = userInfo
        val url = ApiConfig.requestLink("userhub/myfaves")

        // op "2" removes the entry named by both playlistId and source, so the same id under
        // another source is a separate favourite.
        val requestBody = FormBody.Builder()
            .add("user_id", userId)
            .add("token", token)
            .add("op", "2")
            .add("playlist_id", playlistId)
            .add("source", source)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // Reply handling matches addFavorite case for case.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "removeFavorite onFailure: ${e.message}")
                callback?.onError(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                Log.d(TAG, "removeFavorite response: $bodyStr")
                if (response.isSuccessful && !bodyStr.isNullOrEmpty()) {
                    try {
                        val json = JSONObject(bodyStr)
                        val status = json.optInt("status", -1)
                        if (status == 200) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(json.optString("message", "status_$status"))
                        }
                    } catch (e: Exception) {
                        callback?.onError(e.message)
                    }
                } else {
                    callback?.onError("http_error_${response.code}")
                }
            }
        })
    }

    /**
     * 检查歌单是否已收藏
     */
    fun checkFavoriteStatus(context: Context, playlistId: String, source: String, callback: StatusCallback) {
        // StatusCallback has no separate error path: missing credentials, network failure and "not
        // a favourite" all arrive as false, told apart only by the second argument.
        val userInfo = getUserInfo(context) ?: run {
            callback.onResult(false, "no_user_info")
            return
        }
        val (userId, token) = userInfo
        val url = ApiConfig.requestLink("userhub/myfaves")

        val requestBody = FormBody.Builder()
            .add("user_id", userId)
            .add("token", token)
            .add("op", "3")
            .add("playlist_id", playlistId)
            .add("source", source)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "checkFavoriteStatus onFailure: ${e.message}")
                callback.onResult(false, e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                Log.d(TAG, "checkFavoriteStatus response: $bodyStr")
                if (response.isSuccessful && !bodyStr.isNullOrEmpty()) {
                    try {
                        val json = JSONObject(bodyStr)
                        val status = json.optInt("status", -1)
                        // Any status other than 200 counts as not favourited; the whole raw body
                        // is passed on so the caller can read further fields.
                        callback.onResult(status == 200, bodyStr)
                    } catch (e: Exception) {
                        callback.onResult(false, e.message)
                    }
                } else {
                    // On HTTP failure the body text is passed when present, even an empty string;
                    // only a null body becomes "http_error_<code>".
                    callback.onResult(false, bodyStr ?: "http_error_${response.code}")
                }
            }
        })
    }

    /**
     * 获取我的收藏歌单列表
     */
    fun getFavorites(context: Context, callback: ListCallback) {
        val userInfo = getUserInfo(context) ?: run {
            callback.onError("no_user_info")
            return
        }
        val (userId, token) = userInfo
        // The stored user is sent as both owner and viewer of the list.
        getFavoritesForUser(context, userId, token, userId, callback)
    }

    /**
     * 为指定用户获取歌单列表（通用方法）
     */
    fun getFavoritesForUser(
        context: Context,
        userId: String,
        token: String?,
        viewerUserId: String? = null,
        callback: ListCallback
    ) {
        // Needs no stored credentials, so it can fetch another user's list: a null token is left
        // out of the form, and viewer_user_id is sent only when non-empty.
        val url = ApiConfig.requestLink("userhub/myfaves")

        val builder = FormBody.Builder()
            .add("user_id", userId)
            .add("op", "1")
        if (token != null) {
            builder.add("token", token)
        }
        if (!viewerUserId.isNullOrEmpty()) {
            builder.add("viewer_user_id", viewerUserId)
        }
        val requestBody = builder.build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "getFavorites onFailure: ${e.message}")
                callback.onError(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                Log.d(TAG, "getFavorites response: $bodyStr")
                if (response.isSuccessful && !bodyStr.isNullOrEmpty()) {
                    try {
                        val json = JSONObject(bodyStr)
                        val status = json.optInt("status", -1)
                        if (status == 200) {
                            // A reply without "daten" or "playlist_list" yields an empty list, not
                            // an error.
                            val daten = json.optJSONObject("daten")
                            val playlistList = daten?.optJSONArray("playlist_list")
                            if (playlistList == null) {
                                callback.onSuccess(emptyList())
                                return
                            }
                            val result = mutableListOf<FavePlaylist>()
                            for (i in 0 until playlistList.length()) {
                                // Entries that are not JSON objects are skipped, and those with an
                                // empty playlist_id are dropped below, so the result can be
                                // shorter than the array.
                                val item = playlistList.optJSONObject(i) ?: continue
                                val playlistId = item.optString("playlist_id", "")
                                
                                val name = item.optString("name", "")
                                val cover = item.optString("cover", "")
                                
                                val source = item.optString("source", "")
                                
                                // Counts are read as text and parsed; a value that does not parse
                                // as Long, e.g. "abc", becomes 0, as does a missing key through
                                // the "0" default.
                                val playCount = item.optString("play_count", "0").toLongOrNull() ?: 0L
                               
                                val songCount = item.optString("song_count", "0").toLongOrNull() ?: 0L
                                
                                // A missing privacy_status yields the literal text "null", not a
                                // Kotlin null.
                                val privacyStatus = item.optString("privacy_status", "null")
                                if (playlistId.isNotEmpty()) {
                                    result.add(FavePlaylist(playlistId, name, cover, source, playCount, songCount, privacyStatus))
                                }
                            }
                            callback.onSuccess(result)
                        } else {
                            val msg = json.optString("message", "status_$status")
                            // Status 403 is prefixed so callers can detect it by prefix, e.g.
                            // message "private" becomes "status_403::private"; other statuses pass
                            // the message alone.
                            val code = if (status == 403) "status_403::$msg" else msg
                            callback.onError(code)
                        }
                    } catch (e: Exception) {
                        callback.onError(e.message)
                    }
                } else {
                    callback.onError("http_error_${response.code}")
                }
            }
        })
    }

    /**
     * 从 SharedPreferences 获取解密后的 user_id 和 token
     */
    private fun getUserInfo(context: Context): Pair<String, String>? {
        // Any exception while reading or passing the values through EnigmaMage.decrypt is logged
        // and turned into null, so callers only ever see absence.
        return try {
            // Both values are read from the "sponsor_config" preferences under the keys "id" and
            // "token".
            val sharedPreferences = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val encryptedId = sharedPreferences.getString("id", null)
            val encryptedToken = sharedPreferences.getString("token", null)
            if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) return null
            val userId = EnigmaMage.decrypt(encryptedId)
            val userToken = EnigmaMage.decrypt(encryptedToken)
            // An empty result from either EnigmaMage.decrypt call counts as no credentials.
            if (userId.isEmpty() || userToken.isEmpty()) null else Pair(userId, userToken)
        } catch (e: Exception) {
            Log.e(TAG, "getUserInfo error: ${e.message}")
            null
        }
    }

    /**
     * Carries one playlist both ways: addFavorite reads its fields to build the request JSON, and
     * getFavoritesForUser fills it from the reply, including privacy_status, which is only ever
     * filled on reading.
     */
    data class FavePlaylist(
        val playlistId: String,
        val name: String,
        val cover: String,
        val source: String,
        val playCount: Long,
        val songCount: Long,
        val privacy_status: String
    )

    /**
     * Shared by addFavorite and removeFavorite; onError's text may be null when an exception
     * carried no message.
     */
    interface SimpleCallback {
        fun onSuccess()
        fun onError(message: String?)
    }

    interface StatusCallback {
        /**
         * isFavorite is true only for a JSON reply with status 200; rawJson holds the body, an
         * error text or null.
         */
        fun onResult(isFavorite: Boolean, rawJson: String?)
    }

    interface ListCallback {
        /**
         * May receive an empty list when the server returns no usable entries.
         */
        fun onSuccess(list: List<FavePlaylist>)
        fun onError(message: String?)
    }
}
