/*
 * Shows a blurred, bottom-anchored dialog that lists nine profile items, loads each item's current
 * visibility value from the server and sends single-item changes back. showPrivateDialog inflates
 * the layout, builds a PrivateAdapter over the item labels and hands that adapter and the loading
 * view to loadPrivacySettings. loadPrivacySettings and updatePrivacySetting share the same steps:
 * read the encrypted id and token from the "sponsor_config" preferences, decrypt them, run the
 * Detection check on a background thread, then POST to "userhub/update_private" through one shared
 * OkHttpClient. The load call fills the adapter with an index-to-value map, and the update call
 * shows a toast with the result.
 */
package com.seltanix.rongle.activity

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition

import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.seltanix.rongle.R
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

object PrivateDialogs {

    private const val TAG = "PrivateDialogs"
    /**
     * One client is shared by both requests, so OkHttp can reuse its connection pool and
     * dispatcher threads instead of creating new ones per call.
     */
    private val httpClient = OkHttpClient()

    fun showPrivateDialog(context: Context) {
        // If the context is not a FragmentActivity, the method returns without showing anything;
        // the activity is needed later so network callbacks can reach the UI thread with
        // runOnUiThread.
        val activity = context as? FragmentActivity ?: return
        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setBlurRadius(25f)
            .setBlurBackgroundEnabled(true)
            .setView(R.layout.father_dialog_ui) { view ->
                val viewStub = view.findViewById<ViewStub>(R.id.vs)
                // The layout resource must be set before inflate(), and the lookups below run only
                // after inflation has replaced the stub inside the father_dialog_ui frame.
                viewStub.layoutResource = R.layout.private_dialog
                viewStub.inflate()
                val materialCard = view.findViewById<MaterialCardView?>(R.id.card_main)
                // Only the top two corners are rounded, at 20 dp, and the bottom corners stay
                // square; for example, at density 3 each top radius is 60 px.
                val topLeft = 20f.dpToPx(view.context)
                val topRight = 20f.dpToPx(view.context)
                val bottomRight = 0f.dpToPx(view.context)
                val bottomLeft = 0f.dpToPx(view.context)
                // The card lookup is nullable, so a layout without card_main keeps its default
                // shape instead of crashing.
                materialCard?.let {
                    val shapeAppearanceModel = it.shapeAppearanceModel
                        .toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeft)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRight)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRight)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeft)
                        .build()
                    it.shapeAppearanceModel = shapeAppearanceModel
                }

                val loadingLayout = view.findViewById<View>(R.id.loading_layout)
                val rvPrivate = view.findViewById<RecyclerView>(R.id.rv_private)

                // The list position of each label is the index used everywhere else: positions 0
                // to 8 match the selection keys built in loadPrivacySettings and the accepted op
                // range in updatePrivacySetting, so reordering this list would misalign rows and
                // server fields.
                val items = listOf(
                    "个人介绍",
                    "性别",
                    "喜欢音乐数量",
                    "听歌数量",
                    "播放记录",
                    "喜欢音乐",
                    "收藏歌单",
                    "粉丝",
                    "关注"
                )

                rvPrivate.layoutManager = LinearLayoutManager(view.context)

                val adapter = PrivateAdapter(items, rvPrivate, view.context)
                rvPrivate.adapter = adapter

                // Disable change animations
                (rvPrivate.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations =
                    false

                // Load privacy settings from server
                loadPrivacySettings(activity, adapter, loadingLayout)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Requests the stored values for all nine items and, on success, hides loadingView and passes
     * the values to the adapter; every path that sends a request ends by hiding loadingView on the
     * UI thread.
     */
    private fun loadPrivacySettings(
        context: Context,
        adapter: PrivateAdapter,
        loadingView: View
    ) {
        // Uses the same preferences file and keys as updatePrivacySetting; both values are stored
        // encrypted and must be decrypted with EnigmaMage before use.
        val prefs = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encryptedId = prefs.getString("id", null)
        val encryptedToken = prefs.getString("token", null)

        if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
            Log.w(TAG, "loadPrivacySettings: no login info")
            return
        }

        // A decryption exception becomes an empty string, so the check below treats it like a
        // missing login; these early returns happen before any request, and loadingView keeps its
        // current visibility.
        val id = try { EnigmaMage.decrypt(encryptedId) } catch (e: Exception) { "" }
        val token = try { EnigmaMage.decrypt(encryptedToken) } catch (e: Exception) { "" }
        if (id.isEmpty() || token.isEmpty()) {
            Log.w(TAG, "loadPrivacySettings: decrypt id/token empty")
            return
        }
        // Detection runs off the main thread; a false result or an exception ends the thread
        // before the request is built, and loadingView is left as it is.
        Thread {
            val detection = try { Detection().implement(context) } catch (e: Exception) { false }
            if (!detection) {
                Log.w(TAG, "loadPrivacySettings: detection failed")
                return@Thread
            }
            val requestUrl = ApiConfig.requestLink("userhub/update_private")
            Log.d(TAG, "loadPrivacySettings: request url=$requestUrl")
            // op is sent as -1, outside the 0 to 8 item range that updatePrivacySetting accepts,
            // and no private_op is sent; this call only reads privacy_settings from the response.
            val formBody = FormBody.Builder()
                .add("op", "-1")
                .add("user_id", id)
                .add("token", token)
                .build()
            val request = Request
                .Builder()
                .url(requestUrl)
                .post(formBody)
                .build()
            // enqueue delivers callbacks on an OkHttp worker thread, so every view change below is
            // posted through runOnUiThread; a network failure only hides the loading view.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "loadPrivacySettings: onFailure: ${e.message}")
                    (context as? FragmentActivity)?.runOnUiThread {
                        loadingView.visibility = View.GONE
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // A missing body becomes an empty string, which JSONObject rejects, so that
                    // case ends in the catch block below.
                    val body = response.body?.string() ?: ""
                    Log.d(TAG, "loadPrivacySettings: response body=$body")
                    try {
                        val json = JSONObject(body)
                        val status = json.optInt("status", -1)
                        if (status == 200) {
                            val privacySettings =
                                json.optJSONObject("daten")?.optJSONObject("privacy_settings")
                            if (privacySettings != null) {
                                val selections = mutableMapOf<Int, Int>()
                                // A missing rule or a missing value gives 0, and results are
                                // clamped to 0..3 to match the private_op range; for example, a
                                // value of 7 becomes 3 and -2 becomes 0.
                                fun getValue(key: String): Int {
                                    val rule =
                                        privacySettings.optJSONObject(key)
                                    return (rule?.optInt("value", 0) ?: 0).coerceIn(0, 3)
                                }
                                // Each key is the list position of the matching label, so
                                // selections[1] drives the gender row.
                                selections[0] = getValue("allow_view_intro")
                                selections[1] = getValue("allow_view_gender")
                                selections[2] = getValue("allow_view_like_song_count")
                                selections[3] = getValue("allow_view_listen_song_count")
                                selections[4] = getValue("allow_view_play_record")
                                selections[5] = getValue("allow_view_like_music")
                                selections[6] = getValue("allow_view_fav_playlist")
                                selections[7] = getValue("allow_view_fans_list")
                                selections[8] = getValue("allow_view_follow_list")
                                (context as? FragmentActivity)?.runOnUiThread {
                                    loadingView.visibility = View.GONE
                                    adapter.setSelections(selections)
                                }
                                // Returning here skips the generic hide below, because the posted
                                // block already hides loadingView.
                                return
                            }
                        } else {
                            Log.w(TAG, "loadPrivacySettings: status=$status")
                        }
                        (context as? FragmentActivity)?.runOnUiThread {
                            loadingView.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "loadPrivacySettings: parse error: ${e.message}")

                        // On a parse error hide the loading overlay
                        (context as? FragmentActivity)?.runOnUiThread {
                            loadingView.visibility = View.GONE
                        }
                    }
                }
            })
        }.start()
    }

    /**
     * Sends one change: op is the item index, from 0 to 8 in list order, and privateOp is the
     * chosen value, from 0 to 3, matching the range loadPrivacySettings clamps to.
     */
    fun updatePrivacySetting(
        context: Context,
        op: Int,
        privateOp: Int
    ) {
        // Out-of-range input is logged and dropped before any preference or network work; for
        // example, op 9 or privateOp 4 returns here.
        if (op < 0 || op >= 9 || privateOp < 0 || privateOp >= 4) {
            Log.w(TAG, "updatePrivacySetting: invalid op=$op privateOp=$privateOp")
            return
        }

        val prefs = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encryptedId = prefs.getString("id", null)
        val encryptedToken = prefs.getString("token", null)

        if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
            Log.w(TAG, "updatePrivacySetting: no login info")
            return
        }

        val id = try { EnigmaMage.decrypt(encryptedId) } catch (e: Exception) { "" }
        val token = try { EnigmaMage.decrypt(encryptedToken) } catch (e: Exception) { "" }
        if (id.isEmpty() || token.isEmpty()) {
            Log.w(TAG, "updatePrivacySetting: decrypt id/token empty")
            return
        }
        // The same Detection gate as in loadPrivacySettings applies; a false result means no
        // request is sent and no toast is shown.
        Thread {
            val detection = try { Detection().implement(context) } catch (e: Exception) { false }
            if (!detection) {
                Log.w(TAG, "updatePrivacySetting: detection failed")
                return@Thread
            }
            val requestUrl = ApiConfig.requestLink("userhub/update_private")
            Log.d(TAG, "updatePrivacySetting: request url=$requestUrl op=$op privateOp=$privateOp")
            val formBody = FormBody.Builder()
                .add("op", op.toString())
                .add("private_op", privateOp.toString())
                .add("user_id", id)
                .add("token", token)
                .build()
            val request = Request
                .Builder()
                .url(requestUrl)
                .post(formBody)
                .build()
            httpClient.newCall(request).enqueue(object : Callback {
                // A transport failure is only logged, so the user sees no toast in this case.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "updatePrivacySetting: onFailure: ${e.message}")
                }

                override fun onResponse(call: Call, response: Response) {
                    // An empty or non-JSON body throws in JSONObject and reaches the catch block,
                    // which shows the failure toast; toasts appear only when the context is a
                    // FragmentActivity.
                    val body = response.body?.string() ?: ""
                    Log.d(TAG, "updatePrivacySetting: response body=$body")
                    try {
                        val json = JSONObject(body)
                        val status = json.optInt("status", -1)
                        // The success toast shows only for status 200. Other statuses and
                        // unparsable bodies tell of the failure.
                        if (status == 200) {
                            (context as? FragmentActivity)?.runOnUiThread {
                                Toast.makeText(context, "隐私设置更新成功", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            (context as? FragmentActivity)?.runOnUiThread {
                                Toast.makeText(context, "隐私设置更新失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (_: Exception) {
                        (context as? FragmentActivity)?.runOnUiThread {
                            Toast.makeText(context, "隐私设置更新失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }.start()
    }
}

/**
 * Converts density-independent pixels to pixels by multiplying by the display density; for
 * example, 20f at density 2.75 gives 55f.
 */
private fun Float.dpToPx(context: Context): Float =
    this * context.resources.displayMetrics.density
