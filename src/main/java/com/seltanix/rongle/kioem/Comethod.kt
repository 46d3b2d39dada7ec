/*
 * Wraps this app's form POST calls to its backend in one singleton. It covers announcements,
 * share-code route lookup, play-duration upload, user info, invites, the energy log, a
 * once-per-day heartbeat and an update check. Each request goes through httpPost, which runs the
 * blocking OkHttp call on the IO dispatcher and returns the body text. Callback-style methods
 * launch on one shared main-thread scope, so their callbacks run on the main thread, while the
 * suspend variants leave the coroutine to the caller. A response counts as valid only when its
 * JSON "status" is 200, with the payload read from "daten".
 */
package com.seltanix.rongle.kioem

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.seltanix.rongle.fragment.profile.ProfileUpdateCenter
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.UpdatePublishResponse
import com.seltanix.rongle.util.UserAuthHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object Comethod {

    data class Announcement(
        val id: Long,
        val appId: String,
        val title: String,
        val message: String,
        val level: Int,
        val createTime: String,
        val hasRead: Boolean
    )

    /**
     * Created on first use and shared by every request in this object, so all calls reuse one
     * OkHttp connection pool.
     */
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }
    private val mainScope: CoroutineScope by lazy {
        // SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs
        // the launched code at once when the caller is already on the main thread. Nothing here
        // cancels this scope, so work keeps running after the screen that started it is gone.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    /**
     * The HTTP status code is not checked, so an error page's body is returned like any other. A
     * missing body becomes an empty string, and connection failures are thrown from execute to the
     * caller.
     */
    private suspend fun httpPost(url: String, formBody: FormBody): String {
        val request = Request.Builder().url(url).post(formBody).build()
        return withContext(Dispatchers.IO) {
            httpClient.newCall(request).execute().use { it.body?.string().orEmpty() }
        }
    }

    /**
     * Requests latest announcement from backend `domain/announcement_api` (op=1).
     * [onSuccess] is not called when there is no announcement payload.
     */
    fun requestLatestAnnouncement(
        userId: String,
        token: String,
        onSuccess: (Announcement) -> Unit,
        onFailure: (Throwable) -> Unit = {}
    ) {
        // A null result (non-200 status or no "daten") ends the coroutine with neither callback
        // called. Network errors and JSON parse errors, including those from an empty body, go to
        // onFailure.
        mainScope.launch {
            try {
                val announcement = requestLatestAnnouncementSuspend(userId, token) ?: return@launch
                onSuccess(announcement)
            } catch (t: Throwable) {
                onFailure(t)
            }
        }
    }

    suspend fun requestLatestAnnouncementSuspend(userId: String, token: String): Announcement? {
        val req = FormBody.Builder()
            .add("op", "1")
            .add("user_id", userId)
            .add("token", token)
            .build()
        val body = httpPost(ApiConfig.requestLink("domain/announcement_api"), req)

        // Throws JSONException when the body is empty or not JSON; that exception propagates out
        // of this suspend function.
        val json = JSONObject(body)
        // The default of -1 means a missing "status" is treated the same as a failed one.
        if (json.optInt("status", -1) != 200) return null

        val daten = json.optJSONObject("daten") ?: return null
        // Missing fields fall back to the opt defaults: 0 for numbers, "" for strings and false
        // for has_read.
        return Announcement(
            id = daten.optLong("id"),
            appId = daten.optString("app_id"),
            title = daten.optString("title"),
            message = daten.optString("message"),
            level = daten.optInt("level", 0),
            createTime = daten.optString("create_time"),
            hasRead = daten.optBoolean("has_read", false),
        )
    }

    /** Marks the announcement as read (op=2). */
    fun markAnnouncementRead(
        userId: String,
        token: String,
        appId: String = "1",
        onFailure: (Throwable) -> Unit = {},
        onSuccess: () -> Unit = {}
    ) {
        mainScope.launch {
            try {
                // The response body is discarded, so onSuccess fires whenever the POST completes
                // without throwing, whatever status the server reports.
                markAnnouncementReadSuspend(userId, token, appId)
                onSuccess()
            } catch (t: Throwable) {
                onFailure(t)
            }
        }
    }

    suspend fun markAnnouncementReadSuspend(userId: String, token: String, appId: String = "1") {
        val req = FormBody.Builder()
            .add("op", "2")
            .add("user_id", userId)
            .add("token", token)
            .add("app_id", appId)
            .build()
        // The server's reply is ignored; only a thrown network error reaches the caller.
        httpPost(ApiConfig.requestLink("domain/announcement_api"), req)
    }

    /**
     * Query backend share-log and callback whether route is Coolme.
     * Runs fully in Comethod and only returns minimal results via callbacks.
     */
    fun queryShareRouteAndNotify(
        playlistId: String,
        openSharedCoolmePlaylist: (sharedDataJson: JSONObject) -> Unit,
        onRongleToast: () -> Unit,
        onUnknownRoute: (route: String) -> Unit = {}
    ) {
        mainScope.launch {
            try {
                // When the lookup returns null, no callback is invoked at all.
                val (route, sharedData) = queryShareRouteSuspend(playlistId) ?: return@launch
                // Trimming and lowercasing make a value such as " CoolMe " match the first branch.
                val routeKey = route.trim().lowercase(Locale.getDefault())

                if (routeKey == "coolme") {
                    // Copies only four fields from the capitalised "P_" keys into lowercase "p_"
                    // keys, each defaulting to "". The callback therefore always gets the same
                    // four keys, and any other fields of shared_data are dropped.
                    val safeSharedData = JSONObject().apply {
                        put("p_id", sharedData.optString("P_id", ""))
                        put("p_name", sharedData.optString("P_name", ""))
                        put("p_cover", sharedData.optString("P_cover", ""))
                        put("p_count", sharedData.optString("P_count", ""))
                    }
                    openSharedCoolmePlaylist(safeSharedData)
                } else if (routeKey == "rongle") {
                    onRongleToast()
                } else {
                    // Receives the original route string, not the trimmed and lowercased key.
                    onUnknownRoute(route)
                }
            } catch (e: Exception) {
                // Network and parse failures are only logged, and none of the three callbacks
                // runs.
                Log.e("RongleDeepLink", "queryShareRouteAndNotify parse error: ${e.message}")
            }
        }
    }

    suspend fun queryShareRouteSuspend(playlistId: String): Pair<String, JSONObject>? {
        val req = FormBody.Builder()
            .add("op", "1")
            .add("share_code", playlistId)
            .build()
        val body = httpPost(ApiConfig.requestLink("utilnex/share/sharelog"), req)
        Log.d("RongleDeepLink", "queryShareRouteAndNotify sharelog response (playlistId=$playlistId): $body")
        val json = JSONObject(body)
        // Each missing layer (status 200, "daten", "shared_data") yields null, which the caller
        // treats as nothing to do.
        if (json.optInt("status", -1) != 200) return null
        val daten = json.optJSONObject("daten") ?: return null
        val sharedData = daten.optJSONObject("shared_data") ?: return null
        Log.d("RongleDeepLink", "parsed shared_data json=$sharedData")
        // A missing P_route becomes "", which the caller sends to the unknown-route branch.
        val route = sharedData.optString("P_route", "")
        Log.d("RongleDeepLink", "parsed shared_data route=$route, playlistId=$playlistId")
        return route to sharedData
    }

    /**
     * 若播放 ≥3 分钟且 ok 为 true，将 `user_id`、`token` 与「播放秒数」组成 JSON（字段 `long`），
     * 再经 [EnigmaMage] 加密后放在表单 `op_1` 中，POST `userhub/update_duration`。
     * 成功（status 200）后本地 `listen_duration` 与 `daten.listen_duration_minutes` 对齐。
     *
     * @param onResult 若请求成功且 status=200 则为 true；跳过上传、缺 token、解密/加密失败等为 false（可省略、仅打 Log）。
     */
    fun syncShadowPayloadIfNeeded(
        context: Context,
        playMinutes: Long,
        ok: Boolean,
        onResult: ((Boolean) -> Unit)? = null,
    ) {
        // The guard runs synchronously on the caller's thread. For example, playMinutes = 2 calls
        // onResult(false) immediately; otherwise onResult fires later on the main thread.
        if (!ok || playMinutes < 3L) {
            Log.d("PlaytimeUpload", "skip upload, ok=$ok, minutes=$playMinutes")
            onResult?.invoke(false)
            return
        }
        mainScope.launch {
            // Also catches exceptions the suspend version lets escape, mainly network errors
            // thrown by httpPost.
            val success = try {
                syncShadowPayloadIfNeededSuspend(context, playMinutes)
            } catch (e: Exception) {
                Log.e("PlaytimeUpload", "unexpected error: ${e.message}")
                false
            }
            onResult?.invoke(success)
        }
    }

    suspend fun syncShadowPayloadIfNeededSuspend(
        context: Context,
        playMinutes: Long,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // Upload goes ahead only when Detection().implement returns true; a thrown exception
            // counts as false.
            val detected = try {
                Detection().implement(context)
            } catch (e: Exception) {
                Log.e("PlaytimeUpload", "detection error before upload: ${e.message}")
                false
            }
            if (!detected) {
                Log.w("PlaytimeUpload", "environment detection failed, skip upload")
                return@withContext false
            }
            // Credentials are read from "sponsor_config" under "id" and "token"; both must be
            // present and non-empty.
            val pref = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val encId = pref.getString("id", null)
            val encToken = pref.getString("token", null)
            if (encId.isNullOrEmpty()) {
                Log.w("PlaytimeUpload", "no login info, skip upload")
                return@withContext false
            }
            if (encToken.isNullOrEmpty()) {
                Log.w("PlaytimeUpload", "no login info, skip upload")
                return@withContext false
            }

            // A decrypt failure is mapped to "", so the single emptiness check below covers both
            // the missing-value case and the failure case.
            val userId = try {
                EnigmaMage.decrypt(encId)
            } catch (e: Exception) {
                Log.w("PlaytimeUpload", "decrypt id failed: ${e.message}")
                ""
            }
            val userToken = try {
                EnigmaMage.decrypt(encToken)
            } catch (e: Exception) {
                Log.w("PlaytimeUpload", "decrypt token failed: ${e.message}")
                ""
            }
            if (userId.isEmpty() || userToken.isEmpty()) {
                Log.w("PlaytimeUpload", "empty userId/token after decrypt, skip upload")
                return@withContext false
            }
            val jsonPayload = JSONObject().apply {
                put("user_id", userId)
                put("token", userToken)
                // Minutes are converted to seconds and sent as a string. For example, playMinutes
                // = 5 puts "long" = "300".
                val playDurationSeconds = playMinutes * 60
                put("long", playDurationSeconds.toString())
            }
            val op1 = try {
                EnigmaMage.encrypt(jsonPayload.toString())
            } catch (e: Exception) {
                Log.e("PlaytimeUpload", "encrypt json failed: ${e.message}")
                return@withContext false
            }
            val url = ApiConfig.requestLink("userhub/update_duration")
            val req = FormBody.Builder().add("op_1", op1).build()
            // This call sits outside the try below, so a network exception leaves this function
            // and must be handled by the caller, as syncShadowPayloadIfNeeded does.
            val body = httpPost(url, req)
            Log.d("PlaytimeUpload", "update_duration response body: $body")
            try {
                val json = JSONObject(body)
                val status = json.optInt("status", -1)
                if (status == 200) {
                    val daten = json.optJSONObject("daten")
                    // The server's value overrides the local one. For example, uploading 5 minutes
                    // with a reply of listen_duration_minutes = 42 stores and notifies 42; without
                    // "daten", 5 is used.
                    var listenDurationMinutes = playMinutes
                    if (daten != null) {
                        listenDurationMinutes = daten.optLong("listen_duration_minutes", listenDurationMinutes)
                    }
                    // Rewrites the cached profile response held in "profile_config"/"raw". This
                    // happens only if the cache decrypts and its own status is 200; missing
                    // "daten" or "extra" objects are created first. Any failure here is swallowed,
                    // and the method still returns true.
                    try {
                        val cfg = context.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
                        val rawStored = cfg.getString("raw", null)
                        if (!rawStored.isNullOrEmpty()) {
                            val plain = EnigmaMage.decrypt(rawStored)
                            if (!plain.isNullOrEmpty()) {
                                // This local json shadows the response json above; from here it
                                // refers to the cached profile.
                                val json = JSONObject(plain)
                                if (json.optInt("status", -1) == 200) {
                                    val profileDaten = json.optJSONObject("daten") ?: JSONObject().also {
                                        json.put("daten", it)
                                    }
                                    val extra = profileDaten.optJSONObject("extra") ?: JSONObject().also {
                                        profileDaten.put("extra", it)
                                    }
                                    extra.put("listen_duration", listenDurationMinutes.toString())
                                    val updatedEncrypted = EnigmaMage.encrypt(json.toString())
                                    if (!updatedEncrypted.isNullOrEmpty()) {
                                        cfg.edit().putString("raw", updatedEncrypted).apply()
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {
                        // ignore local failure; UI will still update by event
                    }
                    // 删除 flash_moment.xml 与 dress.xml（数据目录 shared_prefs）
                    val dataDir = context.applicationInfo.dataDir
                    // Removes two preference files straight from the app data directory. The
                    // delete results are not checked.
                    val flash = File(dataDir, "shared_prefs/flash_moment.xml")
                    val dress = File(dataDir, "shared_prefs/dress.xml")
                    if (flash.exists()) flash.delete()
                    if (dress.exists()) dress.delete()
                    // Runs only on status 200 and passes the resolved minutes value from above.
                    ProfileUpdateCenter.notifyListenDurationIncrement(listenDurationMinutes)
                    true
                } else {
                    // A non-200 status leaves the local cache and files untouched.
                    Log.w("PlaytimeUpload", "update_duration invalid status: $status")
                    false
                }
            } catch (e: Exception) {
                Log.e("PlaytimeUpload", "update_duration parse error: ${e.message}")
                false
            }
        }
    }

    /**
     * Returns the raw response body without parsing it; the caller interprets status and content.
     */
    suspend fun requestUserInfo(userId: String, token: String): String {
        val req = FormBody.Builder()
            .add("id", userId)
            .add("token", token)
            .build()
        return httpPost(ApiConfig.requestLink("userhub/get_user"), req)
    }

    /**
     * Shares the "userhub/invite" endpoint with submitInviteCode: op "0" here, op "1" there
     * together with the code.
     */
    suspend fun requestInviteCode(userId: String, token: String): String {
        val req = FormBody.Builder()
            .add("user_id", userId)
            .add("token", token)
            .add("op", "0")
            .build()
        return httpPost(ApiConfig.requestLink("userhub/invite"), req)
    }

    suspend fun submitInviteCode(userId: String, token: String, inviteCode: String): String {
        val req = FormBody.Builder()
            .add("user_id", userId)
            .add("token", token)
            .add("invite_code", inviteCode)
            .add("op", "1")
            .build()
        return httpPost(ApiConfig.requestLink("userhub/invite"), req)
    }

    suspend fun requestEnergyLog(
        userId: String,
        token: String,
        page: Int = 1,
        limit: Int = 20,
    ): String {
        // Always sends debug = "1". Page and limit are sent as strings and default to 1 and 20.
        val req = FormBody.Builder()
            .add("op", "0")
            .add("user_id", userId)
            .add("debug", "1")
            .add("token", token)
            .add("page", page.toString())
            .add("limit", limit.toString())
            .build()
        return httpPost(ApiConfig.requestLink("userhub/energy_log"), req)
    }

    /**
     * POST `userhub/heartbeat`：**同一本地自然日（yyyy-MM-dd）内只向服务端 POST 一次**，
     * 用 [UserAuthHelper] 的 `last_heartbeat_day` 跳过当日重复请求（status 200 后更新为响应 `daten.today`，缺失时为本地当日）。
     */
    fun requestUserHeartbeat(context: Context, userId: String, token: String) {
        // If formatting fails, today is "" and the skip check below cannot match, so the request
        // is sent.
        val today = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        } catch (_: Exception) {
            ""
        }
        // When the stored day equals today, the method returns before any coroutine or network
        // work starts.
        val last = UserAuthHelper.getLastHeartbeatDay(context)
        if (today.isNotEmpty() && last == today) {
            Log.d("heartbeat", "skip userhub/heartbeat (already done today=$today)")
            return
        }
        mainScope.launch {
            try {
                val url = ApiConfig.requestLink("userhub/heartbeat")
                val requestBody = FormBody.Builder()
                    .add("user_id", userId)
                    .add("token", token)
                    .build()
                val body = httpPost(url, requestBody)
                try {
                    val json = JSONObject(body)
                    if (json.optInt("status", -1) == 200) {
                        // Prefers the server's "daten.today" and falls back to the local date.
                        // When both are empty nothing is saved, so the next call posts again. If
                        // the server's day differs from the local one, the next comparison may not
                        // match and another POST follows.
                        val todayFromDaten = json.optJSONObject("daten")
                            ?.optString("today", null)
                            ?.takeIf { it.isNotEmpty() }
                            ?: run {
                                if (today.isNotEmpty()) today else ""
                            }
                        if (todayFromDaten.isNotEmpty()) {
                            UserAuthHelper.setLastHeartbeatDay(context, todayFromDaten)
                            Log.d("heartbeat", "saved last_heartbeat_day=$todayFromDaten")
                        }
                    }
                } catch (e: Exception) {
                    Log.w("heartbeat", "parse heartbeat response failed: ${e.message}")
                }
            } catch (e: Exception) {
                // Network errors are only logged; the stored day is unchanged, so the next call
                // retries.
                Log.w("MainActivity", "userhub/heartbeat onFailure: ${e.message}")
            }
        }
    }

    /**
     * 检查应用更新：POST `utilnex/update_publish`，action=check，appid=1。
     * 若 daten.has_update==true，调用 [onHasUpdate] 回调更新信息。
     */
    fun checkAppUpdate(context: Context, onHasUpdate: (UpdatePublishResponse) -> Unit) {
        // A null versionName is sent as "0.0.0"; if getPackageInfo throws, no request is made.
        val currentVersion = try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "0.0.0"
        } catch (e: Exception) {
            Log.w("MainActivity", "getPackageInfo failed: ${e.message}")
            return
        }
        // The form is built on the caller's thread before launching, capturing the package name
        // and version at call time.
        val body = FormBody.Builder()
            .add("appid", "1")
            .add("action", "check")
            .add("app_package", context.packageName)
            .add("current_version", currentVersion)
            .build()
        mainScope.launch {
            try {
                val url = ApiConfig.requestLink("utilnex/update_publish")
                val responseBody = httpPost(url, body)
                try {
                    val response = Gson().fromJson(responseBody, UpdatePublishResponse::class.java)
                    if (response.status == 200 && response.daten != null) {
                        // Compares with true because has_update may be null; null and false both
                        // mean no callback.
                        val hasUpdate = response.daten.has_update == true
                        Log.d("MainActivity", "checkAppUpdate has_update=$hasUpdate, message=${response.message}")
                        if (hasUpdate) {
                            val info = response.daten.update_info
                            Log.d("MainActivity", "new_version=${info?.new_version}, download_url=${info?.download_url}")
                            // Receives the whole parsed response, on the main thread, only when
                            // status is 200 and an update is flagged.
                            onHasUpdate(response)
                        }
                    } else {
                        Log.w("MainActivity", "checkAppUpdate invalid status or daten: $responseBody")
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "checkAppUpdate parse error: ${e.message}")
                }
            } catch (e: Exception) {
                Log.w("MainActivity", "checkAppUpdate onFailure: ${e.message}")
            }
        }
    }

}
