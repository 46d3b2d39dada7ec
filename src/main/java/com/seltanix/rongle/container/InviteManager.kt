/*
 * Fetches and submits invite codes for the signed-in user, each on a new background thread, while
 * a shared loading dialog is shown. Both public methods first gate on Detection().implement. They
 * then read the stored id and token through getUserInfo, call the matching Comethod request under
 * runBlocking, and report results through the caller's callbacks on the activity's UI thread. On
 * success they patch the encrypted profile JSON cached in profile_config, so local invite code or
 * energy follows the server. The dialog held in sendingDialog is shared state: showLoading creates
 * or retitles it, and dismissLoadingDelayed tears it down.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.profile.ProfileUpdateCenter
import com.seltanix.rongle.kioem.Comethod
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

object InviteManager {
    /**
     * Null when no dialog exists, and reset only by the runnable that dismissLoadingDelayed posts.
     * A showLoading that runs before that runnable therefore reuses and retitles the old dialog.
     */
    private var sendingDialog: AlertDialog? = null

    private fun showLoading(activity: FragmentActivity, title: String) {
        // One dialog is shared by calls that overlap and is tied to the activity that created it.
        // Later calls while it is up only change its title; it is released when dismissed.
        if (sendingDialog == null) {
            val view = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null)
            view.findViewById<TextView>(R.id.tv_title).text = title
            sendingDialog = MaterialAlertDialogBuilder(activity)
                .setView(view)
                .setCancelable(false)
                .create()
        } else {
            sendingDialog?.findViewById<TextView>(R.id.tv_title)?.text = title
        }
        sendingDialog?.show()
        // The window is read after show(), so the transparent background and fixed size apply to
        // the dialog now showing.
        sendingDialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 150 dp gives a square window; at density 2.0 each side is 300 px.
            val p = dpToPx(activity, 150)
            window.setLayout(p, p)
        }
    }

    private fun dismissLoadingDelayed(success: Boolean) {
        // Posting to the main looper keeps dismissal and the null reset on the UI thread even when
        // called from a worker's finally block. The delay is 1000 ms when the flag is true and 0
        // otherwise, but it is still queued rather than run at once.
        Handler(Looper.getMainLooper()).postDelayed({
            sendingDialog?.dismiss()
            sendingDialog = null
        }, if (success) 1000 else 0)
    }

    /**
     * toInt truncates toward zero, so 3 dp at density 1.33 (3.99) gives 3 px.
     */
    private fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Returns the decrypted id and token, or null when either is missing, empty, fails to decrypt
     * or decrypts to empty. Each value is decrypted in its own try, so one failure does not skip
     * the other.
     */
    private fun getUserInfo(context: Context): Pair<String, String>? {
        val prefs = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val id = prefs.getString("id", null)
        val token = prefs.getString("token", null)
        if (id.isNullOrEmpty() || token.isNullOrEmpty()) return null
        var decryptedId = ""
        var decryptedToken = ""
        try {
            decryptedId = EnigmaMage.decrypt(id)
        } catch (_: Exception) {
        }
        try {
            decryptedToken = EnigmaMage.decrypt(token)
        } catch (_: Exception) {
        }
        if (decryptedId.isEmpty() || decryptedToken.isEmpty()) return null
        return decryptedId to decryptedToken
    }

    /**
     * Sets user.invite_code in the cached profile JSON and creates daten and user when they are
     * absent. Any failure, such as no raw entry, a decrypt or encrypt error or bad JSON, leaves
     * the stored data unchanged.
     */
    private fun updateLocalInviteCode(context: Context, inviteCode: String) {
        try {
            val prefs = context.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
            val raw = prefs.getString("raw", null) ?: return
            val decrypted = try {
                EnigmaMage.decrypt(raw)
            } catch (_: Exception) {
                null
            } ?: return

            val root = JSONObject(decrypted)
            // Only a cached response with status 200 is edited; the -1 default makes a missing
            // status skip the update.
            if (root.optInt("status", -1) != 200) return
            val daten = root.optJSONObject("daten") ?: JSONObject().also { root.put("daten", it) }
            val user = daten.optJSONObject("user") ?: JSONObject().also { daten.put("user", it) }
            user.put("invite_code", inviteCode)
            val encrypted = try {
                EnigmaMage.encrypt(root.toString())
            } catch (_: Exception) {
                null
            } ?: return
            prefs.edit().putString("raw", encrypted).apply()
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Adds delta to user.total_energy in the cached profile, so a stored 40 with delta 15 becomes
     * 55. Unlike updateLocalInviteCode, it writes nothing when daten or user is missing, and a
     * zero delta returns before reading preferences.
     */
    private fun addLocalTotalEnergy(context: Context, delta: Int) {
        if (delta == 0) return
        try {
            val prefs = context.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
            val raw = prefs.getString("raw", null) ?: return
            val decrypted = try {
                EnigmaMage.decrypt(raw)
            } catch (_: Exception) {
                null
            } ?: return

            val root = JSONObject(decrypted)
            if (root.optInt("status", -1) != 200) return
            val daten = root.optJSONObject("daten") ?: return
            val user = daten.optJSONObject("user") ?: return

            val current = user.optInt("total_energy", 0)
            user.put("total_energy", current + delta)

            val encrypted = try {
                EnigmaMage.encrypt(root.toString())
            } catch (_: Exception) {
                null
            } ?: return
            prefs.edit().putString("raw", encrypted).apply()
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * showLoading runs directly here, so callers must be on the main thread. Environment and login
     * failures are reported only by toast, and neither onSuccess nor onFailure runs for them.
     */
    fun requestInviteCode(
        context: Context,
        activity: FragmentActivity,
        onSuccess: (inviteCode: String, rawJson: String) -> Unit,
        onFailure: (message: String, rawJson: String?) -> Unit,
    ) {
        showLoading(activity, "获取中...")
        Thread {
            var success = false
            var rawJson: String? = null
            try {
                // A check that throws counts as unsafe, so no request is sent.
                val isSafe = try {
                    Detection().implement(context)
                } catch (_: Exception) {
                    false
                }
                if (!isSafe) {
                    activity.runOnUiThread { Toast.makeText(context, "环境异常，无法获取邀请码", Toast.LENGTH_SHORT).show() }
                    return@Thread
                }

                val auth = getUserInfo(context)
                if (auth == null) {
                    activity.runOnUiThread { Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show() }
                    return@Thread
                }

                try {
                    val (id, token) = auth
                    // runBlocking waits for the suspend call on this worker thread, not on the UI
                    // thread.
                    rawJson = runBlocking { Comethod.requestInviteCode(id, token) }
                    val root = try {
                        // A null or unparsable body gives a null root. That drives status to -1
                        // and sends the result to onFailure.
                        JSONObject(rawJson ?: "")
                    } catch (_: Exception) {
                        null
                    }
                    val status = root?.optInt("status", -1) ?: -1
                    val message = root?.optString("message", "") ?: ""
                    val invite = root?.optJSONObject("daten")?.optString("invite_code", "")?.trim() ?: ""

                    // A literal "null" invite counts as missing; org.json's optString returns
                    // "null" for a JSON null value.
                    if (status != 200 || invite.isEmpty() || invite.equals("null", ignoreCase = true)) {
                        activity.runOnUiThread {
                            onFailure(if (message.isEmpty()) "获取失败" else message, rawJson)
                        }
                        return@Thread
                    }

                    // The cache is updated before onSuccess, so a profile read inside the callback
                    // already sees the new code.
                    updateLocalInviteCode(context, invite)
                    success = true
                    activity.runOnUiThread { onSuccess(invite, rawJson ?: "") }
                } catch (e: Exception) {
                    // Only the network call or the parsing can throw here. rawJson keeps whatever
                    // was assigned before the throw and is null if the call itself failed.
                    val msg = e.message
                    activity.runOnUiThread {
                        onFailure(msg ?: "请求失败", rawJson)
                    }
                }
            } finally {
                // The finally block runs on every path, including the early returns, so the dialog
                // is always queued for dismissal.
                dismissLoadingDelayed(success)
            }
        }.start()
    }

    /**
     * Unlike requestInviteCode, shows the dialog through runOnUiThread and reports pre-request
     * failures through onFailure instead of toasts. Once a response string arrives, onComplete
     * receives it whatever its content, after any toast.
     */
    fun submitInviteCode(
        context: Context,
        activity: FragmentActivity,
        inviteCode: String,
        onComplete: (raw: String) -> Unit,
        onFailure: (message: String) -> Unit,
    ) {
        activity.runOnUiThread { showLoading(activity, "提交中...") }
        Thread {
            var success = false
            try {
                val isSafe = try {
                    Detection().implement(context)
                } catch (_: Exception) {
                    false
                }
                if (!isSafe) {
                    activity.runOnUiThread { onFailure("环境异常，无法提交邀请码") }
                    return@Thread
                }

                val auth = getUserInfo(context)
                if (auth == null) {
                    activity.runOnUiThread { onFailure("未登录") }
                    return@Thread
                }

                try {
                    val (id, token) = auth
                    val raw = runBlocking { Comethod.submitInviteCode(id, token, inviteCode) }
                    activity.runOnUiThread {
                        try {
                            val root = JSONObject(raw)
                            // The Int.MIN_VALUE sentinel lets status fall back to code, and
                            // message falls back to msg. A body like {"code":200,"msg":...} is
                            // therefore read the same as one using status and message.
                            val status = root.optInt("status", Int.MIN_VALUE)
                            val message = root.optString("message", "")
                            val code = root.optInt("code", Int.MIN_VALUE)
                            val msg = root.optString("msg", "")
                            val systemStatus = if (status != Int.MIN_VALUE) status else code
                            val systemMessage = if (message.isNotEmpty()) message else msg

                            // Success needs both status 200 and an exact match of the message
                            // text.
                            val isSuccess = systemStatus == 200 && systemMessage == "绑定成功"
                            if (isSuccess) {
                                // The reward is read from the "data" object, not from "daten".
                                val inviterReward = root.optJSONObject("data")?.optInt("inviter_reward_energy", 0) ?: 0
                                if (inviterReward != 0) {
                                    addLocalTotalEnergy(context, inviterReward)
                                }
                                Toast.makeText(context, systemMessage, Toast.LENGTH_SHORT).show()
                                // Listeners are notified after the cached energy is updated, so
                                // they read the new total.
                                ProfileUpdateCenter.notifyProfileUpdated()
                                success = true
                            } else {
                                // Only status 400 produces a toast on failure, and other statuses
                                // stay silent. Within 400, one message maps to null and is
                                // suppressed, and one is shortened.
                                if (systemStatus == 400) {
                                    val displayMessage = when (systemMessage) {
                                        "无效的操作类型" -> null // 静默处理
                                        "邀请码格式不正确（需8位大小写英数字）" -> "邀请码格式不正确"
                                        else -> systemMessage
                                    }
                                    if (!displayMessage.isNullOrEmpty()) {
                                        Toast.makeText(context, displayMessage, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        } catch (_: Exception) {
                            // ignore
                        }
                        // Runs even when parsing threw, because that catch sits inside this block.
                        onComplete(raw)
                    }
                } catch (e: Exception) {
                    // Catches failures from the blocking request only; exceptions inside the
                    // posted UI block are caught there.
                    val msg = e.message
                    activity.runOnUiThread { onFailure(msg ?: "请求失败") }
                }
            } finally {
                dismissLoadingDelayed(success)
            }
        }.start()
    }
}
