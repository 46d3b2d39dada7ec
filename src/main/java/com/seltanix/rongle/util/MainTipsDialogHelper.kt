/*
 * Shows a blocking error dialog whose only action wipes the saved sponsor_config preferences and
 * closes the app's task. Both public entry points format a message and pass it to one private
 * builder. That builder posts itself to the UI thread, so callers may invoke it from network
 * threads.
 */
package com.seltanix.rongle.util

import android.app.Activity
import android.content.Context
import androidx.core.content.ContextCompat
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.R

object MainTipsDialogHelper {

    /**
     * Prefixes the status in brackets. A null or blank message becomes the fixed fallback text, so
     * status 500 with a null message shows "[500] " followed by the fallback.
     */
    fun showApiMessage(activity: Activity, status: Int, message: String?) {
        val safeMessage = message?.takeIf { it.isNotBlank() } ?: "服务器错误"
        showMessage(activity, "[$status] $safeMessage")
    }

    fun showServerError(activity: Activity, message: String) {
        showMessage(activity, message)
    }

    private fun showMessage(activity: Activity, message: String) {
        // The dialog touches views, so building and showing it is posted to the activity's main
        // thread. The cancelable flag is false, so the user can only leave through the exit
        // button.
        activity.runOnUiThread {
            TipsDialogBuilder(activity)
                .setTitle("异常提示")
                .setMessage(message)
                .setPosition(TipsDialogPosition.CENTER)
                .setIconVisible(true)
                .setCancelable(false)
                .setConfirmBackgroundDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.btn_confirm)
                )
                .apply {
                    setNegativeButton("") {}
                    setPositiveButton("退出应用") {
                        TipsOverlayManager.dismiss()
                        // Wipe the stored config before quitting; fall back to clearing it if the file can't be deleted
                        val deleted = try {
                            activity.deleteSharedPreferences("sponsor_config")
                        } catch (_: Exception) {
                            false
                        }
                        // deleteSharedPreferences returns false when the file could not be
                        // removed, and the catch maps a thrown exception to false as well. Both
                        // cases fall through to clearing every key instead.
                        if (!deleted) {
                            activity
                                .getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                                .edit()
                                .clear()
                                .apply()
                        }
                        // finishAffinity closes this activity and every activity below it in the
                        // same task. It runs after the preferences are cleared.
                        activity.finishAffinity()
                    }
                    setPosition(TipsDialogPosition.CENTER)
                }
                .show()
        }
    }
}
