/*
 * Shows a mixed list of songs from search, play history, favorites and local files in RecyclerView
 * rows, and turns taps into playback, queue changes and menus. onBindViewHolder fills each row and
 * wires its row, play, more and remove listeners. A row tap goes to the handler for its source.
 * Each handler except LOCAL first passes runWithNetworkCheck, then calls requestPlayUrl, and in
 * its callback updates the queue, starts the player and sets the notification cover. The items
 * list is shared state: setData, appendData and the removal callbacks change it, and the click
 * handlers read it to build queues. A broadcast receiver registered on attach and removed on
 * detach rebinds all rows so the playing-song highlight follows Present.json, and one click
 * timestamp throttles every listener.
 */
package com.seltanix.rongle.adapter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.databinding.ItemMediaBinding
import com.seltanix.rongle.fragment.player.PlayerFragment
import com.seltanix.rongle.toolkit.musickit.TrappedRabbit
import com.seltanix.rongle.toolkit.network.NetworkManager
import com.seltanix.rongle.toolkit.network.NetworkState
import com.seltanix.rongle.util.AudioOpenHelpe
import com.seltanix.rongle.util.MusicOpenHelper
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.QueuePlayHelper
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Rows come from items, which setData, appendData and the removal callbacks mutate in place, so a
 * list passed in by the caller changes along with it. hideCover switches every row to the numbered
 * layout without cover or route icon. onDownloadsChanged, isRonglePlaylist, hideCover and
 * playlistId together decide whether played rows offer the remove icon, and showPlayedRemoveIcon
 * can still turn it off.
 */
class UnifyAdapter(
    private val items: MutableList<UnifiedSongItem> = mutableListOf(),
    private val onDownloadsChanged: (() -> Unit)? = null,  // 可空
    private val isRonglePlaylist: Boolean = false,
    private val playlistId: String? = null,
    private val hideCover: Boolean = false,
    private val showPlayedRemoveIcon: Boolean = true
) : RecyclerView.Adapter<UnifyAdapter.UnifiedViewHolder>() {

    /**
     * Play-address resolution and cover lookups are launched here. MainScope dispatches on the
     * main thread, so requestPlayUrl's onResult may touch views and items directly; only the
     * recommendation fetch switches to Dispatchers.IO.
     */
    private val scope = MainScope()

    // ✅ 监听播放状态变化，用于实时更新名称颜色
    private var attachedRecyclerView: RecyclerView? = null
    /**
     * Application context the receiver was registered on. Unregistering must use this same
     * context, which is why it is kept instead of being taken from the detaching RecyclerView.
     */
    private var presentReceiverContext: Context? = null
    /**
     * Prevents a second registration when the adapter is attached again, and prevents
     * unregistering a receiver whose registration failed.
     */
    private var isPresentReceiverRegistered: Boolean = false
    /**
     * Created on the first attach and reused on later attaches, so the same instance is both
     * registered and unregistered.
     */
    private var presentChangedReceiver: BroadcastReceiver? = null

    // ✅ 默认颜色缓存
    private var defaultNameTextColor: Int? = null
    /**
     * Colors captured from the first bound row, used to undo the highlight when a recycled row
     * shows a song that is not playing. They stay null until the first bind.
     */
    private var defaultArtistTextColor: Int? = null

    // ✅ 限制用户频繁点击事件
    private var lastClickTime = 0L
    /**
     * One window shared by every click target of every row, because lastClickTime belongs to the
     * adapter. A tap on one row therefore also blocks a tap on another row within 300 ms.
     */
    private val clickInterval = 300L   // 毫秒：两次点击至少相隔 300ms

    /**
     * Registers the play-state receiver on the application context when the adapter joins a
     * RecyclerView. onDetachedFromRecyclerView undoes this, so each attach is paired with at most
     * one registration.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        val appCtx = recyclerView.context.applicationContext
        presentReceiverContext = appCtx

        if (presentChangedReceiver == null) {
            presentChangedReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The 200 ms delayed refresh is posted through the RecyclerView while
                    // attached. Otherwise it goes through a main-thread Handler, so
                    // notifyDataSetChanged still runs on the main thread.
                    val rv = attachedRecyclerView
                    if (rv != null) {
                        // 延迟 200ms 后刷新列表
                        rv.postDelayed({ notifyDataSetChanged() }, 200)
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({ notifyDataSetChanged() }, 200)
                    }
                }
            }
        }

        // 注册播放状态广播监听（只注册一次）
        if (!isPresentReceiverRegistered) {
            val receiver = presentChangedReceiver
            if (receiver != null) {
                // Only broadcasts with this action refresh the list. Each one triggers a full
                // rebind, so every row rereads Present.json for its highlight.
                val filter = IntentFilter("com.seltanix.rongle.action.PRESENT_UPDATED")
                try {
                    // Android 13 and later accept the export flag, and RECEIVER_NOT_EXPORTED
                    // limits delivery to this app's own broadcasts. Older versions use the
                    // two-argument overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        appCtx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        appCtx.registerReceiver(receiver, filter)
                    }
                    // Set only after a successful call, so a failed registration is retried on the
                    // next attach and is never unregistered.
                    isPresentReceiverRegistered = true
                } catch (e: Exception) {
                    // 若注册失败不阻塞主流程；记录日志以便调查
                    Log.w("UnifyAdapter", "register presentChangedReceiver failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Unregistering here stops the application context from holding the receiver, and through it
     * this adapter, after the list goes away. The flag is cleared even when unregisterReceiver
     * throws, so the next attach registers again.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        attachedRecyclerView = null
        if (isPresentReceiverRegistered) {
            val rc = presentReceiverContext
            val pr = presentChangedReceiver
            if (rc != null && pr != null) {
                try {
                    rc.unregisterReceiver(pr)
                } catch (e: Exception) {
                }
            }
            isPresentReceiverRegistered = false
        }
    }

    // ================= 重复 点击 判断 函数 =====================

    private fun isFastClick(): Boolean {
        // Returns true for a tap within clickInterval of the last accepted tap, without moving
        // lastClickTime. Example: a tap accepted at 1000 ms makes a tap at 1200 rejected, while
        // one at 1300 is accepted because 300 is not below 300.
        val now = System.currentTimeMillis()
        return if (now - lastClickTime < clickInterval) {
            true
        } else {
            lastClickTime = now
            false
        }
    }

    // ================= ViewHolder =================

    class UnifiedViewHolder(val binding: ItemMediaBinding) :
        RecyclerView.ViewHolder(binding.root)

    // ================= Adapter =================

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): UnifiedViewHolder {
        val binding = ItemMediaBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return UnifiedViewHolder(binding)
    }

    /**
     * Fills one row and wires its four click targets. This runs on every bind, so each view
     * property set in one branch must also be set in the other branches for recycled rows.
     */
    override fun onBindViewHolder(
        holder: UnifiedViewHolder, position: Int
    ) {
        val item = items[position]
        val context = holder.itemView.context

        holder.binding.name.text = item.name
        holder.binding.artist.text = item.artist

        // 右侧 ope 图标仅在“已播放”类型显示（PLAYED）
        val isPlayed = item.sourceType == SourceType.PLAYED
        // 当同时满足：无下载回调、非榜单模式、非隐藏封面、非带playlistId、且为PLAYED时
        // 我们把 opeIcon 作为“删除图标”显示，点击时确认并删除该已播记录
        val basePlayedShared = isPlayed && onDownloadsChanged == null && !isRonglePlaylist && !hideCover && playlistId == null
        // 外部开关：为 false 时不显示移除图标
        val isPlayedShared = showPlayedRemoveIcon && basePlayedShared
        // The remove icon appears only for PLAYED rows in the plain played list. That means no
        // download callback, not a rongle playlist, covers shown, no playlistId, and
        // showPlayedRemoveIcon true.
        holder.binding.opeIcon.visibility = if (isPlayedShared) View.VISIBLE else View.GONE

        holder.binding.opeIcon.setOnClickListener {
            // The listener is set on every bind, so it checks the flag captured for this
            // particular row.
            if (!isPlayedShared) return@setOnClickListener
            if (isFastClick()) return@setOnClickListener

            // A row whose raw object is not a PlayedItem ignores the tap. Otherwise the record's
            // songId and route go to confirmAndRemovePlayedRecord, and the lambda runs as its
            // completion callback.
            val raw = item.raw as? ItemModels.PlayedItem ?: return@setOnClickListener

            MusicOpenHelper.confirmAndRemovePlayedRecord(
                context = context,
                songId = raw.songId,
                route = raw.route
            ) {
                // 仅当用户确认删除并成功时执行此回调（从列表移除显示）
                val idx = items.indexOfFirst { it === item }
                // The index is looked up by identity when the callback runs, not taken from the
                // bound position, because earlier rows may have been removed in the meantime. If
                // the item is already gone, nothing changes.
                if (idx != -1) {
                    items.removeAt(idx)
                    notifyItemRemoved(idx)
                }
            }
        }

        // 记录默认颜色（只记录一次）
        if (defaultNameTextColor == null) {
            // Captured once from the first row ever bound, which is freshly inflated, so these are
            // the layout's own colors.
            defaultNameTextColor = holder.binding.name.currentTextColor
        }
        if (defaultArtistTextColor == null) {
            defaultArtistTextColor = holder.binding.artist.currentTextColor
        }

        // Present.json is read on every bind, and its first song is taken as the one playing now.
        // An empty list leaves presentSongId null, so no row is highlighted.
        val storage = SongStorageManager.getInstance(context)
        val presentQueueList = storage.getSongs("Present.json", "PresentData")
        val presentSong = presentQueueList.firstOrNull()
        val presentSongId: String? = presentSong?.songId

        // Each source keeps its id in a different field, and LOCAL rows carry a PlayedItem just
        // like PLAYED rows. A raw object of the wrong type yields null, and that row is not
        // highlighted.
        val itemSongId = when (item.sourceType) {
            SourceType.PLAYED -> (item.raw as? ItemModels.PlayedItem)?.songId
            SourceType.SEARCH -> (item.raw as? ItemModels.SearchItem)?.id
            SourceType.FAVORITE -> (item.raw as? ItemModels.FavorItem)?.songId
            SourceType.LOCAL -> (item.raw as? ItemModels.PlayedItem)?.songId
        }

        val textColorTargets = listOf(
            holder.binding.name,
            holder.binding.artist
        )
        // Both ids must be non-empty, so two rows without ids are never treated as the playing
        // song. The highlight uses R.color.translucent_0 for name and artist.
        if (!presentSongId.isNullOrEmpty() && !itemSongId.isNullOrEmpty() && presentSongId == itemSongId) {
            // 正在播放 → 透明（或你可以改为其他高亮颜色）
            val highlightColor = ContextCompat.getColor(context, R.color.translucent_0)
            textColorTargets.forEach { it.setTextColor(highlightColor) }
        } else {
            // 恢复默认颜色
            defaultNameTextColor?.let { holder.binding.name.setTextColor(it) }
            defaultArtistTextColor?.let { holder.binding.artist.setTextColor(it) }
        }

        // Chart mode hides the cover, route icon and card, and shows leftText with a 1-based rank.
        // For example, position 0 is shown as 1.
        if (hideCover) {
            // ===== 榜单模式 =====
            holder.binding.cardImage.visibility = View.GONE
            holder.binding.ivRoute.visibility = View.GONE
            holder.binding.cover.visibility = View.GONE
            holder.binding.leftText.visibility = View.VISIBLE
            // 设置序号 (1-based)
            holder.binding.SerialNumber.text = (position + 1).toString()

            // 动态设置 centerLayout 左对齐 leftText
            val params = holder.binding.centerLayout.layoutParams as? RelativeLayout.LayoutParams
            // END_OF is reapplied on every bind so centerLayout sits after whichever left element
            // is visible in this mode. Assigning layoutParams back makes the rule change take
            // effect.
            params?.let {
                it.addRule(RelativeLayout.END_OF, holder.binding.leftText.id)  // 左对齐 leftText
                holder.binding.centerLayout.layoutParams = it
            }

        } else {
            // ===== 普通模式 =====
            holder.binding.cardImage.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps leftText's space in the layout.
            holder.binding.leftText.visibility = View.INVISIBLE  // 保持位置占位但不显示

            // 设置 centerLayout 左对齐 cardImage（原始）
            val params = holder.binding.centerLayout.layoutParams as? RelativeLayout.LayoutParams
            params?.let {
                it.addRule(RelativeLayout.END_OF, holder.binding.cardImage.id)  // 恢复原始左对齐
                holder.binding.centerLayout.layoutParams = it
            }

            val iv = holder.binding.ivRoute
            bindRouteIcon(iv, item.route)

            holder.binding.cover.visibility = View.VISIBLE

            // The item's own cover wins. LOCAL rows without one fall back to a file saved under
            // app storage.
            var coverPath: String? = item.cover

            if (item.sourceType == SourceType.LOCAL) {
                if (coverPath.isNullOrEmpty()) {
                    try {
                        // Uses external app storage when available, otherwise internal files.
                        // Example: songId 42 looks for <root>/.AudioFlie/LocalCove/audio_42. Any
                        // exception leaves coverPath empty, and the default image is shown.
                        val rootDir = context.getExternalFilesDir(null) ?: context.filesDir
                        val coveDir = File(File(rootDir, ".AudioFlie"), "LocalCove")

                        val songId = (item.raw as? ItemModels.PlayedItem)?.songId

                        if (!songId.isNullOrEmpty()) {
                            val coverFile = File(coveDir, "audio_$songId")
                            if (coverFile.exists() && coverFile.isFile) {
                                coverPath = coverFile.absolutePath
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            if (!coverPath.isNullOrEmpty()) {
                // Covers load at 200×200 with no disk cache, a 200 ms cross-fade and iv_load as
                // placeholder. The path may be a URL or a local file path.
                Glide.with(context)
                    .load(coverPath)
                    .override(200, 200)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .placeholder(R.drawable.iv_load)
                    .into(holder.binding.cover)
            } else {
                // With no path at all, the default drawable is set directly, which also replaces
                // any cover left over from a recycled row.
                holder.binding.cover.setImageResource(
                    R.drawable.bm_zhan
                )
            }
        }

        // A download quality takes over the badge from play counts. The earphone icon is hidden
        // because the badge then shows quality, not plays.
        if (!item.downloadQuality.isNullOrEmpty()) {

            holder.binding.cardCount.visibility = View.VISIBLE
            holder.binding.earphone.visibility = View.GONE

            holder.binding.tvCount.text = item.downloadQuality

        } else {

            if (item.sourceType == SourceType.PLAYED) {

                val raw = item.raw as? ItemModels.PlayedItem

                // A count of zero or below hides the badge. Example: count 3 shows "3" with the
                // earphone icon and the padding_start and padding_end padding.
                if (raw != null && raw.count > 0) {

                    holder.binding.cardCount.visibility = View.VISIBLE
                    holder.binding.earphone.visibility = View.VISIBLE

                    holder.binding.tvCount.text = raw.count.toString()

                    holder.binding.tvCount.setPaddingRelative(
                        context.resources.getDimensionPixelSize(R.dimen.padding_start),
                        holder.binding.tvCount.paddingTop,
                        context.resources.getDimensionPixelSize(R.dimen.padding_end),
                        holder.binding.tvCount.paddingBottom
                     )

                } else {
                    holder.binding.cardCount.visibility = View.GONE
                }

                // 当源为 喜欢
            } else if (item.sourceType == SourceType.FAVORITE) {

                val raw = item.raw as? ItemModels.FavorItem

                // Favorites follow the same rule, using playCount.
                if (raw != null && raw.playCount > 0) {

                    holder.binding.cardCount.visibility = View.VISIBLE
                    holder.binding.earphone.visibility = View.VISIBLE

                    holder.binding.tvCount.text = raw.playCount.toString()

                    holder.binding.tvCount.setPaddingRelative(
                        context.resources.getDimensionPixelSize(R.dimen.padding_start),
                        holder.binding.tvCount.paddingTop,
                        context.resources.getDimensionPixelSize(R.dimen.padding_end),
                        holder.binding.tvCount.paddingBottom
                     )

                } else {
                    holder.binding.cardCount.visibility = View.GONE
                }

            } else {
                // SEARCH and LOCAL rows show no badge unless they carry a download quality.
                holder.binding.cardCount.visibility = View.GONE
            }
        }

        holder.itemView.setOnClickListener {

            // 防连点
            if (isFastClick()) return@setOnClickListener

            // Each source has its own handler. All except LOCAL pass through the mobile-data check
            // before resolving the play address.
            when (item.sourceType) {
                SourceType.SEARCH -> handleSearchClick(context, item)
                SourceType.FAVORITE -> handleFavoriteClick(context, item)
                SourceType.PLAYED -> handlePlayedClick(context, item)
                SourceType.LOCAL -> handleLocalClick(context, item)
            }
        }

        // Queues the song right after the current one, once a confirmation dialog is accepted.
        // Nothing happens if the context is not a FragmentActivity or the raw object has the wrong
        // type.
        holder.binding.iconPlay.setOnClickListener {
            if (isFastClick()) return@setOnClickListener

            val activity = context as? FragmentActivity ?: return@setOnClickListener

            val songId: String
            val songName: String?
            val songArtist: String?
            val route: String

            when (item.sourceType) {
                // SEARCH takes name and artist from the unified item, while the other sources take
                // them from their raw records.
                SourceType.SEARCH -> {
                    val raw = item.raw as? ItemModels.SearchItem ?: return@setOnClickListener
                    songId = raw.id
                    songName = item.name
                    songArtist = item.artist
                    route = item.route
                }
                SourceType.FAVORITE -> {
                    val raw = item.raw as? ItemModels.FavorItem ?: return@setOnClickListener
                    songId = raw.songId          // ✅ FavorItem 的真实 id 字段
                    songName = raw.name
                    songArtist = raw.artist
                    route = raw.route
                }
                SourceType.PLAYED -> {
                    val raw = item.raw as? ItemModels.PlayedItem ?: return@setOnClickListener
                    songId = raw.songId
                    songName = raw.songName
                    songArtist = raw.songArtist
                    route = raw.route
                }
                SourceType.LOCAL -> {
                    val raw = item.raw as? ItemModels.PlayedItem ?: return@setOnClickListener
                    songId = raw.songId
                    songName = raw.songName
                    songArtist = raw.songArtist
                    route = raw.route
                }
            }

            // An empty id stops here, before any dialog is shown.
            if (songId.isEmpty()) return@setOnClickListener

            TipsDialogBuilder(context)
                .setTitle("添加到下一首播放")
                .setMessage("确定将 “$songName - $songArtist” 添加到下一首播放吗？")

                .setPosition(TipsDialogPosition.BOTTOM)
                .setIconVisible(true)
                .setCancelTextColor(ContextCompat.getColor(context, R.color.t_0))
                .setConfirmBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_confirm))

                .setNegativeButton("取消") {
                    TipsOverlayManager.dismiss()
                }

                .setPositiveButton("添加") {
                    // After inserting, an open player found by the tag "tag_player" is told to
                    // refresh its queue. When the activity is not MainActivity or no such fragment
                    // exists, only the insert and the toast happen.
                    QueuePlayHelper.insertBelowCurrent(
                        activity,
                        songId,
                        songName,
                        songArtist,
                        route
                    )

                    Toast.makeText(activity, "已添加到下一首播放", Toast.LENGTH_SHORT).show()

                    TipsOverlayManager.dismiss()

                    // 如果当前存在 PlayerFragment，通知其刷新队列
                    val playerFragment = (activity as? MainActivity)
                        ?.supportFragmentManager
                        ?.findFragmentByTag("tag_player")

                    (playerFragment as? PlayerFragment)?.notifyQueueUpdated()
                }
                .show()
        }

        // LOCAL rows open AudioOpenHelpe's menu. All other rows open MusicOpenHelper through
        // showMusicOpen, which can remove the row.
        holder.binding.iconMore.setOnClickListener {
            if (isFastClick()) return@setOnClickListener
            if (item.sourceType == SourceType.LOCAL) {
                AudioOpenHelpe.show(context, item)
            } else {
                showMusicOpen(context, item)                }
        }

    }

    override fun getItemCount(): Int = items.size

    /**
     * Replaces the contents in place and rebinds everything; the constructor's list object stays
     * the backing store.
     */
    fun setData(newItems: List<UnifiedSongItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Notifies only the new range. Example: 20 rows plus 5 gives notifyItemRangeInserted(20, 5).
     * An empty list returns before any notify.
     */
    fun appendData(moreItems: List<UnifiedSongItem>) {
        if (moreItems.isEmpty()) return
        val oldSize = items.size
        items.addAll(moreItems)
        notifyItemRangeInserted(oldSize, moreItems.size)
    }

    // ===== 对外拷贝列表 =====
    fun getItems(): List<UnifiedSongItem> {
        // Returns a snapshot, so callers cannot change the adapter's rows through it.
        return items.toList()
    }

    // ================= 内部函数 =================

    private fun getSourceType(item: UnifiedSongItem): SourceType {
        return when (item.sourceType) {
            SourceType.PLAYED -> SourceType.PLAYED
            SourceType.SEARCH -> SourceType.SEARCH
            SourceType.FAVORITE -> SourceType.FAVORITE
            SourceType.LOCAL -> SourceType.LOCAL
        }
    }

    /**
     * Route names are matched case-insensitively, so "CoolMe" and "coolme" get the same icon. Any
     * other route leaves the icon INVISIBLE, keeping its space.
     */
    private fun bindRouteIcon(iv: ImageView, route: String) {
        when (route.lowercase()) {
            "rongle" -> {
                iv.visibility = View.VISIBLE
                iv.setImageResource(R.drawable.rongle_icon)
            }
            "cloud" -> {
                iv.visibility = View.VISIBLE
                iv.setImageResource(R.drawable.cloud_icon)
            }
            "coolme" -> {
                iv.visibility = View.VISIBLE
                iv.setImageResource(R.drawable.coolme_icon)
            }
            else -> {
                iv.visibility = View.INVISIBLE
            }
        }
    }

    // ✅ dp 转 px 的扩展
    fun Float.dpToPx(context: Context): Float {
        // Multiplies by the screen density. For example, 8f at density 2.0 gives 16 px.
        return this * context.resources.displayMetrics.density
    }

    // ================= 网络检测 =================
    private fun runWithNetworkCheck(
        context: Context,
        onContinue: () -> Unit
    ) {
        // Playback goes ahead at once when the warning is switched off or was already accepted
        // today. Otherwise the current network state decides.
        val enabled = com.seltanix.rongle.util.AppSettingsManager.isMobilePlayWarningEnabled(context)
        if (!enabled || com.seltanix.rongle.util.AppSettingsManager.hasMobilePlayAcceptedToday(context)) {
            onContinue()
            return
        }

        val netMgr = NetworkManager.getInstance(context)

        when (netMgr.getCurrentNetworkState()) {

            // On cellular data a dialog asks first. Declining only closes it, so nothing plays;
            // accepting records today's consent and then plays.
            NetworkState.CELLULAR -> {

                TipsDialogBuilder(context)
                    .setTitle("暖心小提示")
                    .setMessage("融乐小助手检测到你在使用移动网络播放，有点心疼你的流量呢\n要为你切换吗？我一直在这里为你着想")
                    .setPosition(TipsDialogPosition.BOTTOM)
                    .setIconVisible(true)
                    .setCancelTextColor(ContextCompat.getColor(context, R.color.t_0))
                    .setConfirmBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_confirm))

                    .setNegativeButton("拒绝") {
                        TipsOverlayManager.dismiss()
                    }
                    .setPositiveButton("好的") {
                        TipsOverlayManager.dismiss()
                        // 记录今日已接受使用流量，当天后续播放不再弹窗，直接继续播放
                        com.seltanix.rongle.util.AppSettingsManager.markMobilePlayAcceptedToday(context)
                        onContinue()
                    }
                    .show()
            }

            // With no network, nothing is played and onContinue is dropped.
            NetworkState.NONE -> {
                Toast.makeText(context, "当前无网络，无法播放", Toast.LENGTH_SHORT).show()
            }

            else -> {
                // Any other network state plays without asking.
                onContinue()
            }
        }
    }

    // ================= 请求播放地址 =================

    private fun requestPlayUrl(
        context: Context,
        route: String,
        songId: String,
        onResult: (play: String?, cover: String?) -> Unit
    ) {
        // An empty id still calls onResult with two nulls, so callers fall into their failure
        // branch and show their own toast as well.
        if (songId.isEmpty()) {
            Log.w("UnifyAdapter", "requestPlayUrl: songId 为空")
            Toast.makeText(context, "无法获取歌曲 ID", Toast.LENGTH_SHORT).show()
            onResult(null, null)
            return
        }
        val appCtx = context.applicationContext
        // Launched on MainScope, so onResult runs on the main thread after resolvePlayAndCover
        // returns; the resolver gets the application context, not the row's.
        scope.launch {
            // 一次调用，内部同时获取播放 & 封面地址，并输出 resolve 日志
            val resolved = TrappedRabbit.resolvePlayAndCover(route, songId, appCtx)
            val playPath = resolved.playPath
            val coverPath = resolved.coverPath
            // playSource and coverSource only feed the log line. A path naming an existing file
            // counts as local, and a cover starting with http in any case counts as network.
            val playSource = if (playPath.isNullOrEmpty()) "network" else if (File(playPath).exists()) "local" else "network"
            val coverSource = when {
                coverPath.isNullOrEmpty() -> "network" // 空值（外部回退仍是网络/默认）
                coverPath.startsWith("http", true) -> "network"
                else -> "local"
            }
            Log.d("UnifyAdapter", "playResolve route=$route songId=$songId playSource=$playSource play=$playPath coverSource=$coverSource cover=$coverPath")
            // Empty strings become null here, which lets callers chain fallbacks with ?:.
            onResult(playPath.takeIf { it.isNotEmpty() }, coverPath.takeIf { it.isNotEmpty() })
        }
    }

    // ================= 搜索点击 handle  =================

    private fun handleSearchClick(
        context: Context, item: UnifiedSongItem
    ) {
        // A row whose raw object is not a SearchItem does nothing.
        val raw = item.raw as? ItemModels.SearchItem ?: return
        val songId = raw.id
        // Search playback runs in this order: network check, address resolution, set as current
        // song, play, optional recommendation queue, then notification cover.
        runWithNetworkCheck(context) {    // ✅ 区别点
            requestPlayUrl(context, item.route, songId) { playUrl, coverUrl ->
                if (!playUrl.isNullOrEmpty()) {

                    // 更新队列管理器并设为当前播放项
                    QueuePlayHelper.enqueueAndSetCurrent(
                        context = context,
                        songId = songId,
                        songName = item.name,
                        songArtist = item.artist,
                        route = item.route
                    )

                    // 开始播放
                    MusicPlayerManager.playUrl(context, playUrl)

                    // 当来源为 CoolMe 时，获取推荐歌曲
                    // 且不包含当前点击的 songId
                    // 并将结果写入点击歌曲之后的 Queue
                    if (item.route.equals("CoolMe", ignoreCase = true)) {
                        Log.d("UnifyAdapter", "CoolMe rec_logic trigger, songId=$songId route=${item.route}")
                        // 在后台线程获取数据
                        scope.launch(Dispatchers.IO) {
                            val recList = com.seltanix.rongle.toolkit.RecLogic.getRecommendations(songId)
                            // For CoolMe routes in any case, recommendations are fetched on IO
                            // after playback has started. Example: current S with recommendations
                            // [A, S, B] becomes the queue S(0), A(1), B(2). Missing names or
                            // artists become empty strings, and an empty result leaves the
                            // existing queue untouched.
                            if (recList.isNotEmpty()) {
                                // 构建 Queue：先添加当前选中歌曲（index 0），再把推荐项按顺序追加
                                val current = Song(
                                    localId = 0,
                                    songId = songId,
                                    songName = item.name,
                                    songArtist = item.artist,
                                    route = item.route,
                                    count = 0
                                )
                                val recs = recList
                                    .filter { it.id != songId }   //  过滤掉当前 songId
                                    .mapIndexed { idx, r ->
                                        Song(
                                            localId = (idx + 1).toLong(),
                                            songId = r.id ?: "",
                                            songName = r.name ?: "",
                                            songArtist = r.artist ?: "",
                                            route = item.route,
                                            count = 0
                                        )
                                    }
                                val queueItems = mutableListOf(current).apply { addAll(recs) }
                                // 将新队列保存为当前 QueueList
                                val storage = SongStorageManager.getInstance(context)
                                // The queue goes to memory and is then written to Queue.json under
                                // QueueList. queue_type is set to recommend in queue_prefs, and a
                                // failure there is ignored.
                                storage.storeSongsToMemory(queueItems)
                                storage.saveStoredSongsToFile("Queue.json", "QueueList")
                                // 标记队列类型为 recommend
                                try {
                                    val prefs = context.getSharedPreferences("queue_prefs", Context.MODE_PRIVATE)
                                    prefs.edit().putString("queue_type", "recommend").apply()
                                } catch (e: Exception) {
                                    // ignore
                                }
                            }
                        }
                    }

                    // When the resolver gave no cover, a second lookup runs in its own coroutine.
                    // An exception or an empty result leaves the notification without a cover
                    // update.
                    if (!coverUrl.isNullOrEmpty()) {
                        MusicPlayerManager.updateNotificationInfo(
                            title = item.name,
                            artist = item.artist,
                            coverUrl = coverUrl
                        )
                    } else {
                        // 若在 requestPlayUrl 中未获得封面，再尝试后备获取
                        val appCtx = context.applicationContext
                        scope.launch {
                            val fetchedCover = try { TrappedRabbit.getCoverUrl(item.route, songId, appCtx) } catch (e: Exception) { "" }
                            if (fetchedCover.isNotEmpty()) {
                                MusicPlayerManager.updateNotificationInfo(
                                    title = item.name,
                                    artist = item.artist,
                                    coverUrl = fetchedCover
                                )
                            }
                        }
                    }

                } else {
                    // Also reached when the resolver returned an empty play path or when songId
                    // was empty.
                    Toast.makeText(context, "获取播放链接失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ================= 已播 点击 handle =================

    private fun handlePlayedClick(context: Context, item: UnifiedSongItem) {
        // History playback builds its queue from all PLAYED rows currently in the adapter, in
        // display order, with localId 0, 1, 2 and so on. That queue goes to storeSongsToMemory
        // before the clicked song is set as current.
        val raw = item.raw as? ItemModels.PlayedItem ?: return
        val songId = raw.songId
        runWithNetworkCheck(context) {    // ✅ 区别点
            requestPlayUrl(context, item.route, songId) { playUrl, coverUrl ->
                if (!playUrl.isNullOrEmpty()) {
                    // 将“已播（PLAYED）分类的数据列表”写入临时播放队列
                    val playList = items
                        .filter { it.sourceType == SourceType.PLAYED }
                        .mapNotNull { it.raw as? ItemModels.PlayedItem }

                    val storage = SongStorageManager.getInstance(context)
                    val songs = playList.mapIndexed { index, i ->
                        Song(
                            localId = index.toLong(),
                            songId = i.songId,
                            songName = i.songName,
                            songArtist = i.songArtist,
                            route = i.route,
                            count = i.count
                        )
                    }
                    storage.storeSongsToMemory(songs)

                    // 更新队列管理器并设为当前播放项
                    QueuePlayHelper.enqueueAndSetCurrent(
                        context = context,
                        songId = raw.songId,
                        songName = raw.songName,
                        songArtist = raw.songArtist,
                        route = raw.route
                    )

                    MusicPlayerManager.playUrl(context, playUrl)

                    // 为已播放歌曲获取封面并更新通知
                    var fetchedCover = ""
                    // This cover lookup runs in the callback itself, not in a new coroutine.
                    // Priority is resolved cover, then fetched cover, then the row's cover. For
                    // example, resolved null and fetched "" fall back to item.cover.
                    if (coverUrl.isNullOrEmpty()) {
                        try {
                            fetchedCover = TrappedRabbit.getCoverUrl(
                                route = raw.route,
                                songId = raw.songId,
                                context = context.applicationContext
                            )
                        } catch (e: Exception) {
                            // 忽略，使用回退封面
                        }
                    }

                    // 封面优先级：解析得到的 coverUrl > 补取的封面 > 当前列表封面(fallback)
                    val coverToUse = coverUrl ?: fetchedCover.ifEmpty { item.cover }

                    // ----  更新通知与封面 -----
                    MusicPlayerManager.updateNotificationInfo(
                        title = raw.songName,
                        artist = raw.songArtist,
                        coverUrl = coverToUse
                    )

                } else {
                    Toast.makeText(context, "获取播放链接失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ================= 本地 点击 handle =================

    private fun handleLocalClick(context: Context, item: UnifiedSongItem) {
        // Local playback skips the network check and needs a non-empty songId.
        val raw = (item.raw as? ItemModels.PlayedItem) ?: return
        val songId = raw.songId
        if (songId.isNullOrEmpty()) return

        requestPlayUrl(context, item.route, songId) { playUrl, coverUrl ->
            if (!playUrl.isNullOrEmpty()) {
                // 刷新临时队列
                val playList = items
                    .filter { it.sourceType == SourceType.LOCAL }
                    .mapNotNull { it.raw as? ItemModels.PlayedItem }

                // The queue is rebuilt from LOCAL rows only, indexed from 0, keeping each
                // PlayedItem's count.
                val storage = SongStorageManager.getInstance(context)
                val songs = playList.mapIndexed { index, i ->
                    Song(
                        localId = index.toLong(),
                        songId = i.songId,
                        songName = i.songName,
                        songArtist = i.songArtist,
                        route = i.route,
                        count = i.count
                    )
                }
                storage.storeSongsToMemory(songs)

                QueuePlayHelper.enqueueAndSetCurrent(
                    context = context,
                    songId = songId,
                    songName = raw.songName,
                    songArtist = raw.songArtist,
                    route = raw.route
                )

                // 已下载则播放本地路径，否则播放远程
                val localFile = java.io.File(playUrl)
                // The resolved address may be a file path or a URL. An existing file is played as
                // a local path, and anything else as a URL.
                if (localFile.exists()) {
                    MusicPlayerManager.playLocalPath(context, playUrl)
                } else {
                    MusicPlayerManager.playUrl(context, playUrl)
                }

                // Falls back to the row's own cover when the resolver gave none.
                val coverToUse = coverUrl ?: item.cover
                MusicPlayerManager.updateNotificationInfo(
                    title = raw.songName,
                    artist = raw.songArtist,
                    coverUrl = coverToUse
                )
            } else {
                Toast.makeText(context, "获取播放链接失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ================= 喜欢 点击 handle =================

    private fun handleFavoriteClick(context: Context, item: UnifiedSongItem) {
        // Favorites follow the same path as history, except the queue is built from FAVORITE rows
        // and count is fixed at 0.
        val raw = item.raw as? ItemModels.FavorItem ?: return
        val songId = raw.songId
        runWithNetworkCheck(context) {    // ✅ 区别点
            requestPlayUrl(context, item.route, songId) { playUrl, coverUrl ->
                if (!playUrl.isNullOrEmpty()) {

                    // 将 “喜欢分类（FAVORITE）的所有数据” 临时写入播放队列，
                    // 用于控制下一首 / 上一首逻辑
                    val playList = items
                        .filter { it.sourceType == SourceType.FAVORITE }
                        .mapNotNull { it.raw as? ItemModels.FavorItem }

                    val storage = SongStorageManager.getInstance(context)
                    val songs = playList.mapIndexed { index, i ->
                        Song(
                            localId = index.toLong(),
                            songId = i.songId,
                            songName = i.name,
                            songArtist = i.artist,
                            route = i.route,
                            count = 0   // 喜欢歌曲的 count 用 0 占位
                        )
                    }
                    storage.storeSongsToMemory(songs)

                    // 更新队列管理器并设为当前播放项
                    QueuePlayHelper.enqueueAndSetCurrent(
                        context = context,
                        songId = raw.songId,
                        songName = raw.name,
                        songArtist = raw.artist,
                        route = raw.route
                    )

                    // ----  启动播放 -----
                    MusicPlayerManager.playUrl(context, playUrl)


                    // 为喜欢歌曲获取封面
                    var fetchedCover = ""
                    if (coverUrl.isNullOrEmpty()) {
                        try {
                            fetchedCover = TrappedRabbit.getCoverUrl(
                                route = raw.route,
                                songId = raw.songId,
                                context = context.applicationContext
                            )
                        } catch (e: Exception) {
                            // 忽略，使用回退
                        }
                    }

                    // There is no row-cover fallback here. When both the resolved and fetched
                    // covers are missing, an empty string goes to updateNotificationInfo.
                    val coverToUse = coverUrl ?: fetchedCover

                    // ----  更新通知与封面 -----
                    MusicPlayerManager.updateNotificationInfo(
                        title = raw.name,
                        artist = raw.artist,
                        coverUrl = coverToUse
                    )

                } else {
                    Toast.makeText(context, "获取播放链接失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ================== UI helper ==================

    private fun showMusicOpen(
        context: Context,
        item: UnifiedSongItem
    ) {
        // Passes this adapter's playlist settings and download callback to the menu. The lambda
        // removes the reported item by identity, and does nothing if it is already gone.
        MusicOpenHelper.show(
            context = context,
            item = item,
            isRonglePlaylist = isRonglePlaylist,
            playlistId = playlistId,
            onDownloadsChanged = onDownloadsChanged
        ) { removedItem ->
            // 移除该条目时的 UI 回调：从列表中删除并刷新
            val idx = items.indexOfFirst { it === removedItem }
            if (idx != -1) {
                items.removeAt(idx)
                notifyItemRemoved(idx)
            }
        }
    }

}
