/*
 * Lists, deletes and verifies the signed-in user's devices against one server endpoint, and turns
 * device login times into short display labels. Each request method reads the encrypted id and
 * token from the "sponsor_config" preferences and decrypts them. It then starts a new thread that
 * runs the Detection check and posts a form to the same URL, with a different "op" code per
 * action. Login failures are reported synchronously on the caller's thread. Later results arrive
 * on the worker thread or OkHttp's callback thread and reach either onSuccess or onError with a
 * short message. All three requests share one OkHttpClient.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.util.Log
import com.seltanix.rongle.toolkit.DeviceInfoUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat

object UserDeviceHelper {
    private const val TAG = "UserDeviceHelper"

    /**
     * One display row: equipName joins manufacturer and model, loginTime is the server's raw time
     * string, and oid is the server id that deleteDevice sends back.
     */
    data class UserDeviceItem(
        val equipName: String,
        val loginTime: String,
        val oid: String
    )

    /**
     * Shared by every request for as long as the object lives, so calls reuse one connection pool.
     */
    private val client = OkHttpClient()

    /**
     * Fetches the device list with op "4". Either callback may run off the main thread, so callers
     * must switch threads before touching UI.
     */
    fun loadDevices(
        context: Context,
        onSuccess: (List<UserDeviceItem>) -> Unit,
        onError: (message: String) -> Unit
    ) {
        val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val idEnc = sp.getString("id", null)
        val tokenEnc = sp.getString("token", null)
        /**
         * Missing or empty stored values count as signed out, and nothing is sent.
         */
        if (idEnc.isNullOrEmpty() || tokenEnc.isNullOrEmpty()) {
            Log.w(TAG, "loadDevices: no login info")
            onError("未登录")
            return
        }
        /**
         * A decrypt exception becomes an empty string, so the check below reports it the same way
         * as an empty result.
         */
        val id = try { EnigmaMage.decrypt(idEnc) } catch (throwable: Exception) { "" }
        val token = try { EnigmaMage.decrypt(tokenEnc) } catch (throwable: Exception) { "" }
        if (id.isEmpty() || token.isEmpty()) {
            Log.w(TAG, "loadDevices: decrypt id/token empty")
            onError("登录信息异常")
            return
        }
        /**
         * Detection and the network call run on this new thread. The checks above have already run
         * on the caller's thread.
         */
        Thread {
            var flag = false
            try {
                // Any exception from the check leaves flag false, so a throwing check blocks the
                // request just as a failing one does.
                flag = Detection().implement(context)
            } catch (throwable: Exception) {
            }
            if (!flag) {
                Log.w(TAG, "loadDevices: detection failed")
                onError("环境异常，无法加载设备列表")
                return@Thread
            }
            // All three methods build the URL from the same path and differ only in the form
            // fields.
            val url = ApiConfig.requestLink("domain/device_api")
            Log.d(TAG, "loadDevices: request url=$url")
            val formBody = FormBody.Builder()
                .add("op", "4")
                .add("uid", id)
                .add("tk", token)
                .build()
            val request = Request.Builder().url(url).post(formBody).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "loadDevices: onFailure: ${e.message}")
                    onError("网络错误")
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body can be read only once. A null body gives "", which JSONObject
                    // rejects, so it ends in the parse-error branch.
                    val bodyStr = response.body?.string() ?: ""
                    Log.d(TAG, "loadDevices: response body=$bodyStr")
                    try {
                        val root = JSONObject(bodyStr)
                        // A missing or non-numeric status becomes -1 and takes the failure path.
                        val status = root.optInt("status", -1)
                        // With a null fallback, a missing message stays null, so the generic
                        // failure text below is used instead.
                        val message = root.optString("message", null)
                        if (status == 200) {
                            val daten: JSONObject? = root.optJSONObject("daten")
                            if (daten == null) {
                                onError("数据为空")
                                return
                            }
                            val devicesArr = daten.optJSONArray("devices")
                            if (devicesArr == null) {
                                onError("设备列表为空")
                                return
                            }
                            // Example: {"id":"7","manufacturer":"","model":"Pixel
                            // 8","last_seen":""} gives equipName "Pixel 8", and loginTime falls
                            // back to first_seen. Non-object entries, entries without an id and
                            // entries with both names empty are dropped. An empty array still
                            // reaches onSuccess as an empty list.
                            val list: List<UserDeviceItem> = buildList {
                                for (i in 0 until devicesArr.length()) {
                                    val o = devicesArr.optJSONObject(i)
                                    if (o != null) {
                                        val oid = o.optString("id", "")
                                        val manufacturer = o.optString("manufacturer", "")
                                        val model = o.optString("model", "")
                                        val lastSeen = o.optString("last_seen", "")
                                        val firstSeen = o.optString("first_seen", "")
                                        val equipName = listOf(manufacturer, model).filter { it.isNotEmpty() }.joinToString(" ")
                                        val loginTime = lastSeen.ifEmpty { firstSeen }
                                        if (equipName.isNotEmpty() && oid.isNotEmpty()) {
                                            add(UserDeviceItem(equipName, loginTime, oid))
                                        }
                                    }
                                }
                            }
                            onSuccess(list)
                            return
                        }
                        // Every status other than 200 lands here, including 201, which
                        // verifyDevice accepts.
                        onError(message ?: "加载失败")
                    } catch (e: Exception) {
                        Log.e(TAG, "loadDevices: parse error: ${e.message}")
                        onError("数据解析异常")
                    }
                }
            })
        }.start()
    }

    /**
     * Removes one device with op "1", sending oid as "did". It follows the same login, detection
     * and threading steps as loadDevices.
     */
    fun deleteDevice(
        context: Context,
        oid: String,
        onSuccess: () -> Unit,
        onError: (message: String) -> Unit
    ) {
        // Checked before the preferences are read, so an empty id never reaches the server.
        if (oid.isEmpty()) {
            onError("设备标识为空")
            return
        }
        val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val idEnc = sp.getString("id", null)
        val tokenEnc = sp.getString("token", null)
        if (idEnc.isNullOrEmpty() || tokenEnc.isNullOrEmpty()) {
            onError("未登录")
            return
        }
        val id = try { EnigmaMage.decrypt(idEnc) } catch (throwable: Exception) { "" }
        val token = try { EnigmaMage.decrypt(tokenEnc) } catch (throwable: Exception) { "" }
        if (id.isEmpty() || token.isEmpty()) {
            onError("登录信息异常")
            return
        }
        Thread {
            var flag = false
            try {
                flag = Detection().implement(context)
            } catch (throwable: Exception) {
            }
            if (!flag) {
                onError("环境异常，无法删除设备")
                return@Thread
            }
            val url = ApiConfig.requestLink("domain/device_api")
            Log.d(TAG, "deleteDevice: request url=$url, oid=$oid")
            val formBody = FormBody.Builder()
                .add("op", "1")
                .add("uid", id)
                .add("tk", token)
                .add("did", oid)
                .build()
            val request = Request.Builder().url(url).post(formBody).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "deleteDevice: onFailure: ${e.message}")
                    onError("网络错误")
                }

                override fun onResponse(call: Call, response: Response) {
                    val bodyStr = response.body?.string() ?: ""
                    Log.d(TAG, "deleteDevice: response body=$bodyStr")
                    try {
                        val root = JSONObject(bodyStr)
                        val status = root.optInt("status", -1)
                        val message = root.optString("message", null)
                        // Only status 200 counts as deleted. The rest of the body is ignored apart
                        // from message.
                        if (status == 200) {
                            onSuccess()
                            return
                        }
                        onError(message ?: "删除失败")
                    } catch (e: Exception) {
                        Log.e(TAG, "deleteDevice: parse error: ${e.message}")
                        onError("数据解析异常")
                    }
                }
            })
        }.start()
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string into a coarse elapsed-time label. Example: a time 5400
     * seconds ago is not under 3600, and 5400/3600 gives 1 hour. Gaps under 60 seconds, future
     * times and unparseable input all give the "just now" label. Empty input gives "".
     */
    fun formatLoginTime(raw: String): String {
        if (raw.isEmpty()) return ""
        return try {
            // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
            // thread-safe. Parsing uses the device's default time zone, so server times written in
            // another zone shift the result.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = format.parse(raw) ?: return "Android · 刚刚"
            val now = System.currentTimeMillis()
            // A timestamp ahead of the device clock clamps to 0 and shows as just now.
            val diff = (now - date.time).coerceAtLeast(0)
            val diffSec = diff / 1000
            when {
                diffSec < 60 -> "Android · 刚刚"
                diffSec < 60 * 60 -> {
                    val m = diffSec / 60
                    "Android · ${m} 分钟"
                }

                else -> {
                    // There is no day branch, so the hour count keeps growing: three days shows as
                    // 72 hours.
                    val h = diffSec / 3600
                    "Android · ${h} 小时"
                }
            }
        } catch (throwable: Exception) {
            "Android · 刚刚"
        }
    }

    /**
     * Verifies this device with op "3", sending manufacturer, model, Android ID and fingerprint.
     * onSuccess receives the whole response object, so the caller reads whatever fields it needs.
     */
    fun verifyDevice(
        context: Context,
        onSuccess: (JSONObject) -> Unit,
        onError: (message: String) -> Unit
    ) {
        val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val idEnc = sp.getString("id", null)
        val tokenEnc = sp.getString("token", null)
        if (idEnc.isNullOrEmpty() || tokenEnc.isNullOrEmpty()) {
            Log.w(TAG, "verifyDevice: no login info")
            onError("未登录")
            return
        }
        val id = try { EnigmaMage.decrypt(idEnc) } catch (throwable: Exception) { "" }
        val token = try { EnigmaMage.decrypt(tokenEnc) } catch (throwable: Exception) { "" }
        if (id.isEmpty() || token.isEmpty()) {
            Log.w(TAG, "verifyDevice: decrypt id/token empty")
            onError("登录信息异常")
            return
        }
        // Gathered on the caller's thread before the worker thread starts.
        val deviceInfo = DeviceInfoUtils.getDeviceInfo(context)
        Thread {
            var flag = false
            try {
                flag = Detection().implement(context)
            } catch (throwable: Exception) {
            }
            if (!flag) {
                Log.w(TAG, "verifyDevice: detection failed")
                onError("环境异常，无法验证设备")
                return@Thread
            }
            val url = ApiConfig.requestLink("domain/device_api")
            Log.d(TAG, "verifyDevice: request url=$url")
            val formBody = FormBody.Builder()
                .add("op", "3")
                .add("uid", id)
                .add("tk", token)
                .add("m", deviceInfo.manufacturer)
                .add("md", deviceInfo.model)
                .add("aid", deviceInfo.androidId)
                .add("dfp", deviceInfo.deviceFingerprint)
                .build()
            val request = Request.Builder().url(url).post(formBody).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "verifyDevice: onFailure: ${e.message}")
                    onError("网络错误")
                }

                override fun onResponse(call: Call, response: Response) {
                    val bodyStr = response.body?.string() ?: ""
                    Log.d(TAG, "verifyDevice: response body=$bodyStr")
                    try {
                        val root = JSONObject(bodyStr)
                        val status = root.optInt("status", -1)
                        val message = root.optString("message", null)
                        // Both 200 and 201 count as success here, unlike the other two requests.
                        if (status in 200..201) {
                            onSuccess(root)
                            return
                        }
                        onError(message ?: "设备验证失败")
                    } catch (e: Exception) {
                        Log.e(TAG, "verifyDevice: parse error: ${e.message}")
                        onError("数据解析异常")
                    }
                }
            })
        }.start()
    }
}
