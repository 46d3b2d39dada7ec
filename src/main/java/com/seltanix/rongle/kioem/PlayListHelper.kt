/*
 * Wraps one playlist endpoint. Each public call builds a map of form fields tagged with an
 * "action" value and hands it to postForm. postForm drops null fields, posts the form to the URL
 * ApiConfig.requestLink builds from BASE_URL, and turns the JSON reply into an ApiResult.
 * Overloads taking a Context first read the stored user id and token through getLoginInfo, then
 * either forward to the matching explicit-credential overload or return the login Error unchanged.
 * Overloads taking lists turn their items into a JSON array string before delegating, and all
 * network work runs on Dispatchers.IO through one shared, lazily built OkHttpClient.
 */
package com.seltanix.rongle.kioem

import android.content.Context
import android.util.Log
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.EnigmaMage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PlayListHelper {
    /**
     * Relative path, not a full URL; postForm resolves it through ApiConfig.requestLink on every
     * call.
     */
    private const val BASE_URL = "userhub/playlist_api"

    /**
     * Covariant result type. Error extends ApiResult<Nothing>, so one Error value can be returned
     * where any ApiResult<T> is expected; the Context overloads rely on this to pass a login
     * failure straight back.
     */
    sealed class ApiResult<out T> {
        /**
         * data holds the parsed payload and raw keeps the exact response text; raw is empty when
         * no network call was made.
         */
        data class Success<T>(
            val status: Int,
            val message: String?,
            val data: T,
            val raw: String
        ) : ApiResult<T>()

        /**
         * status is either the server's status code or a local code (401 for missing login, 500
         * for empty or failed responses); raw is set only when the server replied with parseable
         * JSON.
         */
        data class Error(
            val status: Int,
            val message: String?,
            val raw: String? = null
        ) : ApiResult<Nothing>()
    }

    data class SongLikeItem(
        val songId: String,
        val name: String,
        val artist: String,
        val img: String,
        val route: String
    )

    data class LoginInfo(
        val userId: String,
        val token: String
    )

    /**
     * Reads the encrypted id and token from the "sponsor_config" preferences and decrypts both; it
     * makes no network call and does no suspension.
     */
    private fun getLoginInfo(ctx: Context): ApiResult<LoginInfo> {
        val prefs = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val idEnc = prefs.getString("id", null)
        val tokenEnc = prefs.getString("token", null)
        /**
         * A missing key and an empty stored string are treated the same way and give a 401 before
         * any decryption is tried.
         */
        if (idEnc.isNullOrEmpty() || tokenEnc.isNullOrEmpty()) {
            return ApiResult.Error(401, "未登录")
        }
        val userId = EnigmaMage.decrypt(idEnc)
        val token = EnigmaMage.decrypt(tokenEnc)
        /**
         * A second 401 case covers values that exist but decrypt to an empty string, which keeps
         * empty credentials out of the request form.
         */
        if (userId.isEmpty() || token.isEmpty()) {
            return ApiResult.Error(401, "登录信息失效")
        }
        /**
         * The 200 status and empty raw text are local placeholders; callers only read data from
         * this Success.
         */
        return ApiResult.Success(200, null, LoginInfo(userId, token), "")
    }

    /**
     * Shared transport for every action. The form is built on the caller's thread and only the
     * blocking execute runs on Dispatchers.IO.
     */
    private suspend fun postForm(params: Map<String, String?>): ApiResult<JSONObject> {
        val url = ApiConfig.requestLink(BASE_URL)
        val body = FormBody.Builder().apply {
            val addedKeys = mutableListOf<String>()
            // Null values are skipped, so optional parameters left null are left out of the form
            // entirely instead of being sent as empty fields. For example, page = null sends no
            // "page" key.
            params.forEach { (k, v) ->
                if (v != null) {
                    add(k, v)
                    addedKeys.add(k)
                }
            }
            val action = params["action"]
            val tokenAdded = addedKeys.contains("token")
            // Only key names and the action are logged, so a reader can see whether a token was
            // attached without seeing its value.
            Log.d("PlayListHelper", "postForm action=$action addedKeys=$addedKeys tokenAdded=$tokenAdded")
        }.build()
        val request = Request.Builder().url(url).post(body).build()
        return withContext(Dispatchers.IO) {
            try {
                // use closes the response on every path, including the early returns below.
                httpClient.newCall(request).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // An empty or whitespace body becomes a 500 Error before parsing, because
                    // JSONObject would throw on it.
                    if (raw.isBlank()) {
                        return@withContext ApiResult.Error(500, "服务器返回为空")
                    }
                    // Non-JSON text makes this constructor throw; the catch below turns that into
                    // the generic 500 network Error, with no raw text kept.
                    val json = JSONObject(raw)
                    // A reply with no numeric status defaults to 500 and so falls into the Error
                    // branch.
                    val status = json.optInt("status", 500)
                    val message = json.optString("message", null)
                    // Only status 200 counts as success. For example, {"status":403,"message":"x"}
                    // gives Error(403, "x", raw), and the whole JSONObject is returned only on
                    // success.
                    return@withContext if (status == 200) {
                        ApiResult.Success(status, message, json, raw)
                    } else {
                        ApiResult.Error(status, message, raw)
                    }
                }
            } catch (e: Exception) {
                // Every exception, from I/O or parsing, is reduced to the same 500 Error, and the
                // exception itself is dropped.
                ApiResult.Error(500, "网络请求失败")
            }
        }
    }

    suspend fun createPlaylist(
        userId: String,
        token: String,
        name: String,
        status: Int,
        description: String? = null,
        source: String? = null,
        shareTo: String? = null
    ): ApiResult<JSONObject> {
        // status is sent as its decimal string; description, source and shareTo are left out when
        // null.
        return postForm(
            mapOf(
                "action" to "create",
                "user_id" to userId,
                "token" to token,
                "name" to name,
                "status" to status.toString(),
                "description" to description,
                "source" to source,
                "share_to" to shareTo
            )
        )
    }

    suspend fun importPlaylist(
        userId: String,
        token: String,
        songs: String,
        name: String? = null,
        description: String? = null,
        source: String? = null
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "import",
                "user_id" to userId,
                "token" to token,
                "songs" to songs,
                "name" to name,
                "description" to description,
                "source" to source
            )
        )
    }

    /**
     * Unlike most write actions, token is optional here, so a call without it sends no "token"
     * field.
     */
    suspend fun addSongs(
        userId: String,
        playlistId: String,
        songs: String,
        token: String? = null
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "add_songs",
                "user_id" to userId,
                "token" to token,
                "playlist_id" to playlistId,
                "songs" to songs
            )
        )
    }

    suspend fun likeSongs(
        userId: String,
        token: String,
        songs: String
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "like_songs",
                "user_id" to userId,
                "token" to token,
                "songs" to songs
            )
        )
    }

    /**
     * Builds the JSON string for the String overload. Items with a blank songId are dropped, so a
     * list of only blank ids still sends "[]".
     */
    suspend fun likeSongs(
        userId: String,
        token: String,
        songs: List<SongLikeItem>
    ): ApiResult<JSONObject> {
        val array = org.json.JSONArray()
        songs.forEach { s ->
            if (s.songId.isNotBlank()) {
                // All five fields are written for each kept item, even when name, artist, img or
                // route are empty strings.
                array.put(JSONObject().apply {
                    put("song_id", s.songId)
                    put("name", s.name)
                    put("artist", s.artist)
                    put("img", s.img)
                    put("route", s.route)
                })
            }
        }
        return likeSongs(userId, token, array.toString())
    }

    suspend fun removeSong(
        userId: String,
        token: String,
        playlistId: String,
        songId: String
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "remove_song",
                "user_id" to userId,
                "token" to token,
                "playlist_id" to playlistId,
                "song_id" to songId
            )
        )
    }

    suspend fun removeSongs(
        userId: String,
        token: String,
        playlistId: String,
        songs: String
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "remove_songs",
                "user_id" to userId,
                "token" to token,
                "playlist_id" to playlistId,
                "songs" to songs
            )
        )
    }

    /**
     * Each pair is (songId, route). For example, [("a","r1"), ("b",null), (" ","x")] becomes
     * [{"song_id":"a","route":"r1"},{"song_id":"b"}].
     */
    suspend fun removeSongs(
        userId: String,
        token: String,
        playlistId: String,
        songKeys: List<Pair<String, String?>>
    ): ApiResult<JSONObject> {
        val array = org.json.JSONArray()
        songKeys.forEach { (songId, route) ->
            if (songId.isNotBlank()) {
                array.put(JSONObject().apply {
                    put("song_id", songId)
                    // A null or empty route leaves the key out instead of sending an empty value.
                    if (!route.isNullOrEmpty()) {
                        put("route", route)
                    }
                })
            }
        }
        return removeSongs(userId, token, playlistId, array.toString())
    }

    /**
     * route is required here, while token is optional and is sent only when non-null.
     */
    suspend fun checkSong(
        userId: String,
        playlistId: String,
        songId: String,
        route: String,
        token: String? = null
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "checksong",
                "user_id" to userId,
                "token" to token,
                "playlist_id" to playlistId,
                "song_id" to songId,
                "route" to route
            )
        )
    }

    /**
     * page and limit are sent as decimal strings only when given, so leaving both null lets the
     * server pick its own paging.
     */
    suspend fun getPlaylistInfo(
        userId: String,
        playlistId: String,
        token: String? = null,
        page: Int? = null,
        limit: Int? = null
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "info",
                "user_id" to userId,
                "token" to token,
                "playlist_id" to playlistId,
                "page" to page?.toString(),
                "limit" to limit?.toString()
            )
        )
    }

    /**
     * viewerUserId is optional and, like the token, is sent only when provided.
     */
    suspend fun listPlaylists(
        userId: String,
        token: String? = null,
        viewerUserId: String? = null
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "list",
                "user_id" to userId,
                "token" to token,
                "viewer_user_id" to viewerUserId
            )
        )
    }

    /**
     * songs_only is always sent and defaults to "1"; the other optional fields follow the usual
     * rule of being left out when null.
     */
    suspend fun getSongsOnly(
        userId: String,
        playlistId: String,
        songsOnly: Int = 1,
        token: String? = null,
        viewerUserId: String? = null,
        page: Int? = null,
        limit: Int? = null
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "songs",
                "user_id" to userId,
                "token" to token,
                "playlist_id" to playlistId,
                "songs_only" to songsOnly.toString(),
                "viewer_user_id" to viewerUserId,
                "page" to page?.toString(),
                "limit" to limit?.toString()
            )
        )
    }

    suspend fun deletePlaylist(
        userId: String,
        token: String,
        playlistId: String
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "delete",
                "user_id" to userId,
                "token" to token,
                "playlist_id" to playlistId
            )
        )
    }

    suspend fun batchDeletePlaylists(
        userId: String,
        token: String,
        playlists: String
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "batch_delete",
                "user_id" to userId,
                "token" to token,
                "playlists" to playlists
            )
        )
    }

    /**
     * Wraps each non-blank id as {"playlist_id": id} inside an array. For example, ["p1", ""]
     * becomes [{"playlist_id":"p1"}].
     */
    @Throws(JSONException::class)
    suspend fun batchDeletePlaylists(
        userId: String,
        token: String,
        playlistIds: List<String>
    ): ApiResult<JSONObject> {
        val array = org.json.JSONArray()
        playlistIds.forEach { id ->
            if (id.isNotBlank()) {
                array.put(JSONObject().apply { put("playlist_id", id) })
            }
        }
        return batchDeletePlaylists(userId, token, array.toString())
    }

    suspend fun sortFavorite(
        userId: String,
        token: String,
        playlistId: String,
        order: String
    ): ApiResult<JSONObject> {
        return postForm(
            mapOf(
                "action" to "sort_favorite",
                "user_id" to userId,
                "token" to token,
                "playlist_id" to playlistId,
                "order" to order
            )
        )
    }

    suspend fun createPlaylist(
        ctx: Context,
        name: String,
        status: Int,
        description: String? = null,
        source: String? = null,
        shareTo: String? = null
    ): ApiResult<JSONObject> {
        val loginInfo = getLoginInfo(ctx)
        // The when covers both sealed subclasses, so it needs no else branch; the Error from
        // getLoginInfo is returned as it is.
        return when (loginInfo) {
            is ApiResult.Success -> createPlaylist(loginInfo.data.userId, loginInfo.data.token, name, status, description, source, shareTo)
            is ApiResult.Error -> loginInfo
        }
    }

    suspend fun importPlaylist(
        ctx: Context,
        songs: String,
        name: String? = null,
        description: String? = null,
        source: String? = null
    ): ApiResult<JSONObject> {
        val loginInfo = getLoginInfo(ctx)
        return when (loginInfo) {
            is ApiResult.Success -> importPlaylist(loginInfo.data.userId, loginInfo.data.token, songs, name, description, source)
            is ApiResult.Error -> loginInfo
        }
    }

    suspend fun deletePlaylist(ctx: Context, playlistId: String): ApiResult<JSONObject> {
        val loginInfo = getLoginInfo(ctx)
        return when (loginInfo) {
            is ApiResult.Success -> deletePlaylist(loginInfo.data.userId, loginInfo.data.token, playlistId)
            is ApiResult.Error -> loginInfo
        }
    }

    @Throws(JSONException::class)
    suspend fun batchDeletePlaylists(ctx: Context, playlistIds: List<String>): ApiResult<JSONObject> {
        val loginInfo = getLoginInfo(ctx)
        return when (loginInfo) {
            is ApiResult.Success -> batchDeletePlaylists(loginInfo.data.userId, loginInfo.data.token, playlistIds)
            is ApiResult.Error -> loginInfo
        }
    }

    /**
     * The stored token goes into the trailing optional token parameter of the explicit overload,
     * after route, to match that overload's parameter order.
     */
    suspend fun checkSong(ctx: Context, playlistId: String, songId: String, route: String): ApiResult<JSONObject> {
        val loginInfo = getLoginInfo(ctx)
        return when (loginInfo) {
            is ApiResult.Success -> checkSong(loginInfo.data.userId, playlistId, songId, route, loginInfo.data.token)
            is ApiResult.Error -> loginInfo
        }
    }

    /**
     * Built on first use and reused by every postForm call, so all requests share one connection
     * pool.
     */
    internal val httpClient: OkHttpClient by lazy { OkHttpClient() }
}
