/*
 * Stores a heartbeat day and checks whether the saved login still holds. verifyCurrentUser works
 * on a new thread: it reads the encrypted id and token from "sponsor_config", decrypts them with
 * EnigmaMage, runs Detection().implement, then calls UserDeviceHelper.verifyDevice. Each exit maps
 * to one UserVerifyResult, which postResult delivers on the main thread, so onResult may touch UI.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import org.json.JSONObject

object UserAuthHelper {

    private const val TAG = "UserAuthHelper"
    private const val KEY_LAST_HEARTBEAT_DAY = "last_heartbeat_day"
    /**
     * Bound to the main looper so postResult can move results off worker threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getLastHeartbeatDay(context: Context): String? {
        return context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            .getString(KEY_LAST_HEARTBEAT_DAY, null)
    }

    /**
     * apply() persists in the background; a later read in this process already sees the new value.
     */
    fun setLastHeartbeatDay(context: Context, day: String) {
        context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_HEARTBEAT_DAY, day)
            .apply()
    }

    fun verifyCurrentUser(context: Context, onResult: (UserVerifyResult) -> Unit) {
        Thread {
            val prefs = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val idEnc = prefs.getString("id", null)
            val tokenEnc = prefs.getString("token", null)
            // A missing or empty id or token means not logged in; this returns before any
            // decryption.
            if (idEnc.isNullOrEmpty() || tokenEnc.isNullOrEmpty()) {
                postResult(onResult, UserVerifyResult.NotLoggedIn)
                return@Thread
            }

            // A decrypt exception becomes an empty string, so failed and empty decryption both end
            // as LocalCredentialInvalid.
            val userId = try { EnigmaMage.decrypt(idEnc) } catch (e: Exception) {""}
            val token = try { EnigmaMage.decrypt(tokenEnc) } catch (e: Exception) {""}
            if (userId.isEmpty() || token.isEmpty()) {
                postResult(onResult, UserVerifyResult.LocalCredentialInvalid)
                return@Thread
            }

            // A throwing detection counts as failure instead of crashing the worker thread.
            val ok = try { Detection().implement(context) } catch (e: Exception) { false }
            if (!ok) {
                postResult(onResult, UserVerifyResult.DetectionFailed)
                return@Thread
            }

            UserDeviceHelper.verifyDevice(context, { json ->
                try {
                    // Only daten.verified == true succeeds; a missing daten object or key becomes
                    // a mismatch, not a parse error.
                    val verified = json.optJSONObject("daten")?.optBoolean("verified", false) ?: false
                    if (verified) {
                        postResult(onResult, UserVerifyResult.Success)
                    } else {
                        postResult(onResult, UserVerifyResult.DeviceOrLoginTimeMismatch)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "verifyDevice parse error: ${e.message}")
                    postResult(onResult, UserVerifyResult.DataParseError)
                }
            }, { err ->
                if (err == "网络错误") {
                    postResult(onResult, UserVerifyResult.NetworkError)
                } else if (err == "数据解析异常") {
                    postResult(onResult, UserVerifyResult.DataParseError)
                } else {
                    // Any error text other than the two exact strings above passes through as
                    // ServerError.
                    postResult(onResult, UserVerifyResult.ServerError(err))
                }
            })
        }.start()
    }

    private fun postResult(onResult: (UserVerifyResult) -> Unit, result: UserVerifyResult) {
        // On the main thread the callback runs at once, without a post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onResult(result)
        } else {
            mainHandler.post { onResult(result) }
        }
    }
}
