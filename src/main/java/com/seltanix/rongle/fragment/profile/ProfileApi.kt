/*
 * Wraps the account's profile calls to the userhub endpoints: follow state, follow toggling,
 * punching in, editing the nickname or introduction, and loading share history. Each public method
 * reads stored credentials first, then on a fresh thread runs Detection().implement and stops
 * early unless it returns true. It then posts a form with OkHttp and parses the JSON reply, in
 * which a "status" of 200 means success and "daten" holds the payload. Every result that gets past
 * the credential check is handed back on the main thread through postResult. updateProfileField
 * also rewrites the cached profile kept under "profile_config" when the server accepts the change.
 */
package com.seltanix.rongle.fragment.profile

import android.content.Context
import android.os.Handler
import android.util.Log
import com.seltanix.rongle.adapter.ShareDayGroup
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

object ProfileApi {

    /**
     * The follow endpoint serves two calls: op "3" reads the relationship and op "0" toggles
     * following.
     */
    private const val FOLLOW_API_PATH = "userhub/follow_api"
    /**
     * Only op "0" is sent to this path; its reply's daten carries energy_value.
     */
    private const val PUNCH_CARD_PATH = "userhub/punch_card"

    /**
     * relationship stays null when detection or the network fails, or when the reply lacks a
     * "daten" object; message is the server's "message" or a fixed user-facing text.
     */
    data class FollowActionResult(
        val success: Boolean,
        val message: String? = null,
        val relationship: Int? = null,
        val raw: String? = null
    )

    /**
     * On any failure relationship is 0, so callers should check success before treating 0 as a
     * real relationship code.
     */
    data class RelationResult(
        val success: Boolean,
        val relationship: Int,
        val raw: String? = null
    )

    /**
     * userId and token are decrypted values and are sent as form fields on every request.
     */
    private data class Credentials(
        val userId: String,
        val token: String
    )

    /**
     * 读取登录凭证
     */
    private fun loadCredentials(ctx: Context): Credentials? {
        /**
         * Both entries must be present under "sponsor_config"; if either key is missing the method
         * returns null before any decryption.
         */
        val sp = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encId = sp.getString("id", null) ?: return null
        val encToken = sp.getString("token", null) ?: return null
        /**
         * A decrypt exception is mapped to an empty string, so the single emptiness check below
         * rejects both thrown and empty results.
         */
        val userId = try { EnigmaMage.decrypt(encId) } catch (_: Exception) { "" }
        val token = try { EnigmaMage.decrypt(encToken) } catch (_: Exception) { "" }
        if (userId.isEmpty() || token.isEmpty()) return null
        return Credentials(userId, token)
    }

    /**
     * 查询我与某用户的关系：
     * op=3
     * 返回解析结果，status=200 为成功，daten.relationship 为关系码
     */
    fun loadRelationship(
        ctx: Context,
        targetUserId: String,
        callback: (RelationResult) -> Unit
    ) {
        // Here a missing credential ends the call with a plain return, before any thread is
        // started.
        val cred = loadCredentials(ctx) ?: return

        // Detection and request building run off the caller's thread; the HTTP call itself is then
        // queued on OkHttp's dispatcher, so two background threads are involved.
        Thread {
            var passed = false
            try {
                // An exception from the check leaves passed false, so a throwing check is handled
                // exactly like a failed one.
                passed = Detection().implement(ctx)
            } catch (_: Exception) {}
            if (!passed) {
                Log.w("ProfileApi", "loadRelationship: detection failed")
                postResult(ctx, RelationResult(false, 0, null), callback)
                return@Thread
            }

            // ApiConfig.requestLink builds the full URL from the relative path.
            val url = ApiConfig.requestLink(FOLLOW_API_PATH)
            val formBody = FormBody.Builder()
                .add("op", "3")
                .add("user_id", cred.userId)
                .add("target_user_id", targetUserId)
                .add("token", cred.token)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()
            val client = OkHttpClient()

            // enqueue returns at once; one of the two callbacks below later delivers exactly one
            // result through postResult.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w("ProfileApi", "loadRelationship onFailure: ${e.message}")
                    postResult(ctx, RelationResult(false, 0, null), callback)
                }

                override fun onResponse(call: Call, response: Response) {
                    val raw = readBodyOrNull(response)
                    Log.d("ProfileApi", "loadRelationship response: $raw")

                    var success = false
                    var relationship = 0

                    if (!raw.isNullOrEmpty()) {
                        try {
                            val obj = JSONObject(raw)
                            // When the body has no "status" field the HTTP code is used instead,
                            // so an HTTP 200 reply without that field still counts as success.
                            val status = obj.optInt("status", response.code)
                            if (status == 200) {
                                success = true
                                val daten = obj.optJSONObject("daten")
                                if (daten != null) {
                                    // A reply with status 200 but no daten, or no relationship
                                    // key, yields success=true with relationship 0.
                                    relationship = daten.optInt("relationship", 0)
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("ProfileApi", "loadRelationship parse error: ${e.message}")
                        }
                    }

                    // raw is passed through even on parse failure, so callers can log or inspect
                    // the unparsed body.
                    postResult(
                        ctx,
                        RelationResult(
                            success = success,
                            relationship = relationship,
                            raw = raw
                        ),
                        callback
                    )
                }
            })
        }.start()
    }

    /**
     * 关注 / 取关：
     * op=0
     * 返回解析结果，status=200 为成功，daten.relationship 为新关系码。
     */
    fun toggleFollow(
        ctx: Context,
        targetUserId: String,
        callback: (FollowActionResult) -> Unit
    ) {
        // Unlike the later results, this failure is delivered synchronously on the caller's
        // thread, not through the main-thread handler.
        val cred = loadCredentials(ctx)
        if (cred == null) {
            callback(
                FollowActionResult(
                    success = false,
                    message = "登录信息无效，请重新登录"
                )
            )
            return
        }

        // The same detection gate as loadRelationship, but a failed check here carries a
        // user-facing message.
        Thread {
            var passed = false
            try {
                passed = Detection().implement(ctx)
            } catch (_: Exception) {}
            if (!passed) {
                Log.w("ProfileApi", "toggleFollow: detection failed")
                postResult(
                    ctx,
                    FollowActionResult(
                        success = false,
                        message = "环境检测失败",
                        relationship = null
                    ),
                    callback
                )
                return@Thread
            }

            val url = ApiConfig.requestLink(FOLLOW_API_PATH)
            val formBody = FormBody.Builder()
                .add("op", "0")
                .add("user_id", cred.userId)
                .add("target_user_id", targetUserId)
                .add("token", cred.token)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()
            val client = OkHttpClient()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w("ProfileApi", "toggleFollow onFailure: ${e.message}")
                    postResult(
                        ctx,
                        FollowActionResult(
                            success = false,
                            message = "网络请求失败，请检查网络连接",
                            relationship = null
                        ),
                        callback
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    val raw = readBodyOrNull(response)
                    Log.d("ProfileApi", "toggleFollow response: $raw")

                    var success = false
                    // relationship stays null unless status is 200 and daten is present.
                    var relationship: Int? = null
                    var message: String? = null

                    if (!raw.isNullOrEmpty()) {
                        try {
                            val obj = JSONObject(raw)
                            val status = obj.optInt("status", response.code)
                            // With a null fallback, a missing "message" key leaves message null
                            // rather than an empty string.
                            message = obj.optString("message", null)
                            if (status == 200) {
                                success = true

                                val daten = obj.optJSONObject("daten")
                                if (daten != null) {
                                    // optInt without a fallback gives 0 when the key is absent, so
                                    // a present daten always makes relationship non-null.
                                    relationship = daten.optInt("relationship")
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("ProfileApi", "toggleFollow parse error: ${e.message}")
                        }
                    }

                    postResult(
                        ctx,
                        FollowActionResult(
                            success = success,
                            message = message,
                            relationship = relationship,
                            raw = raw
                        ),
                        callback
                    )
                }
            })
        }.start()
    }

    data class PunchCardResult(
        val success: Boolean,
        val message: String? = null,
        val energyValue: Int = 0
    )

    data class PunchStatusResult(
        val success: Boolean,
        val punchedToday: Boolean
    )

    /**
     * 执行个人打卡行为
     */
    fun punchCard(ctx: Context, callback: (PunchCardResult) -> Unit) {
        /**
         * The invalid-login result is delivered at once on the caller's thread; no request is
         * made.
         */
        val cred = loadCredentials(ctx) ?: run {
            callback(PunchCardResult(false, "登录信息无效，请重新登录"))
            return
        }

        Thread {
            var passed = false
            try { passed = com.seltanix.rongle.util.Detection().implement(ctx) } catch (_: Exception) {}
            if (!passed) {
                Log.w("ProfileApi", "punchCard: detection failed")
                // Detection failure yields success=false with a null message, so the caller cannot
                // tell it apart by text from other null-message failures.
                postResult(ctx, PunchCardResult(false, null), callback)
                return@Thread
            }

            val url = ApiConfig.requestLink(PUNCH_CARD_PATH)
            val formBody = FormBody.Builder()
                .add("op", "0")
                .add("user_id", cred.userId)
                .add("token", cred.token)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()

            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w("ProfileApi", "punchCard onFailure: ${e.message}")
                    postResult(ctx, PunchCardResult(false, "网络请求失败，请检查网络连接"), callback)
                }

                override fun onResponse(call: Call, response: Response) {
                    val raw = readBodyOrNull(response)
                    // An empty or unreadable body is reported as failure, even when the HTTP
                    // status was 200.
                    if (raw.isNullOrEmpty()) {
                        postResult(ctx, PunchCardResult(false, "服务器返回为空"), callback)
                        return
                    }
                    try {
                        val obj = JSONObject(raw)
                        val status = obj.optInt("status", response.code)
                        // Any status other than 200 fails, and the server's message is used, with
                        // a default text when the key is absent.
                        if (status != 200) {
                            val msg = obj.optString("message", "打卡失败")
                            postResult(ctx, PunchCardResult(false, msg), callback)
                            return
                        }
                        val daten = obj.optJSONObject("daten")
                        // A missing daten or a missing energy_value both give 0, so success with
                        // energyValue 0 is possible.
                        val energyValue = daten?.optInt("energy_value", 0) ?: 0
                        postResult(ctx, PunchCardResult(true, energyValue = energyValue), callback)
                    } catch (e: Exception) {
                        Log.w("ProfileApi", "punchCard parse error: ${e.message}")
                        postResult(ctx, PunchCardResult(false, "数据解析失败"), callback)
                    }
                }
            })
        }.start()
    }

    /**
     * 可更新的资料字段：
     * op = 3(昵称), op = 4(简介)
     */
    enum class ProfileUpdateType {
        /**
         * Sent as op "3"; the new text goes in the "nickname" field.
         */
        NICKNAME,
        /**
         * Sent as op "4"; the new text goes in the "introduction" field.
         */
        INTRODUCTION
    }

    /**
     * type and newValue echo the request, so one callback can handle either field; status is the
     * server's or HTTP status, or 401, 400 or 500 for failures raised on the client.
     */
    data class ProfileUpdateResult(
        val success: Boolean,
        val status: Int,
        val message: String?,
        val type: ProfileUpdateType,
        val newValue: String
    )

    fun updateProfileField(
        ctx: Context,
        type: ProfileUpdateType,
        newValue: String,
        callback: (ProfileUpdateResult) -> Unit
    ) {
        /**
         * No credentials: status 401 is delivered synchronously on the caller's thread.
         */
        val cred = loadCredentials(ctx) ?: run {
            callback(
                ProfileUpdateResult(
                    success = false,
                    status = 401,
                    message = "登录信息无效，请重新登录",
                    type = type,
                    newValue = newValue
                )
            )
            return
        }

        Thread {
            var passed = false
            try { passed = Detection().implement(ctx) } catch (_: Exception) {}
            if (!passed) {
                Log.w("ProfileApi", "updateProfileField: detection failed")
                // Detection failure is reported with status 400.
                postResult(
                    ctx,
                    ProfileUpdateResult(false, 400, "环境检测失败", type, newValue),
                    callback
                )
                return@Thread
            }

            val url = ApiConfig.requestLink("userhub/update_info")

            // The when is exhaustive over the enum, so adding a ProfileUpdateType forces new op
            // and field mappings here and below.
            val opCode = when (type) {
                ProfileUpdateType.NICKNAME -> "3"
                ProfileUpdateType.INTRODUCTION -> "4"
            }

            val formBuilder = FormBody.Builder()
                .add("user_id", cred.userId)
                .add("token", cred.token)
                .add("op", opCode)

            // The value's field name must match the op sent above: nickname with "3", introduction
            // with "4".
            when (type) {
                ProfileUpdateType.NICKNAME ->
                    formBuilder.add("nickname", newValue)
                ProfileUpdateType.INTRODUCTION ->
                    formBuilder.add("introduction", newValue)
            }

            val request = Request.Builder()
                .url(url)
                .post(formBuilder.build())
                .build()
            val client = OkHttpClient()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w("ProfileApi", "updateProfileField onFailure: ${e.message}")
                    // Network failure is reported as status 500 on the client side; no HTTP
                    // response exists here.
                    postResult(
                        ctx,
                        ProfileUpdateResult(
                            success = false,
                            status = 500,
                            message = "网络请求失败，请检查网络连接",
                            type = type,
                            newValue = newValue
                        ),
                        callback
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    val raw = readBodyOrNull(response)
                    // The HTTP code is the starting status and is kept when the body is empty or
                    // not valid JSON, but success stays false in those cases even for HTTP 200.
                    var status = response.code
                    var message: String? = null
                    var success = false

                    if (!raw.isNullOrEmpty()) {
                        try {
                            val json = JSONObject(raw)
                            // A "status" in the body overrides the HTTP code, e.g. HTTP 200 with
                            // body status 403 gives status 403 and success false.
                            status = json.optInt("status", status)
                            message = json.optString("message", null)
                            success = (status == 200)
                        } catch (e: Exception) {
                            Log.w("ProfileApi", "updateProfileField parse JSON error: ${e.message}")
                        }
                    }

                    // The cached profile is only touched after the server has accepted the change,
                    // so a rejected edit never alters local data.
                    if (success) {
                        // 读取本地 raw 配置
                        try {
                            val sp = ctx.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
                            // The cache is stored as an EnigmaMage-encoded JSON string; when it is
                            // absent or empty nothing is written, and the edit is not cached.
                            val encRaw = sp.getString("raw", null)
                            if (!encRaw.isNullOrEmpty()) {
                                val localRaw = EnigmaMage.decrypt(encRaw)
                                if (localRaw.isNotEmpty()) {
                                    val jsonRaw = JSONObject(localRaw)
                                    val rawStatus = jsonRaw.optInt("status", -1)
                                    // Only a cached reply whose own status was 200 is edited; any
                                    // other cached reply is left as it was.
                                    if (rawStatus == 200) {
                                        // Missing daten or user objects are created and attached,
                                        // so the new value always lands at daten.user.<field>.
                                        val daten = jsonRaw.optJSONObject("daten") ?: JSONObject().also {
                                            jsonRaw.put("daten", it)
                                        }
                                        val userObj = daten.optJSONObject("user") ?: JSONObject().also {
                                            daten.put("user", it)
                                        }
                                        when (type) {
                                            ProfileUpdateType.NICKNAME ->
                                                userObj.put("nickname", newValue)
                                            ProfileUpdateType.INTRODUCTION ->
                                                userObj.put("introduction", newValue)
                                        }

                                        val updatedRaw = jsonRaw.toString()
                                        val encNewRaw = EnigmaMage.encrypt(updatedRaw)
                                        // An empty encoding result is not written, so the old
                                        // cached value is kept rather than blanked.
                                        if (encNewRaw.isNotEmpty()) {
                                            // apply() saves asynchronously; any exception in this
                                            // block is only logged, and the server result is still
                                            // delivered as success.
                                            sp.edit().putString("raw", encNewRaw).apply()
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("ProfileApi", "updateProfileField update local profile failed: ${e.message}")
                        }
                    }

                    // The callback reports the server outcome; the cache update above does not
                    // change it.
                    postResult(
                        ctx,
                        ProfileUpdateResult(
                            success = success,
                            status = status,
                            message = message,
                            type = type,
                            newValue = newValue
                        ),
                        callback
                    )
                }
            })
        }.start()
    }

    /** The body text, or null when it is missing or its read fails part way. */
    private fun readBodyOrNull(response: Response): String? =
        try { response.body?.string() } catch (_: IOException) { null }

    /**
     * 在主线程回调到调用方
     */
    private fun <T> postResult(ctx: Context, result: T, callback: (T) -> Unit) {
        // Posting to the context's main looper lets callbacks update views; the result is
        // delivered in a later main-loop message, never inline.
        Handler(ctx.mainLooper).post {
            callback(result)
        }
    }

    /**
     * 加载个人分享历史记录
     */
    fun loadShareHistory(ctx: Context, callback: (List<ShareDayGroup>) -> Unit) {
        // No credentials: an empty list is returned synchronously, the same value as for every
        // later failure, so callers cannot tell a failure from having no shares.
        val cred = loadCredentials(ctx) ?: run {
            callback(emptyList())
            return
        }

        Thread {
            var passed = false
            // As in the other calls, an exception from the check counts as failure.
            try { passed = Detection().implement(ctx) } catch (_: Exception) {}
            if (!passed) {
                Log.w("ProfileApi", "loadShareHistory: detection failed")
                postResult(ctx, emptyList<ShareDayGroup>(), callback)
                return@Thread
            }

            val url = ApiConfig.requestLink("userhub/user_share_list")
            val formBody = FormBody.Builder()
                .add("user_id", cred.userId)
                .add("token", cred.token)
                .build()

            val request = Request.Builder().url(url).post(formBody).build()
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w("ProfileApi", "loadShareHistory onFailure: ${e.message}")
                    postResult(ctx, emptyList<ShareDayGroup>(), callback)
                }
                override fun onResponse(call: Call, response: Response) {
                    val raw = readBodyOrNull(response)
                    // Each early exit posts an empty list: empty body, status other than 200,
                    // missing daten or list, or an empty list.
                    if (raw.isNullOrEmpty()) { postResult(ctx, emptyList(), callback); return }
                    try {
                        val obj = JSONObject(raw)
                        val status = obj.optInt("status", response.code)
                        if (status != 200) { postResult(ctx, emptyList(), callback); return }
                        val daten = obj.optJSONObject("daten")
                        val list = daten?.optJSONArray("list") ?: run { postResult(ctx, emptyList(), callback); return }
                        if (list.length() == 0) { postResult(ctx, emptyList(), callback); return }

                        // 解析每条分享记录，按天分组
                        val byDay = mutableMapOf<String, MutableList<com.seltanix.rongle.adapter.ShareRecordUi>>()
                        // create_time and expire_time are parsed with this pattern; sdfDay only
                        // re-formats the share date for display.
                        val sdfFull = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val sdfDay = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        // 今天零点：用于计算剩余天数
                        val nowCal = java.util.Calendar.getInstance().apply {
                            set(java.util.Calendar.HOUR_OF_DAY, 0)
                            set(java.util.Calendar.MINUTE, 0)
                            set(java.util.Calendar.SECOND, 0)
                            set(java.util.Calendar.MILLISECOND, 0)
                        }
                        // Remaining days are measured from today's local midnight, not from now,
                        // so anything expiring later today counts as 1 day left.
                        val nowMs = nowCal.timeInMillis

                        // Items keep the server's order within a day because each one is appended
                        // to its day's list.
                        for (i in 0 until list.length()) {
                            // Non-object entries, entries without shared_data and entries with an
                            // empty create_time are skipped silently.
                            val item = list.optJSONObject(i) ?: continue
                            val type = item.optString("type", "")
                            val shareCode = item.optString("share_code", "")
                            val createTime = item.optString("create_time", "")
                            val expireTime = item.optString("expire_time", "")
                            val sharedData = item.optJSONObject("shared_data") ?: continue
                            if (createTime.isEmpty()) continue

                            // The key is the first 10 characters, the yyyy-MM-dd part of a full
                            // timestamp; a shorter string is used whole, so odd values form their
                            // own groups.
                            val dayKey = if (createTime.length >= 10) createTime.substring(0, 10) else createTime

                            // 解析时间 + 剩余天数
                            var shareDate = createTime       // "yyyy/MM/dd" 展示用，解析失败时保留原文
                            // If parsing fails the ParseException is swallowed and the raw
                            // create_time is shown instead.
                            try {
                                val ct = sdfFull.parse(createTime)
                                if (ct != null) shareDate = sdfDay.format(ct)
                            } catch (_: Exception) {}

                            // An empty or unparsable expire_time makes the text empty rather than
                            // failing the whole list.
                            val expireText = try {
                                val et = sdfFull.parse(expireTime)
                                if (et != null) {
                                    // Example: an expiry 36 hours after today's midnight gives
                                    // diff 129,600,000 ms; divided by 8.64E7 ms per day that is
                                    // 1.5, and the ceiling is 2 days.
                                    val diff = et.time - nowMs
                                    // Only an expiry before today's midnight is "expired"; an
                                    // expiry exactly at midnight gives diff 0 and a count of 0
                                    // days.
                                    if (diff < 0L) {
                                        "已到期"
                                    } else {
                                        "${Math.ceil(diff / 8.64E7).toInt().coerceAtLeast(0)}天后"
                                    }
                                } else {
                                    ""
                                }
                            } catch (_: Exception) {
                                ""
                            }

                            // Exactly one branch below assigns each val, so every field is set
                            // once per item before use.
                            val songName: String?
                            val songArtist: String?
                            val playlistName: String?
                            val playlistCount: String?
                            val playlistRoute: String?

                            when (type) {
                                "song" -> {
                                    // Song records fill name and artist; absent keys become empty
                                    // strings, not null.
                                    songName = sharedData.optString("name", "")
                                    songArtist = sharedData.optString("artist", "")
                                    playlistName = null
                                    playlistCount = null
                                    playlistRoute = null
                                }
                                "playlist" -> {
                                    songName = null
                                    songArtist = null
                                    // Playlist keys are read as strings even if the server sends
                                    // numbers, e.g. a count of 12 becomes "12".
                                    playlistName = sharedData.optString("P_name", "")
                                    playlistCount = sharedData.optString("P_count", "")
                                    playlistRoute = sharedData.optString("P_route", "")
                                }
                                else -> {
                                    // Any other type keeps the record but leaves all song and
                                    // playlist fields null.
                                    songName = null; songArtist = null
                                    playlistName = null; playlistCount = null; playlistRoute = null
                                }
                            }

                            val shareRecord = com.seltanix.rongle.adapter.ShareRecordUi(
                                type = type,
                                shareCode = shareCode,
                                songName = songName,
                                artist = songArtist,
                                playlistName = playlistName,
                                playlistCount = playlistCount,
                                playlistRoute = playlistRoute,
                                shareDateText = shareDate,
                                expireInDaysText = expireText
                            )

                            // getOrPut creates a day's list on first sight of that key, so records
                            // with the same date prefix share one group.
                            byDay.getOrPut(dayKey) { mutableListOf() }.add(shareRecord)
                        }

                        // 按日期降序排列，组装为 DayGroup 列表
                        val result = byDay.entries
                            .sortedByDescending { it.key }
                            .map { com.seltanix.rongle.adapter.ShareDayGroup(it.key, it.value) }

                        // Groups are sorted by key in descending string order, which puts the
                        // newest day first for zero-padded yyyy-MM-dd keys. The result can still
                        // be empty if every item was skipped.
                        postResult(ctx, result, callback)
                    } catch (e: Exception) {
                        Log.w("ProfileApi", "loadShareHistory parse error: ${e.message}")
                        // Any exception while parsing, including malformed JSON, discards records
                        // already built and delivers an empty list.
                        postResult(ctx, emptyList(), callback)
                    }
                }
            })
        }.start()
    }
}
