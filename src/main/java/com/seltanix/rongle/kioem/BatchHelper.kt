/*
 * Runs two batch operations against the user's server account: deleting selected playlists and
 * removing played entries. Both start from getLoginInfoState, which reads and decrypts the saved
 * id and token and turns missing or empty values into an error result instead of throwing.
 * Playlist deletion packs the selected ids into a JSON array string and hands it to
 * PlayListHelper. Played-entry removal posts a form itself on the IO dispatcher after an
 * environment check. Each outcome is a sealed result type, so callers can branch on it.
 */
package com.seltanix.rongle.kioem

import android.content.Context
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object BatchHelper {

    /**
     * Ok carries the decrypted credentials and Error carries a user-facing message that the public
     * functions pass on.
     */
    private sealed class LoginInfoState {
        data class Ok(val userId: String, val token: String) : LoginInfoState()
        data class Error(val message: String) : LoginInfoState()
    }

    sealed class DeletePlaylistsResult {
        data object Success : DeletePlaylistsResult()
        data class Error(val message: String) : DeletePlaylistsResult()
    }

    /**
     * Emptiness is checked twice, once on the stored ciphertext and again after decryption, so a
     * value that decrypts to an empty string also counts as logged out.
     */
    private fun getLoginInfoState(ctx: Context): LoginInfoState {
        val sp = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encryptedUserId = sp.getString("id", null)
        val encryptedToken = sp.getString("token", null)
        if (encryptedUserId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
            return LoginInfoState.Error("未登录，无法删除歌单")
        }
        val userId = EnigmaMage.decrypt(encryptedUserId)
        val token = EnigmaMage.decrypt(encryptedToken)
        if (userId.isEmpty() || token.isEmpty()) {
            return LoginInfoState.Error("登录信息失效，请重新登录")
        }
        return LoginInfoState.Ok(userId = userId, token = token)
    }

    /**
     * Items with a null or empty playlistId are skipped, so three items where one has no id give a
     * two-element array. The function returns null rather than an empty array when nothing
     * remains, and deletePlaylists reports that as an error.
     */
    private fun buildPlaylistsParam(selected: List<PlaylistItem>): String? {
        val arr = JSONArray()
        selected.forEach { item ->
            val pid = item.playlistId
            if (!pid.isNullOrEmpty()) {
                val obj = JSONObject().put("playlist_id", pid)
                arr.put(obj)
            }
        }
        return if (arr.length() > 0) arr.toString() else null
    }

    suspend fun deletePlaylists(
        ctx: Context,
        selected: List<PlaylistItem>
    ): DeletePlaylistsResult {
        val login = getLoginInfoState(ctx)
        // The Error branch returns from the function, so ok is smart-cast to Ok for the code
        // below.
        val ok = when (login) {
            is LoginInfoState.Ok -> login
            is LoginInfoState.Error -> return DeletePlaylistsResult.Error(login.message)
        }
        val playlistsParam = buildPlaylistsParam(selected)
        if (playlistsParam.isNullOrEmpty()) {
            return DeletePlaylistsResult.Error("无可删除歌单")
        }
        // If the API error has a null message, a generic failure text is used instead.
        return when (val api = PlayListHelper.batchDeletePlaylists(ok.userId, ok.token, playlistsParam)) {
            is PlayListHelper.ApiResult.Success -> DeletePlaylistsResult.Success
            is PlayListHelper.ApiResult.Error ->
                DeletePlaylistsResult.Error(api.message ?: "删除歌单失败")
        }
    }

    /**
     * status is the server's JSON status, or the HTTP code when that field is absent. raw keeps
     * the response body when one was read.
     */
    sealed class BatchRemovePlayedResult {
        data class Success(val status: Int, val message: String?, val raw: String?) : BatchRemovePlayedResult()
        data class Error(val status: Int, val message: String?, val raw: String? = null) : BatchRemovePlayedResult()
    }

    /**
     * The whole body runs on Dispatchers.IO because execute() blocks. Local failures use fixed
     * codes: 401 for missing login, 400 for a failed environment check and 500 for any exception.
     */
    suspend fun batchRemovePlayed(
        ctx: Context,
        batchData: String
    ): BatchRemovePlayedResult = withContext(Dispatchers.IO) {
        val login = getLoginInfoState(ctx)
        val ok = when (login) {
            is LoginInfoState.Ok -> login
            is LoginInfoState.Error -> return@withContext BatchRemovePlayedResult.Error(401, login.message, null)
        }

        // Environment check must pass before the request is sent
        val passed = try { Detection().implement(ctx) } catch (e: Exception) { false }
        if (!passed) return@withContext BatchRemovePlayedResult.Error(400, "环境检测失败", null)

        try {
            val url = ApiConfig.requestLink("userhub/played")
            // op is always sent as 3, and batchData is passed through unchanged, so its format is
            // up to the caller.
            val form = FormBody.Builder()
                .add("user_id", ok.userId)
                .add("token", ok.token)
                .add("op", "3")
                .add("batch_data", batchData)
                .build()
            val req = Request.Builder().url(url).post(form).build()
            val client = OkHttpClient()
            val resp = client.newCall(req).execute()
            // The body is read into a string before close(), because it cannot be read once the
            // response is closed.
            val bodyStr = resp.body?.string()
            val statusCode = resp.code
            resp.close()

            if (bodyStr.isNullOrEmpty()) {
                return@withContext BatchRemovePlayedResult.Error(statusCode, "服务器返回为空", null)
            }

            val json = JSONObject(bodyStr)
            // The JSON status takes priority over the HTTP code. For example, an HTTP 200 reply
            // with status 403 in its body becomes Error(403, ...).
            val status = json.optInt("status", statusCode)
            val message = json.optString("message", null)

            if (status == 200) {
                BatchRemovePlayedResult.Success(status, message, bodyStr)
            } else {
                BatchRemovePlayedResult.Error(status, message, bodyStr)
            }
        } catch (e: Exception) {
            // Malformed JSON also ends up here, so a non-JSON body is reported as a network
            // failure with no raw text.
            BatchRemovePlayedResult.Error(500, "网络请求失败", null)
        }
    }
}
