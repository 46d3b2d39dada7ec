/*
 * Shows a right-side overlay panel that lists the user's energy log records and fills it from the
 * server. showPanel inflates the layout, wires the list to a shared adapter and starts one load
 * 300 ms later; the delete_log button starts the same load again. requestAndBind runs on a worker
 * thread and checks the environment, stored credentials and their decryption before it calls the
 * server. It then hands the response to parseEnergyLog and swaps the result into the shared list
 * on the UI thread. Every exit path hides the loading overlay.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.EnergyLogAdapter
import com.seltanix.rongle.adapter.EnergyLogRecord
import com.seltanix.rongle.kioem.Comethod
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * 赞助能量日志：请求 userhub/energy_log（page=1、size=20），读取 daten.records 数组。
 * records 每项结构：source, source_id, user_id, other_user_id, event_date, event_time, energy_value, other_energy_value, invite_code, notes, create_time。
 */
object EnergyLogPanel {

    /**
     * Lives in the singleton, so it outlives each panel. The adapter wraps this same list, so
     * clearing and refilling it in place is what the adapter sees. It is only changed on the UI
     * thread.
     */
    private val items = mutableListOf<EnergyLogRecord>()
    /**
     * Replaced each time the layout is inflated with a list view present, and null before that.
     * The notify call uses ?. so a load that finishes without an adapter only updates visibility.
     */
    private var adapter: EnergyLogAdapter? = null

    fun showPanel(activity: FragmentActivity) {
        val ctx: Context = activity as Context
        TipsDialogBuilder(ctx)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setRightTranslateOnlyEnabled(true)
            .setBackgroundDimAmount(0.4f)
            .setRightSmoothDuration(300, 300)
            .setView(R.layout.inc_energy) { inflatedView: View ->
                inflatedView.findViewById<View>(R.id.iv_end)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                }
                val rv = inflatedView.findViewById<RecyclerView>(R.id.rv_log)
                val emptyView = inflatedView.findViewById<View>(R.id.empty)
                if (rv != null) {
                    rv.layoutManager = LinearLayoutManager(activity)
                    // also stores the new adapter so the worker thread's UI callback can notify it
                    // after refilling items.
                    rv.adapter = EnergyLogAdapter(items).also { adapter = it }
                }

                // Tapping this reruns the full check, fetch and bind sequence against the same
                // inflated root.
                inflatedView.findViewById<View>(R.id.delete_log)?.setOnClickListener {
                    requestAndBind(ctx, activity, inflatedView)
                }

                // The first load waits 300 ms, the same length as the slide duration passed to
                // setRightSmoothDuration.
                Handler(Looper.getMainLooper()).postDelayed({ requestAndBind(ctx, activity, inflatedView) }, 300)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    /**
     * Looks the views up from root on every call, so it always binds to the panel that started it.
     * The checks run in a fixed order and each failure shows its own toast: environment, then
     * stored id and token, then decryption.
     */
    private fun requestAndBind(ctx: Context, activity: FragmentActivity, root: View) {
        val rv = root.findViewById<RecyclerView>(R.id.rv_log)
        val emptyView = root.findViewById<View>(R.id.empty)
        val loadingOverlay = root.findViewById<View>(R.id.loading_overlay)
        activity.runOnUiThread { loadingOverlay?.visibility = View.VISIBLE }
        // A plain thread keeps the blocking request and runBlocking off the UI thread.
        Thread {
            try {
                // A failing environment check counts as a failed check
                val implemented = try { Detection().implement(ctx) } catch (_: Exception) { false }
                if (!implemented) {
                    activity.runOnUiThread {
                        Toast.makeText(ctx, "环境异常，无法加载", Toast.LENGTH_SHORT).show()
                        loadingOverlay?.visibility = View.GONE
                    }
                    return@Thread
                }
                // id and token are stored encrypted here and only decrypted just before the
                // request.
                val prefs = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                val id = prefs.getString("id", null)
                val token = prefs.getString("token", null)
                if (id.isNullOrEmpty() || token.isNullOrEmpty()) {
                    activity.runOnUiThread {
                        Toast.makeText(ctx, "未登录", Toast.LENGTH_SHORT).show()
                        loadingOverlay?.visibility = View.GONE
                    }
                    return@Thread
                }
                // A decryption failure becomes an empty string. It therefore ends in the "登录信息失效"
                // toast rather than in the outer catch.
                val plainId = try { EnigmaMage.decrypt(id) } catch (_: Exception) { "" }
                val plainToken = try { EnigmaMage.decrypt(token) } catch (_: Exception) { "" }
                if (plainId.isEmpty() || plainToken.isEmpty()) {
                    activity.runOnUiThread {
                        Toast.makeText(ctx, "登录信息失效", Toast.LENGTH_SHORT).show()
                        loadingOverlay?.visibility = View.GONE
                    }
                    return@Thread
                }
                // Blocks this worker thread until the suspend call returns. It asks only for page
                // 1 with size 20, and no later pages are requested.
                val response = runBlocking { Comethod.requestEnergyLog(plainId, plainToken, 1, 20) }
                Log.d("EnergyLogPanel", "userhub/energy_log resp=$response")
                // Throws on a bad status or malformed JSON, which sends control to the catch
                // below.
                val list = parseEnergyLog(response)
                activity.runOnUiThread {
                    items.clear()
                    items.addAll(list)
                    adapter?.notifyDataSetChanged()
                    // For example, a status of 200 with zero records hides the list and shows the
                    // empty view.
                    rv?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
                    emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    loadingOverlay?.visibility = View.GONE
                }
            } catch (e: Exception) {
                Log.w("EnergyLogPanel", "userhub/energy_log failed: ${e.message}")
                activity.runOnUiThread {
                    Toast.makeText(ctx, "获取失败", Toast.LENGTH_SHORT).show()
                    loadingOverlay?.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Returns an empty list when daten or records is absent. It throws for any other failure, so
     * the caller can tell "no records" apart from "request failed".
     */
    private fun parseEnergyLog(json: String): List<EnergyLogRecord> {
        return try {
            val root = JSONObject(json)
            // Any status other than 200, including a missing one that defaults to -1, throws, so
            // the caller shows the "获取失败" toast rather than the empty view.
            val status = root.optInt("status", -1)
            if (status != 200) throw IllegalStateException("status $status")
            val daten = root.optJSONObject("daten") ?: return emptyList()
            val records = daten.optJSONArray("records") ?: return emptyList()
            (0 until records.length()).mapNotNull { i ->
                val o = records.optJSONObject(i) ?: return@mapNotNull null
                // isNull is true for both an absent key and a JSON null, so the optional fields
                // become Kotlin null in either case. Entries that are not objects are skipped by
                // mapNotNull.
                EnergyLogRecord(
                    source = o.optString("source", ""),
                    sourceId = o.optInt("source_id", 0),
                    userId = o.optString("user_id", ""),
                    otherUserId = if (o.isNull("other_user_id")) null else o.optInt("other_user_id"),
                    eventDate = o.optString("event_date", ""),
                    eventTime = o.optString("event_time", ""),
                    energyValue = o.optInt("energy_value", 0),
                    otherEnergyValue = if (o.isNull("other_energy_value")) null else o.optInt("other_energy_value"),
                    inviteCode = if (o.isNull("invite_code")) null else o.optString("invite_code", null),
                    notes = if (o.isNull("notes")) null else o.optString("notes", null),
                    createTime = o.optString("create_time", "")
                )
            }
        } catch (e: Exception) {
            // Malformed JSON is passed on as well, so it reaches the caller's "获取失败"
            // toast.
            throw IllegalStateException("energy_log parse failed: ${e.message}", e)
        }
    }
}
