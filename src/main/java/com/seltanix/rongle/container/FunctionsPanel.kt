/*
 * Builds two right-side overlay panels with TipsDialogBuilder. Both inflate the same
 * functions_panel layout and fill its two-column rvFunctions grid from a fixed list of
 * FunctionItem entries. In the own-profile panel, showPanel can also fill a recent section from
 * keys stored as a JSON array in SharedPreferences. A tap there records the key through
 * recordRecent, dismisses the overlay via TipsOverlayManager, then hands the key to performAction,
 * which runs a callback, starts an activity or calls SonPanel. The opponent panel hides the recent
 * section and handles taps in its own adapter without touching the stored keys.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.seltanix.rongle.R
import com.seltanix.rongle.photoview.PhotoGalleryActivity
import com.seltanix.rongle.toolkit.qrtik.DimensionalActivity
import com.seltanix.rongle.widget.CornerAnimator

import org.json.JSONArray

/**
 * 功能面板：用 TipsDialogBuilder 展示。
 */
object FunctionsPanel {
    /**
     * Optional hooks for actions the panel does not perform itself. If Callbacks or a hook is
     * null, the nickname and introduction entries do nothing on tap. A missing onScan instead
     * falls back to opening DimensionalActivity.
     */
    data class Callbacks(
        val onEditNickname: (() -> Unit)? = null,
        val onEditIntroduction: (() -> Unit)? = null,
        val onScan: (() -> Unit)? = null
    )

    /**
     * Shortcut with no callbacks and the recent section enabled, so nickname and introduction taps
     * have no effect here.
     */
    fun showPanel(activity: FragmentActivity) {
        showPanel(activity, null)
    }

    /**
     * showRecent controls whether the recent section is shown and whether taps in the main grid
     * are recorded. The recent grid only exists when it is true, and taps in it are recorded.
     */
    fun showPanel(
        activity: FragmentActivity,
        callbacks: Callbacks?,
        showRecent: Boolean = true
    ) {
        val context = activity

        // The key, not the title, is stored and dispatched; two entries have a key that differs
        // from their title. Stored recent keys must match these key strings, or they are dropped
        // when the recent list is rebuilt.
        val allItems = listOf(
            FunctionItem(R.drawable.ranking, "排行榜", "排行榜", R.color.light_theme_3),
            FunctionItem(R.drawable.tethering, "分享日志", "分享记录", R.color.light_theme_1),
            FunctionItem(R.drawable.webhook, "实验室", "实验室", R.color.light_theme_2),
            FunctionItem(R.drawable.theater_comedy, "我的好友", "好友", R.color.light_theme_4),
            FunctionItem(R.drawable.sentiment_calm, "更换头像", "更换头像", R.color.light_theme_0),
            FunctionItem(R.drawable.imagesmode, "更换背景", "更换背景", R.color.light_theme_6),
            FunctionItem(R.drawable.rebase_edit, "修改昵称", "修改昵称", R.color.light_theme_5),
            FunctionItem(R.drawable.text_fields, "编辑简介", "编辑简介", R.color.light_theme_7),
            FunctionItem(R.drawable.qr_code, "扫一扫", "扫一扫", R.color.Blue_100),
            FunctionItem(R.drawable.iv_friends, "邀请好友", "邀请好友", R.color.Orange_100)
        )

        TipsDialogBuilder(context)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMargin(200, 0, 15, 80)
            .setBackgroundDimAmount(0.4f)
            .setBlurBackgroundEnabled(true)
            .setBlurRadius(22.0f)
            .setRightTranslateOnlyEnabled(true)
            .setRightSmoothDuration(300L, 300L)
            .setView(R.layout.functions_panel) { view ->
                val recentContainer = view.findViewById<View>(R.id.recent_container)
                val bottomSpace = view.findViewById<View>(R.id.bottom_space)
                val rvRecent = view.findViewById<RecyclerView>(R.id.rvRecent)
                val rvFunctions = view.findViewById<RecyclerView>(R.id.rvFunctions)

                // Without the main grid the rest of the view setup is skipped.
                if (rvFunctions == null) return@setView

                val items = allItems

                // The recent container and bottom_space are always hidden or shown together.
                if (!showRecent) {
                    recentContainer?.visibility = View.GONE
                    bottomSpace?.visibility = View.GONE
                } else {
                    val recentKeys = loadRecentKeys(context)
                    // Stored keys map back to items in stored order, most recent first, and keys
                    // with no matching item are dropped. For example, stored ["好友", "old"] yields
                    // only the 我的好友 item. An empty result therefore hides the section just as an
                    // empty store does.
                    val recentItems = recentKeys.mapNotNull { key -> items.find { it.key == key } }
                    if (recentItems.isEmpty()) {
                        recentContainer?.visibility = View.GONE
                        bottomSpace?.visibility = View.GONE
                    } else {
                        recentContainer?.visibility = View.VISIBLE
                        bottomSpace?.visibility = View.VISIBLE
                        // With RECENT_MAX of 2 and two columns, the recent grid holds at most one
                        // row.
                        rvRecent?.layoutManager = GridLayoutManager(context, 2)
                        rvRecent?.adapter = FunctionsAdapter(activity, callbacks, recentItems, true)
                    }
                }

                rvFunctions.layoutManager = GridLayoutManager(context, 2)
                // The main grid records taps only when the recent section is enabled.
                rvFunctions.adapter = FunctionsAdapter(activity, callbacks, items, showRecent)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    /**
     * SharedPreferences file name, the entry holding the JSON array, and how many keys are kept.
     */
    private const val RECENT_PREF = "functions_panel"
    private const val RECENT_KEY = "recent_keys"
    private const val RECENT_MAX = 2

    private data class FunctionItem(
        val iconRes: Int,
        val title: String,
        val key: String,
        val colorRes: Int
    )

    /**
     * Binds FunctionItem entries into item_functions_panel cells, and every cell this adapter
     * creates shares one CornerAnimator instance. recordRecentEnabled decides whether a tap
     * updates the stored recent keys before the action runs.
     */
    private class FunctionsAdapter(
        private val activity: FragmentActivity,
        private val callbacks: Callbacks?,
        private val items: List<FunctionItem>,
        private val recordRecentEnabled: Boolean
    ) : RecyclerView.Adapter<FunctionsAdapter.VH>() {
        private val cornerAnimator = CornerAnimator()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_functions_panel, parent, false)
            // Bound once per newly inflated cell, not again when a holder is rebound.
            cornerAnimator.bind(view)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.icon.setImageResource(item.iconRes)
            holder.title.text = item.title
            holder.iconCard.setCardBackgroundColor(holder.itemView.context.getColor(item.colorRes))
            // The listener is replaced on every bind so a recycled holder acts on its current
            // item. The key is stored before the overlay is dismissed and the action starts.
            holder.itemView.setOnClickListener {
                if (recordRecentEnabled) {
                    recordRecent(holder.itemView.context, item.key)
                }
                TipsOverlayManager.dismiss()
                performAction(activity, callbacks, item.key)
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the three views once per created cell. The properties are non-null, so a layout
         * lacking one of these ids fails when the holder is created.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.icon)
            val title: TextView = itemView.findViewById(R.id.title)
            val iconCard: CardView = itemView.findViewById(R.id.iconCard)
        }
    }

    /**
     * Dispatches on the key string. Any key not matched here, such as 排行榜 or 邀请好友, is passed to
     * SonPanel.showPanel.
     */
    private fun performAction(activity: FragmentActivity, callbacks: Callbacks?, key: String) {
        when (key) {
            "修改昵称" -> callbacks?.onEditNickname?.invoke()
            "编辑简介" -> callbacks?.onEditIntroduction?.invoke()
            "扫一扫" -> {
                // The elvis branch runs only when callbacks or onScan is null, because a present
                // hook returns Unit, which is non-null. In that case DimensionalActivity is
                // started directly.
                callbacks?.onScan?.invoke() ?: run {
                    val intent = Intent(activity, DimensionalActivity::class.java)
                    activity.startActivity(intent)
                }
            }
            "更换头像" -> {
                // Asks PhotoGalleryActivity for a single image with a 1:1 crop and upload_op 1.
                val intent = Intent(activity, PhotoGalleryActivity::class.java).apply {
                    putExtra("max_selection", 1)
                    putExtra("crop_aspect_w", 1) // 1:1
                    putExtra("crop_aspect_h", 1)
                    putExtra("upload_op", 1) // avatar
                }
                activity.startActivity(intent)
            }
            "更换背景" -> {
                // Same extras as the avatar case except for the 4:3 crop and upload_op 2.
                val intent = Intent(activity, PhotoGalleryActivity::class.java).apply {
                    putExtra("max_selection", 1)
                    putExtra("crop_aspect_w", 4) // 4:3
                    putExtra("crop_aspect_h", 3)
                    putExtra("upload_op", 2) // background
                }
                activity.startActivity(intent)
            }
            else -> {
                SonPanel.showPanel(activity, key)
            }
        }
    }

    /**
     * Returns a fresh mutable list that recordRecent edits in place. A missing or empty value
     * gives an empty list, as does text that does not parse as a JSON array. Empty entries are
     * skipped, so stored ["扫一扫", ""] yields ["扫一扫"].
     */
    private fun loadRecentKeys(context: Context): MutableList<String> {
        val prefs = context.getSharedPreferences(RECENT_PREF, Context.MODE_PRIVATE)
        val json = prefs.getString(RECENT_KEY, null).orEmpty()
        if (json.isEmpty()) return mutableListOf()
        return try {
            val arr = JSONArray(json)
            val result = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val v = arr.optString(i).orEmpty()
                if (v.isNotEmpty()) result.add(v)
            }
            result
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    /**
     * Overwrites the whole stored array. apply() writes to disk asynchronously, but the in-memory
     * preferences change at once, so an immediate loadRecentKeys sees the new list.
     */
    private fun saveRecentKeys(context: Context, keys: List<String>) {
        val prefs = context.getSharedPreferences(RECENT_PREF, Context.MODE_PRIVATE)
        val arr = JSONArray()
        keys.forEach { arr.put(it) }
        prefs.edit().putString(RECENT_KEY, arr.toString()).apply()
    }

    /**
     * Moves the key to the front without duplicates and keeps the first RECENT_MAX. For example,
     * stored ["排行榜", "实验室"] plus a tap on 实验室 gives ["实验室", "排行榜"]. A later tap on 好友 gives ["好友",
     * "实验室", "排行榜"], trimmed to ["好友", "实验室"].
     */
    private fun recordRecent(context: Context, key: String) {
        if (key.isEmpty()) return
        val keys = loadRecentKeys(context)
        keys.removeAll { it == key }
        keys.add(0, key)
        saveRecentKeys(context, keys.take(RECENT_MAX))
    }

    /**
     * Uses the same overlay settings and layout as showPanel, but with fixed English keys and no
     * recent section. The opponent details are handed to OpponentFunctionsAdapter.
     */
    fun showOpponentPanel(
        activity: FragmentActivity,
        opponentUserId: String,
        nickname: String? = null,
        avatarUrl: String? = null,
        backgroundUrl: String? = null
    ) {
        val context = activity

        val opponentItems = listOf(
            FunctionItem(R.drawable.tethering, "分享", "share", R.color.light_theme_1),
            FunctionItem(R.drawable.text_fields, "复制昵称", "copy_nickname", R.color.light_theme_7),
            FunctionItem(R.drawable.sentiment_calm, "查看头像", "view_avatar", R.color.light_theme_0),
            FunctionItem(R.drawable.imagesmode, "查看背景", "view_background", R.color.light_theme_6),
            FunctionItem(R.drawable.webhook, "举报", "report", R.color.light_theme_2),
            FunctionItem(R.drawable.ranking, "拉黑", "block", R.color.light_theme_3)
        )

        TipsDialogBuilder(context)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMargin(200, 0, 15, 80)
            .setBackgroundDimAmount(0.4f)
            .setBlurBackgroundEnabled(true)
            .setBlurRadius(22.0f)
            .setRightTranslateOnlyEnabled(true)
            .setRightSmoothDuration(300L, 300L)
            .setView(R.layout.functions_panel) { view ->
                val recentContainer = view.findViewById<View>(R.id.recent_container)
                // Hidden before the rvFunctions check, so the recent area stays hidden even when
                // the grid is missing.
                recentContainer?.visibility = View.GONE
                
                val bottomSpace = view.findViewById<View>(R.id.bottom_space)
                bottomSpace?.visibility = View.GONE

                val rvFunctions = view.findViewById<RecyclerView>(R.id.rvFunctions)
                if (rvFunctions == null) return@setView

                rvFunctions.layoutManager = GridLayoutManager(context, 2)
                rvFunctions.adapter = OpponentFunctionsAdapter(activity, opponentItems, opponentUserId, nickname, avatarUrl, backgroundUrl)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    /**
     * Binds cells the same way as FunctionsAdapter but never reads or writes the stored recent
     * keys.
     */
    private class OpponentFunctionsAdapter(
        private val activity: FragmentActivity,
        private val items: List<FunctionItem>,
        private val opponentUserId: String,
        private val nickname: String?,
        private val avatarUrl: String?,
        private val backgroundUrl: String?
    ) : RecyclerView.Adapter<OpponentFunctionsAdapter.VH>() {
        private val cornerAnimator = CornerAnimator()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_functions_panel, parent, false)
            cornerAnimator.bind(view)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.icon.setImageResource(item.iconRes)
            holder.title.text = item.title
            holder.iconCard.setCardBackgroundColor(holder.itemView.context.getColor(item.colorRes))
            holder.itemView.setOnClickListener {
                // The overlay is dismissed before the key is handled.
                TipsOverlayManager.dismiss()
                when (item.key) {
                    "copy_nickname" -> {
                        Toast.makeText(activity, "暂未实现", Toast.LENGTH_SHORT).show()
                    }
                    "view_avatar" -> {
                        Toast.makeText(activity, "暂未实现", Toast.LENGTH_SHORT).show()
                    }
                    "view_background" -> {
                        Toast.makeText(activity, "暂未实现", Toast.LENGTH_SHORT).show()
                    }
                    "report" -> {
                        Toast.makeText(activity, "暂未实现", Toast.LENGTH_SHORT).show()
                    }
                    "block" -> {
                        Toast.makeText(activity, "暂未实现", Toast.LENGTH_SHORT).show()
                    }
                    "share" -> {
                        Toast.makeText(activity, "暂未实现", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(activity, "暂未实现", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        override fun getItemCount(): Int = items.size

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.icon)
            val title: TextView = itemView.findViewById(R.id.title)
            val iconCard: CardView = itemView.findViewById(R.id.iconCard)
        }
    }
}
