/*
 * Handles a user's favorites playlist, whose id is "sponsor" followed by the user id: adding,
 * removing and checking songs, and listing the songs. The add, remove and check paths read the
 * encrypted id and token from the "sponsor_config" preferences and decrypt them with EnigmaMage.
 * Each then starts a new IO-dispatcher coroutine for its PlayListHelper call. Add and remove only
 * log their results. Check and fetch report through callbacks. fetchFavoriteSongs picks its target
 * user through resolveTarget, so another user's list can be fetched without a token, and it must
 * pass a Detection check before any request is sent.
 */
package com.seltanix.rongle.kioem

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.fragment.profile.ProfileDataType
import com.seltanix.rongle.toolkit.LogicalCode
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LikeSongHelper {
    /**
     * Missing or unreadable credentials show a toast at once, on the caller's thread, before any
     * coroutine starts. Only the network part runs in the background.
     */
    fun addSongToFavoritePlaylist(context: Context, song: PlaylistSong, route: String) {
        try {
            val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val encUid = sp.getString("id", null)
            val encToken = sp.getString("token", null)
            // Both stored values must be non-null and non-empty. Otherwise the else branch warns
            // the user, and nothing is sent.
            if (!encUid.isNullOrEmpty() && !encToken.isNullOrEmpty()) {
                val userId = EnigmaMage.decrypt(encUid)
                val token = EnigmaMage.decrypt(encToken)
                // An empty decrypted value counts as invalid login. If decrypt throws, the outer
                // catch handles it instead: the error is only logged and no toast is shown.
                if (userId.isEmpty() || token.isEmpty()) {
                    Log.w("FavoritePlaylist", "Decrypt login info failed, skip playlistaddsong")
                    Toast.makeText(context, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
                    return
                }
                // For example, a decrypted user id "42" gives the playlist id "sponsor42". The
                // remove, check and fetch paths build the id the same way.
                val playlistId = "sponsor$userId"
                // The request is fire-and-forget: the caller is never told the outcome, and
                // failures are only logged. The cover lookup runs in it, off the caller's thread.
                // The route is matched case-insensitively and an empty route is treated as
                // coolme. A blank result, a result starting with "Error", or a thrown lookup all
                // become "".
                CoroutineScope(Dispatchers.IO).launch {
                    // The lookup runs only when coverUrl is null. A non-null cover, even an empty
                    // one, is sent unchanged.
                    val coverUrl = song.coverUrl ?: run {
                        try {
                            when (route.lowercase()) {
                                "coolme", "" -> LogicalCode.getCoolPic(song.songId)?.daten?.pic ?: ""
                                "cloud" -> LogicalCode.getCloudPic(song.songId)?.daten?.pic ?: ""
                                else -> ""
                            }.takeIf { it.isNotBlank() && !it.startsWith("Error", ignoreCase = true) } ?: ""
                        } catch (_: Exception) {
                            ""
                        }
                    }
                    // The payload is one JSON object, serialized to a string. The route is stored
                    // exactly as given, not lowercased as it is for the cover lookup.
                    val songObj = JSONObject()
                    songObj.put("song_id", song.songId)
                    songObj.put("name", song.name)
                    songObj.put("artist", song.artist)
                    songObj.put("route", route)
                    songObj.put("img", coverUrl)
                    Log.d("FavoritePlaylist", "songs payload: $songObj")
                    // The argument order here is user, playlist, songs, token. removeSong takes
                    // the token second, so check the order when editing either call.
                    val result = PlayListHelper.addSongs(userId, playlistId, songObj.toString(), token)
                    Log.d("FavoritePlaylist", "playlist_api add_songs result: $result")
                }
            } else {
                Log.w("FavoritePlaylist", "No login info found, skip playlistaddsong")
                Toast.makeText(context, "未登录，无法添加到歌单", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("FavoritePlaylist", "Exception: ${e.message}")
        }
    }

    /**
     * Uses the same credential checks and toast behaviour as the add path, but needs only the song
     * id, with no route or payload.
     */
    fun removeSongFromFavoritePlaylist(context: Context, songId: String) {
        try {
            val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val encUid = sp.getString("id", null)
            val encToken = sp.getString("token", null)
            if (!encUid.isNullOrEmpty() && !encToken.isNullOrEmpty()) {
                val userId = EnigmaMage.decrypt(encUid)
                val token = EnigmaMage.decrypt(encToken)
                if (userId.isEmpty() || token.isEmpty()) {
                    Log.w("FavoritePlaylist", "Decrypt login info failed, skip playlist remove")
                    Toast.makeText(context, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
                    return
                }
                val playlistId = "sponsor$userId"
                Log.d("FavoritePlaylist", "remove payload: user_id=$userId, playlist_id=$playlistId, song_id=$songId")
                // Fire-and-forget: the caller gets no result, and a failed removal appears only in
                // the log.
                CoroutineScope(Dispatchers.IO).launch {
                    val result = PlayListHelper.removeSong(userId, token, playlistId, songId)
                    Log.d("FavoritePlaylist", "playlist_api remove_song result: $result")
                }
            } else {
                Log.w("FavoritePlaylist", "No login info found, skip playlist remove")
                Toast.makeText(context, "未登录，无法取消收藏", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("FavoritePlaylist", "remove Exception: ${e.message}")
        }
    }

    /**
     * onResult gets the server's "exists" value, or 0 whenever it is unknown. The failure paths
     * call onResult at once on the caller's thread. Only the network path calls back on Main.
     */
    fun checkSongFavoriteState(
        context: Context,
        songId: String,
        route: String,
        onResult: (Int) -> Unit
    ) {
        try {
            val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val encUid = sp.getString("id", null)
            val encToken = sp.getString("token", null)
            if (!encUid.isNullOrEmpty() && !encToken.isNullOrEmpty()) {
                val userId = EnigmaMage.decrypt(encUid)
                val token = EnigmaMage.decrypt(encToken)
                if (userId.isEmpty() || token.isEmpty()) {
                    Log.w("FavoritePlaylist", "Decrypt login info failed, skip checksong")
                    onResult(0)
                    return
                }
                val playlistId = "sponsor$userId"
                Log.d(
                    "FavoritePlaylist",
                    "checksong request: user_id=$userId, playlist_id=$playlistId, song_id=$songId, route=$route"
                )
                CoroutineScope(Dispatchers.IO).launch {
                    val result = PlayListHelper.checkSong(userId, playlistId, songId, route, token)
                    // A Success without "daten" or "exists" gives 0, as an Error does. Callers
                    // therefore cannot tell "not a favorite" apart from a failed check.
                    val existsValue = when (result) {
                        is PlayListHelper.ApiResult.Success -> {
                            val daten = result.data.optJSONObject("daten")
                            daten?.optInt("exists", 0) ?: 0
                        }
                        is PlayListHelper.ApiResult.Error -> 0
                    }
                    // Switches to Main so the callback can touch UI, matching what the early
                    // failure paths give when called from the main thread.
                    withContext(Dispatchers.Main) {
                        onResult(existsValue)
                    }
                }
            } else {
                Log.w("FavoritePlaylist", "No login info found, skip checksong")
                onResult(0)
            }
        } catch (e: Exception) {
            Log.e("FavoritePlaylist", "checksong Exception: ${e.message}")
            onResult(0)
        }
    }
    /**
     * 按 playlist_id = "sponsor$userId" 拉取喜欢歌曲，userId 等根据 dataType 解析。
     * 主线程回调 [FavoriteSongsResult]。
     */
    fun fetchFavoriteSongs(
        ctx: Context,
        dataType: ProfileDataType,
        opponentUserId: String?,
        callback: (FavoriteSongsResult) -> Unit
    ) {
        // The preference reads and decryption also run on IO. Every outcome reaches the callback
        // on Main.
        CoroutineScope(Dispatchers.IO).launch {
            val pair = resolveTarget(ctx, dataType, opponentUserId)
            // A null target means there are no usable local credentials, or the opponent id is
            // null or empty. This is reported as 401 before the device check runs.
            if (pair == null) {
                withContext(Dispatchers.Main) {
                    callback(FavoriteSongsResult(status = 401, message = "登录信息无效"))
                }
                return@launch
            }
            // The result of implement is used as a Boolean. A thrown exception counts as false and
            // leads to the 400 result.
            val isRealDevice = try {
                val det = Detection()
                det.implement(ctx)
            } catch (_: Exception) {
                false
            }
            if (!isRealDevice) {
                withContext(Dispatchers.Main) {
                    callback(FavoriteSongsResult(status = 400, message = "环境检测失败"))
                }
                return@launch
            }
            val userId = pair.first
            val token = pair.second
            // The viewer is always the locally signed-in user, whatever dataType is. For a guest
            // it is null.
            val viewerUserId = loadViewerUserId(ctx)
            val playlistId = "sponsor$userId"
            // When viewing another user, token is null, as resolveTarget returns it.
            val result = PlayListHelper.getSongsOnly(userId, playlistId, 1, token, viewerUserId)
            when (result) {
                is PlayListHelper.ApiResult.Error -> {
                    // status, message and raw from the Error are passed through unchanged.
                    withContext(Dispatchers.Main) {
                        callback(
                            FavoriteSongsResult(
                                status = result.status,
                                message = result.message,
                                raw = result.raw
                            )
                        )
                    }
                }
                is PlayListHelper.ApiResult.Success -> {
                    // A Success without "daten" still reports 200, with an empty list and no
                    // message.
                    val daten = result.data.optJSONObject("daten") ?: run {
                        withContext(Dispatchers.Main) {
                            callback(
                                FavoriteSongsResult(
                                    status = 200,
                                    message = null,
                                    list = emptyList(),
                                    raw = result.raw
                                )
                            )
                        }
                        return@launch
                    }
                    // A missing "songs" array gives the same empty 200 result. An empty array also
                    // gives an empty list, but keeps result.message.
                    val arr = daten.optJSONArray("songs")
                    if (arr != null) {
                        val newList = mutableListOf<ItemModels.FavorItem>()
                        for (i in 0 until arr.length()) {
                            // Entries that are not objects, or that have an empty song_id, are
                            // skipped. For example, [{"song_id":""},{"song_id":"7"}] gives one
                            // item with id "7", route "CoolMe", and empty name, artist and img.
                            val songObj = arr.optJSONObject(i) ?: continue
                            val songId = songObj.optString("song_id", "")
                            if (songId.isEmpty()) continue
                            newList.add(
                                ItemModels.FavorItem(
                                    songId = songId,
                                    name = songObj.optString("name", ""),
                                    artist = songObj.optString("artist", ""),
                                    route = songObj.optString("route", "CoolMe"),
                                    img = songObj.optString("img", ""),
                                    playCount = songObj.optInt("play_count", 0)
                                )
                            )
                        }
                        withContext(Dispatchers.Main) {
                            callback(
                                FavoriteSongsResult(
                                    status = 200,
                                    message = result.message,
                                    list = newList,
                                    raw = result.raw
                                )
                            )
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callback(
                                FavoriteSongsResult(
                                    status = 200,
                                    message = null,
                                    list = emptyList(),
                                    raw = result.raw
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /** 收藏歌曲接口结果 */
    data class FavoriteSongsResult(
        val status: Int,
        val message: String? = null,
        val list: List<ItemModels.FavorItem> = emptyList(),
        val raw: String? = null
    )

    /**
     * Holds the decrypted user id and token. It is built only when both are non-empty.
     */
    private data class Credentials(val userId: String, val token: String)

    /**
     * Unlike the public add, remove and check methods, this method catches a decrypt exception for
     * each value and turns it into "". Stored values are checked only for null before decrypting.
     * Both decrypted values must be non-empty, or the result is null.
     */
    private fun loadCredentials(ctx: Context): Credentials? {
        val sp = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encUid = sp.getString("id", null) ?: return null
        val encToken = sp.getString("token", null) ?: return null
        val uid = try { EnigmaMage.decrypt(encUid) } catch (_: Exception) { "" }
        val token = try { EnigmaMage.decrypt(encToken) } catch (_: Exception) { "" }
        if (uid.isEmpty() || token.isEmpty()) return null
        return Credentials(uid, token)
    }

    /**
     * 获取访问者 ID（viewer_user_id）：登录用户返回其 ID，游客返回 null。
     */
    fun loadViewerUserId(ctx: Context): String? {
        // Reads only the stored id, not the token. A viewer id is therefore returned even when no
        // token is stored.
        return try {
            val sp = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val encUid = sp.getString("id", null)?.takeIf { it.isNotEmpty() } ?: return null
            val uid = EnigmaMage.decrypt(encUid)
            if (uid.isEmpty()) null else uid
        } catch (e: Exception) {
            Log.w("LikeSongHelper", "Resolve viewer_user_id failed: ${e.message}")
            null
        }
    }

    /**
     * 根据 dataType 和 opponentUserId 解析请求目标用户与 token。
     * 本机用配置中的 id/token，查看他人用 opponentUserId、token 空；仅返回结果，不拉取、不更新 UI。
     */
    fun resolveTarget(ctx: Context, dataType: ProfileDataType, opponentUserId: String?): Pair<String, String?>? {
        // LocalMachine uses the stored credentials. Every other dataType targets opponentUserId
        // with a null token.
        if (dataType == ProfileDataType.LocalMachine) {
            val p = loadCredentials(ctx) ?: return null
            return Pair(p.userId, p.token)
        }
        // A null or empty opponent id gives no target. fetchFavoriteSongs reports that case as
        // 401.
        val uid = opponentUserId ?: return null
        if (uid.isEmpty()) return null
        return Pair(uid, null)
    }
}
