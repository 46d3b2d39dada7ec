/*
 * Backs a paged profile screen in which each page is a pull-to-refresh list: played songs, liked
 * songs and two playlist grids. onBindViewHolder maps each page position to one of four content
 * slots (slots 2 and 3 are swapped in Opponent mode), stores the bound holder in a field and
 * attaches a long-lived list adapter. The refresh, ensure and load-with-overlay methods fetch data
 * through ProfileListApi, LikeSongHelper or MyFavesManager and write the results into those same
 * adapters and holders. Per-page hasLoaded flags make a load run once unless force is set. The
 * companion flags let a later load-with-overlay call force a reload. A broadcast receiver,
 * registered while the adapter is attached, redraws both song lists, and the batch editors update
 * those lists in place after edits.
 */
package com.seltanix.rongle.fragment.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.CornerFamily
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.adapter.UnifyAdapter
import com.seltanix.rongle.container.BatchEditorPanel
import com.seltanix.rongle.fragment.library.PlaylistAdapter
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.kioem.LikeSongHelper
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.MyFavesManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs

/**
 * 个人中心 / 指定用户页 通用 Pager。
 * 页面构成：
 * - 0: 播放记录（PlayedItem + SourceType.PLAYED）
 * - 1: 喜欢歌曲（SourceType.FAVORITE）
 * - 2 / 3: 收藏歌单与对端自己的歌单（Opponent 模式下两页对调）
 * 支持 LocalMachine / Opponent 两种数据源。
 */
class ProfilePagerAdapter(
    /** 页面标题，页数即标题数。 */
    private val titles: List<String>,
    /** LocalMachine/Opponent。 */
    private val dataType: ProfileDataType,
    /** Opponent 模式下生效的对端用户 Id。 */
    private val opponentUserId: String? = null,
    private val opponentToken: String? = null,
    /** 大家歌单点击回调。 */
    internal val onFavePlaylistClick: ((PlaylistItem) -> Unit)? = null,
    /** Opponent 自己的歌单点击回调（为空则复用收藏歌单点击）。 */
    private val onOpponentPlaylistClick: ((PlaylistItem) -> Unit)? = null,
    private val onEditorOpen: (() -> Unit)? = null,
    private val onEditorClosed: (() -> Unit)? = null,
) : RecyclerView.Adapter<ProfilePagerAdapter.PageViewHolder>() {

    companion object {
        /** 全局刷新标志：是否需要刷新大家歌单 */
        @Volatile
        var needRefreshFavePlaylists = false

        /** 全局刷新标志：是否需要刷新喜欢的歌曲 */
        @Volatile
        var needRefreshFavorites = false

        /** 全局刷新标志：是否需要刷新播放记录 */
        @Volatile
        var needRefreshPlayed = false
    }

    /** 大家歌单适配器 */
    internal var favePlaylistsAdapter: PlaylistAdapter? = null

    /** 大家歌单页面 ViewHolder */
    internal var favePlaylistsHolder: PageViewHolder? = null

    /** 收藏歌曲适配器 */
    private var favoriteAdapter: UnifyAdapter? = null

    /** 收藏歌曲页面 ViewHolder */
    private var favoritesHolder: PageViewHolder? = null

    /** 播放记录（PlayedItem）适配器 */
    private var playedAdapter: UnifyAdapter? = null

    /** 播放记录页面 ViewHolder */
    private var playedHolder: PageViewHolder? = null

    /** Opponent：对端自己的歌单列表适配器 */
    private var opponentPlaylistsAdapter: PlaylistAdapter? = null

    /** Opponent：对端自己的歌单页面 ViewHolder */
    private var opponentPlaylistsHolder: PageViewHolder? = null

    /** 是否已加载大家歌单 */
    internal var hasLoadedFavePlaylists = false

    /** 是否已加载收藏歌曲 */
    private var hasLoadedFavorites = false

    /** Opponent 自己的歌单是否已加载 */
    private var hasLoadedOpponentPlaylists = false

    /** 是否已加载播放记录 */
    private var hasLoadedPlayed = false

    /** 标题滚动阈值变化回调 */
    var onScrollThresholdChanged: ((Int, Boolean) -> Unit)? = null

    /** 每页是否已过阈值 */
    private val pageOverThreshold = mutableMapOf<Int, Boolean>()

    /**
     * The receiver is built once per adapter and kept across attach and detach.
     * presentReceiverContext holds the application context it was registered on.
     * isPresentReceiverRegistered prevents a second registration and an unregister of a receiver
     * that was never registered.
     */
    private var presentChangedReceiver: BroadcastReceiver? = null
    private var presentReceiverContext: Context? = null
    private var isPresentReceiverRegistered: Boolean = false
    /**
     * Built on the first batch removal and then reused, so later batches show the same dialog
     * instance again instead of inflating a new one.
     */
    private var sendingDialog: AlertDialog? = null

    /**
     * A page counts as past the title threshold once the layout manager's vertical scroll offset
     * is above 600. For example, an offset of 601 gives true and 600 gives false.
     */
    private fun isOverTitleThreshold(recyclerView: RecyclerView): Boolean {
        return recyclerView.computeVerticalScrollOffset() > 600
    }

    /**
     * 平滑滚动到指定页面顶部
     */
    fun smoothScrollPageToTop(pageIndex: Int) {
        // Does nothing if the page has not been bound yet, because its holder field is still null.
        // Posting the scroll defers it until after any pending layout pass.
        val recyclerView = getRecyclerViewForPage(pageIndex)
        recyclerView?.post {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    /**
     * 根据页码获取对应的RecyclerView
     */
    fun getRecyclerViewForPage(pageIndex: Int): RecyclerView? {
        // Uses the same swap as onBindViewHolder. In Opponent mode index 2 is the opponent's own
        // playlists and index 3 is the favorite playlists; otherwise index 2 is the favorite
        // playlists and index 3 reads opponentPlaylistsHolder, which is set when page 3 is bound.
        return when (pageIndex) {
            0 -> playedHolder?.recyclerView
            1 -> favoritesHolder?.recyclerView
            2 -> {
                if (dataType == ProfileDataType.Opponent) {
                    opponentPlaylistsHolder?.recyclerView
                } else {
                    favePlaylistsHolder?.recyclerView
                }
            }

            3 -> {
                if (dataType == ProfileDataType.Opponent) {
                    favePlaylistsHolder?.recyclerView
                } else {
                    opponentPlaylistsHolder?.recyclerView
                }
            }

            else -> null
        }
    }

    /**
     * A null holder or a layout without the overlay view is ignored, so this can be called before
     * the page is bound.
     */
    internal fun updateNoNetworkState(holder: PageViewHolder?, show: Boolean) {
        holder?.noNetworkOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Prefers the single layoutEmpty container when the layout has one. Only when that container
     * is absent does it toggle the separate image and text views, and it does nothing if either of
     * those is missing. The message text is written only when the empty state is shown.
     */
    internal fun updateEmptyState(holder: PageViewHolder?, hasData: Boolean, emptyMessage: String) {
        holder ?: return
        val container = holder.layoutEmpty
        val imageView = holder.ivEmpty
        val textView = holder.tvEmpty
        if (container != null) {
            if (hasData) {
                container.visibility = View.GONE
            } else {
                container.visibility = View.VISIBLE
                textView?.text = emptyMessage
            }
            // Returning here leaves the separate image and text views alone whenever the container
            // handles the empty state.
            return
        }
        if (imageView == null || textView == null) return
        if (hasData) {
            imageView.visibility = View.GONE
            textView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            textView.visibility = View.VISIBLE
            textView.text = emptyMessage
        }
    }

    /**
     * Fully reloads one page behind its loading overlay. Every branch passes force = true, so the
     * hasLoaded flags do not block it. The holder is found with the same index swap as
     * getRecyclerViewForPage, and the method returns without sending any request if that page has
     * not been bound.
     */
    fun reloadPageWithOverlay(context: Context, index: Int) {
        val holder = when (index) {
            0 -> playedHolder
            1 -> favoritesHolder
            2 -> {
                if (dataType == ProfileDataType.Opponent) opponentPlaylistsHolder
                else favePlaylistsHolder
            }

            3 -> {
                if (dataType == ProfileDataType.Opponent) favePlaylistsHolder
                else opponentPlaylistsHolder
            }

            else -> null
        } ?: return

        // Clears an earlier offline overlay first. The refresh callbacks show it again only when a
        // request fails with 400 or a 5xx status.
        updateNoNetworkState(holder, false)
        holder.loadingOverlay?.let {
            it.alpha = 1f
            it.visibility = View.VISIBLE
        }

        // Fades the overlay out over 200 ms, then hides it and resets alpha to 1 so the next
        // reload starts from a fully opaque overlay.
        val finish = {
            holder.loadingOverlay?.let { overlay ->
                overlay.animate().alpha(0f).setDuration(200).withEndAction {
                    overlay.visibility = View.GONE
                    overlay.alpha = 1f
                }.start()
            }
        }
        // The refresh is routed by the same slot mapping as the holder lookup above, so the
        // overlay being faded and the data being reloaded always belong to the same page.
        when (index) {
            0 -> refreshPlayed(context, force = true) { finish() }
            1 -> refreshFavorites(context, force = true) { finish() }
            2 -> {
                if (dataType == ProfileDataType.Opponent) {
                    refreshOpponentPlaylists(context, force = true) { finish() }
                } else {
                    refreshFavePlaylists(context, force = true) { finish() }
                }
            }

            3 -> {
                if (dataType == ProfileDataType.Opponent) {
                    refreshFavePlaylists(context, force = true) { finish() }
                } else {
                    refreshOpponentPlaylists(context, force = true) { finish() }
                }
            }
        }
    }

    /**
     * Inflates the loading layout only on the first call. The dialog is not cancelable, so back
     * presses and outside taps cannot close it while the batch request is pending. Background and
     * size are applied after show(), once the dialog window exists.
     */
    private fun showSendingDialog(activity: FragmentActivity) {
        if (sendingDialog == null) {
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null)
            dialogView.findViewById<android.widget.TextView>(R.id.tv_title)?.text = "批量处理中..."
            sendingDialog = MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        }
        sendingDialog?.show()

        val window = sendingDialog?.window
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Converts 150 dp to pixels. At density 3.0 this gives 450, so the dialog window is 450 by
        // 450 px over a transparent background.
        val sizeInPixels = (150 * activity.resources.displayMetrics.density).toInt()
        window?.setLayout(sizeInPixels, sizeInPixels)
    }

    private fun dismissSendingDialog() {
        sendingDialog?.dismiss()
    }

    /**
     * Every page inflates the same layout with a vertical LinearLayoutManager; the playlist slots
     * replace it with a grid in onBindViewHolder. The overlay, count, refresh and empty-state
     * views are looked up once here and may be null if the layout lacks them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.page_profile_list, parent, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rvPageList)
        recyclerView.layoutManager = LinearLayoutManager(parent.context)
        // Set once per created holder. setOnTouchListener replaces any earlier listener, so
        // rebinding the holder to another page does not stack touch handlers.
        attachDirectionAwareTouchListener(recyclerView)
        val overlay = view.findViewById<View>(R.id.page_loading_overlay)
        val noNetworkOverlay = view.findViewById<View>(R.id.page_no_network_overlay)
        val tv = view.findViewById<TextView>(R.id.tv_Count)
        val refreshLayout = view.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val ivEmpty = view.findViewById<ImageView>(R.id.iv_empty)
        val tvEmpty = view.findViewById<TextView>(R.id.tv_empty)
        val layoutEmpty = view.findViewById<View>(R.id.layout_empty)
        return PageViewHolder(
            view,
            recyclerView,
            overlay,
            noNetworkOverlay,
            tv,
            refreshLayout,
            ivEmpty,
            tvEmpty,
            layoutEmpty
        )
    }

    /**
     * Registration is tied to attaching this adapter to the pager's RecyclerView and is undone in
     * onDetachedFromRecyclerView. The application context is stored so that register and
     * unregister run on the same context object.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        presentReceiverContext = recyclerView.context.applicationContext
        // The receiver is created on the first attach only; later attaches reuse the same
        // instance.
        if (presentChangedReceiver == null) {
            presentChangedReceiver = object : BroadcastReceiver() {
                // Each broadcast redraws both song lists in full. notifyDataSetChanged is posted
                // to the main thread's queue: through the page's RecyclerView when it is bound,
                // otherwise through a main-looper Handler, where the adapter may still be null and
                // the call is skipped.
                override fun onReceive(context: Context, intent: Intent) {
                    val playedRv = playedHolder?.recyclerView
                    if (playedRv != null) {
                        playedRv.post { playedAdapter?.notifyDataSetChanged() }
                    } else {
                        Handler(Looper.getMainLooper()).post { playedAdapter?.notifyDataSetChanged() }
                    }

                    val rv = favoritesHolder?.recyclerView
                    if (rv != null) {
                        rv.post { favoriteAdapter?.notifyDataSetChanged() }
                    } else {
                        Handler(Looper.getMainLooper()).post { favoriteAdapter?.notifyDataSetChanged() }
                    }
                }
            }
        }
        // Stops a second attach without a detach in between from registering the same receiver
        // twice.
        if (!isPresentReceiverRegistered) {
            presentChangedReceiver?.let { receiver ->
                val filter = IntentFilter("com.seltanix.rongle.action.PRESENT_UPDATED")
                try {
                    // API 33 added the exported flag for runtime registration.
                    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this
                    // receiver; older versions use the two-argument overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        presentReceiverContext?.registerReceiver(
                            receiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        presentReceiverContext?.registerReceiver(receiver, filter)
                    }
                    // The flag is set only after a successful register, so a failed registration
                    // is tried again on the next attach.
                    isPresentReceiverRegistered = true
                } catch (e: Exception) {
                    // A failed registration is logged and swallowed. The adapter keeps working,
                    // but the song lists do not redraw on update broadcasts.
                    Log.w("ProfilePagerAdapter", "register presentChangedReceiver failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Unregisters only if registration succeeded. The flag is reset in finally even when
     * unregistering throws, and the context reference is dropped. The receiver object itself is
     * kept for the next attach.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        val ctx = presentReceiverContext
        val receiver = presentChangedReceiver
        if (isPresentReceiverRegistered && ctx != null && receiver != null) {
            try {
                ctx.unregisterReceiver(receiver)
            } catch (_: Exception) {
            } finally {
                isPresentReceiverRegistered = false
            }
        }
        presentReceiverContext = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Runs for each page every time it is bound. It resets the scroll listeners and reports the
     * page's title-threshold state. It then maps the position to a content slot and wires that
     * slot's adapter, header buttons and pull-to-refresh.
     */
    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val context = holder.recyclerView.context

        // Holders are recycled between pages. Old listeners are removed first so that a listener
        // capturing a previous position does not report for the wrong page.
        holder.recyclerView.clearOnScrollListeners()
        holder.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val currentOverThreshold: Boolean = isOverTitleThreshold(recyclerView)
                // A callback fires only when the state changes for that page. A null entry means
                // the page has never reported, so its first check always notifies.
                val lastOverThreshold: Boolean? = pageOverThreshold[position]
                if (lastOverThreshold == null || lastOverThreshold != currentOverThreshold) {
                    pageOverThreshold[position] = currentOverThreshold
                    onScrollThresholdChanged?.invoke(position, currentOverThreshold)
                }
            }
        })
        // The state is also reported right away on bind, because a rebound list may already sit
        // past the threshold without any scroll event following.
        val currentOverThreshold: Boolean = isOverTitleThreshold(holder.recyclerView)
        val lastOverThreshold: Boolean? = pageOverThreshold[position]
        if (lastOverThreshold == null || lastOverThreshold != currentOverThreshold) {
            pageOverThreshold[position] = currentOverThreshold
            onScrollThresholdChanged?.invoke(position, currentOverThreshold)
        }

        // Opponent mode swaps slots 2 and 3 so the opponent's own playlists appear before the
        // favorite playlists. For example, Opponent position 2 maps to slot 3 and position 3 to
        // slot 2; LocalMachine positions pass through unchanged.
        val mapped = if (dataType == ProfileDataType.Opponent && position == 2) 3
        else if (dataType == ProfileDataType.Opponent && position == 3) 2
        else position

        when (mapped) {
            0 -> { // Played
                playedHolder = holder
                // The adapter may already exist if refreshPlayed finished before this page was
                // bound; reusing it keeps the data. The remove icon is off in Opponent mode.
                if (playedAdapter == null) {
                    playedAdapter = UnifyAdapter(
                        mutableListOf(),
                        showPlayedRemoveIcon = dataType != ProfileDataType.Opponent
                    )
                }
                holder.recyclerView.adapter = playedAdapter
                // Shows the adapter's current size as a bare number. refreshPlayed later replaces
                // it with the formatted play-all text.
                holder.tvCount?.text = (playedAdapter?.itemCount ?: 0).toString()
                val ivType = holder.itemView.findViewById<ImageView>(R.id.iv_type)
                ivType.setImageResource(R.drawable.sort)
                // The sort button opens the mode picker. Choosing a mode saves it and runs a
                // forced refreshPlayed.
                ivType.setOnClickListener { showPlayedSortType(holder.recyclerView.context) }
                val ivOperate = holder.itemView.findViewById<ImageView>(R.id.iv_operate)
                // Batch editing is offered only in LocalMachine mode. In Opponent mode the button
                // is hidden and its listener cleared, so a recycled holder does not keep a click
                // action from an earlier binding.
                if (dataType == ProfileDataType.LocalMachine) {
                    ivOperate.visibility = View.VISIBLE
                    ivOperate.setOnClickListener { showBatchEditor(holder.recyclerView.context) }
                } else {
                    ivOperate.visibility = View.GONE
                    ivOperate.setOnClickListener(null)
                }
                // deployRefresh receives the slot number, not the position, so pull-to-refresh
                // reloads the slot's own data source even when positions are swapped.
                deployRefresh(holder, 0)
            }
            1 -> { // Favorites
                favoritesHolder = holder
                // Created empty if fetchFavoriteSongs has not already built it with data; an
                // existing adapter is reused, which keeps its list.
                if (favoriteAdapter == null) {
                    favoriteAdapter = UnifyAdapter(mutableListOf())
                }
                holder.recyclerView.adapter = favoriteAdapter
                holder.tvCount?.text = (favoriteAdapter?.itemCount ?: 0).toString()
                // Liked songs have no sort option, so the type icon is hidden.
                holder.itemView.findViewById<ImageView>(R.id.iv_type).visibility = View.GONE
                val ivOperate = holder.itemView.findViewById<ImageView>(R.id.iv_operate)
                if (dataType == ProfileDataType.LocalMachine) {
                    ivOperate.visibility = View.VISIBLE
                    ivOperate.setOnClickListener {
                        showFavoriteBatchEditor(holder.recyclerView.context)
                    }
                } else {
                    ivOperate.visibility = View.GONE
                    ivOperate.setOnClickListener(null)
                }
                deployRefresh(holder, 1)
            }
            2 -> { // Favorite Playlists
                favePlaylistsHolder = holder
                if (favePlaylistsAdapter == null) {
                    // Created once with an empty list. The header row is hidden only when the
                    // adapter is created, so this happens on the first bind of this slot.
                    favePlaylistsAdapter = PlaylistAdapter(mutableListOf(), object : PlaylistAdapter.OnItemClickListener {
                        override fun onItemClick(item: PlaylistItem) {
                            onFavePlaylistClick?.invoke(item)
                        }
                    })
                    holder.itemView.findViewById<RelativeLayout>(R.id.rl_content).visibility = View.GONE
                }
                // Replaces the linear manager set in onCreateViewHolder with a grid. The type
                // check skips holders that already have a grid, so rebinding keeps the existing
                // manager and its scroll state.
                if (holder.recyclerView.layoutManager !is GridLayoutManager) {
                    holder.recyclerView.layoutManager = createGridLayoutManager(context)
                }
                val rv = holder.recyclerView
                // 15 dp of horizontal padding, for example 30 px on each side at density 2.0; top
                // and bottom padding are set to 0.
                val padding = (15 * rv.context.resources.displayMetrics.density).toInt()
                rv.setPadding(padding, 0, padding, 0)
                holder.recyclerView.adapter = favePlaylistsAdapter
                deployRefresh(holder, 2)
            }
            3 -> { // Opponent's Own Playlists
                opponentPlaylistsHolder = holder
                if (opponentPlaylistsAdapter == null) {
                    // Clicks go to onOpponentPlaylistClick when it is given, and otherwise fall
                    // back to the favorite-playlist callback.
                    opponentPlaylistsAdapter = PlaylistAdapter(mutableListOf(), object : PlaylistAdapter.OnItemClickListener {
                        override fun onItemClick(item: PlaylistItem) {
                            (onOpponentPlaylistClick ?: onFavePlaylistClick)?.invoke(item)
                        }
                    })
                    holder.itemView.findViewById<RelativeLayout>(R.id.rl_content).visibility = View.GONE
                }
                if (holder.recyclerView.layoutManager !is GridLayoutManager) {
                    holder.recyclerView.layoutManager = createGridLayoutManager(context)
                }
                val rv = holder.recyclerView
                val padding = (15 * rv.context.resources.displayMetrics.density).toInt()
                rv.setPadding(padding, 0, padding, 0)
                holder.recyclerView.adapter = opponentPlaylistsAdapter
                deployRefresh(holder, 3)
            }
            // Reached only when position is 4. The header row and loading overlay are hidden and
            // no adapter is attached.
            4 -> { // Hidden
                holder.itemView.findViewById<RelativeLayout>(R.id.rl_content).visibility = View.GONE
                holder.itemView.findViewById<FrameLayout>(R.id.page_loading_overlay).visibility = View.GONE
            }
            else -> {
                // Positions above 4 get no adapter, so those pages show an empty list.
                holder.recyclerView.adapter = null
            }
        }
    }

    /**
     * Opens the batch editor for liked songs with the adapter's current items. Nothing happens
     * when the list is empty or the context is not a FragmentActivity. onEditorOpen runs just
     * before the panel is shown, and onEditorClosed runs when the panel is dismissed.
     */
    private fun showFavoriteBatchEditor(context: Context) {
        val items = favoriteAdapter?.getItems().orEmpty()
        if (items.isEmpty()) return
        val activity = context as? FragmentActivity ?: return

        onEditorOpen?.invoke()
        BatchEditorPanel.show(
            sourceType = BatchEditorPanel.SourceType.FAVORITE_SONGS,
            activity = activity,
            songItems = items,
            onPanelDismiss = { onEditorClosed?.invoke() },
            onFavoriteOrderChanged = { orderJson, orderedItems ->
                favoriteAdapter?.setData(orderedItems)
                if (dataType == ProfileDataType.LocalMachine) {
                    // The new order is saved remotely only in LocalMachine mode and only when both
                    // stored values exist and EnigmaMage.decrypt returns non-empty results for
                    // both. A decrypt exception counts as an empty result, and in that case the
                    // reorder stays local to the adapter.
                    val sharedPref = activity.getSharedPreferences("sponsor_config", android.content.Context.MODE_PRIVATE)
                    val userId = sharedPref.getString("id", null)
                    val token = sharedPref.getString("token", null)
                    if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
                        val rawUserId = userId
                        val rawToken = token
                        val raw = try { EnigmaMage.decrypt(rawUserId) } catch (_:Exception){""}
                        val cleanRaw = try { EnigmaMage.decrypt(rawToken) } catch (_:Exception){""}
                        if (raw.isNotEmpty() && cleanRaw.isNotEmpty()) {
                            val uid = raw
                            val ct = cleanRaw
                            val vt = "sponsor$uid"
                            // 保存新的喜欢歌曲顺序
                            activity.lifecycleScope.launch {
                                // The save runs on Dispatchers.IO inside the activity's
                                // lifecycleScope, so it is tied to that activity's lifecycle. Its
                                // result is not used here.
                                withContext(Dispatchers.IO) {
                                    sortFavoriteWithLog(uid, ct, vt, orderJson)
                                }
                            }
                        }
                    }
                }
            },
            onFavoriteListChanged = { updatedItems ->
                favoriteAdapter?.setData(updatedItems)
                // 更新喜欢Tab数量文字为“播放全部xx首”
                favoritesHolder?.tvCount?.text = "播放全部${updatedItems.size}首"
                updateEmptyState(favoritesHolder, updatedItems.isNotEmpty(), "暂无喜欢")
            }
        )
    }

    /**
     * Batch editor for the played list. Confirmed removals come back through onConfirmRemoveSongs
     * as a request payload plus the set of keys. startBatchRemovePlayed matches those keys in
     * route:songId form.
     */
    private fun showBatchEditor(context: Context) {
        val items = playedAdapter?.getItems().orEmpty()
        if (items.isEmpty()) return

        val activity = context as? FragmentActivity ?: return
        onEditorOpen?.invoke()
        BatchEditorPanel.show(
            sourceType = BatchEditorPanel.SourceType.PLAYED_SONGS,
            activity = activity,
            songItems = items,
            onConfirmRemoveSongs = { act: FragmentActivity, batchData: String, removeKeys: Set<String> ->
                startBatchRemovePlayed(act, context, batchData, removeKeys)
            },
            onPanelDismiss = { onEditorClosed?.invoke() }
        )
    }

    /**
     * Shows the blocking dialog and sends batchData through ProfileListApi.batchRemovePlayed. On
     * success it filters the removed songs out of playedAdapter locally instead of fetching the
     * list again.
     */
    private fun startBatchRemovePlayed(
        activity: FragmentActivity,
        context: Context,
        batchData: String,
        removeKeys: Set<String>
    ) {
        showSendingDialog(activity)
        // The dialog is already showing when this check runs, so it must be dismissed again on
        // this early return.
        if (dataType != ProfileDataType.LocalMachine) {
            Log.w("BatchEditor", "Current profile is not LocalMachine, skip batch remove played")
            dismissSendingDialog()
            return
        }
        ProfileListApi.batchRemovePlayed(context, batchData) { result ->
            if (result.success && result.message == "批量移除成功") {
                TipsOverlayManager.dismiss()
                // The toast goes through runOnUiThread, while the adapter and text updates below
                // run directly in the callback.
                activity.runOnUiThread {
                    Toast.makeText(context, "已删除${removeKeys.size}首", Toast.LENGTH_SHORT).show()
                }
                val removeSet = removeKeys
                playedAdapter?.let { adapter ->
                    val newItems = adapter.getItems()
                        .filterNot { unified ->
                            val rawItem = unified.raw as? ItemModels.PlayedItem
                            // Keys are built as route:songId; for example, route net with songId
                            // 42 gives net:42. Items whose raw object is not a PlayedItem never
                            // match and are kept.
                            rawItem?.let { removeSet.contains("${it.route}:${it.songId}") } ?: false
                        }
                    adapter.setData(newItems)
                    // 更新播放记录数量文字
                    playedHolder?.tvCount?.text = "播放全部${newItems.size}首"
                    updateEmptyState(playedHolder, newItems.isNotEmpty(), "暂无播放记录")
                }
            } else {
                Log.w(
                    "BatchEditor",
                    "batch remove played failed, status=${result.status}, message=${result.message}"
                )
            }
            // The dialog is dismissed on both the success and the failure path.
            dismissSendingDialog()
        }
    }

    /**
     * Span count is the screen width in dp divided by a 108 dp cell, then clamped to 3..5. For
     * example, 1080 px at density 2.75 is about 392.7 dp; 392.7 / 108 is about 3.6, which
     * truncates to 3. A 600 dp screen gives 5, and wider screens are capped at 5.
     */
    private fun createGridLayoutManager(context: Context): GridLayoutManager {
        val itemWidth = 108F
        var spanCount = (context.resources.displayMetrics.widthPixels /
                (context.resources.displayMetrics.density * itemWidth)).toInt().coerceAtLeast(1)
        // This clamp overrides the earlier coerceAtLeast(1), so narrow screens still get 3
        // columns.
        spanCount = spanCount.coerceIn(3, 5)
        return GridLayoutManager(context, spanCount)
    }

    /**
     * The page count equals the number of titles. Positions 4 and higher fall into the hidden and
     * no-adapter branches of onBindViewHolder.
     */
    override fun getItemCount(): Int {
        return titles.size
    }

    /**
     * Lets vertical drags scroll the page list while horizontal drags go to the parent pager. On a
     * down event the parent is told not to intercept. On each move the axis that has moved further
     * from the down point decides; for example, dx 40 and dy 10 hands the gesture back to the
     * parent. Returning false leaves every event to the RecyclerView's own handling.
     */
    private fun attachDirectionAwareTouchListener(recyclerView: RecyclerView) {
        // The down position is kept in local variables captured by this listener, so each
        // RecyclerView tracks its own gestures.
        var downX = 0f
        var downY = 0f
        recyclerView.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    if (abs(dy) > abs(dx)) {
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                    } else {
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }

                // Interception is released on up and cancel, so the next gesture starts with the
                // parent's default behavior.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
    }

    /**
     * Configures pull-to-refresh on every bind: load-more is off, overscroll drag and bounce are
     * on, the header does not move the content, and nested scrolling is enabled. Returns without
     * doing anything if the layout has no refresh view.
     */
    private fun deployRefresh(holder: PageViewHolder, type: Int) {
        val refreshLayout = holder.refreshLayout ?: return

        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableOverScrollDrag(true)
        refreshLayout.setEnableOverScrollBounce(true)
        refreshLayout.setDisableContentWhenRefresh(false)
        refreshLayout.setEnableHeaderTranslationContent(false)
        refreshLayout.setEnablePureScrollMode(false)
        refreshLayout.setEnableNestedScroll(true)

        // Both header colors use the same translucent resource, and only a MaterialHeader is
        // tinted.
        val header = refreshLayout.refreshHeader as? MaterialHeader
        header?.setColorSchemeColors(
            ContextCompat.getColor(refreshLayout.context, R.color.translucent_0),
            ContextCompat.getColor(refreshLayout.context, R.color.translucent_0)
        )

        // Setting the listener replaces the one from any previous binding, so a recycled holder
        // refreshes only the slot it is now bound to.
        refreshLayout.setOnRefreshListener { layout ->
            val ctx = holder.recyclerView.context
            // Posted to the main looper so the UI calls run on the main thread whichever thread
            // finishes the refresh. It ends the refresh animation and, unless the app's vibration
            // setting is off, plays a keyboard-tap haptic with the flag that ignores the global
            // haptic setting.
            val finish: () -> Unit = {
                Handler(Looper.getMainLooper()).post {
                    layout.finishRefresh()
                    if (!AppSettingsManager.isVibrationDisabled(refreshLayout.context)) {
                        holder.itemView.performHapticFeedback(
                            HapticFeedbackConstants.KEYBOARD_TAP,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                        )
                    }
                }
            }
            when (type) {
                0 -> refreshPlayed(ctx, force = true) { finish() }
                1 -> refreshFavorites(ctx, force = true) { finish() }
                2 -> refreshFavePlaylists(ctx, force = true) { finish() }
                // Unknown slot types end the refresh at once with zero delay.
                3 -> refreshOpponentPlaylists(ctx, force = true) { finish() }
                else -> layout.finishRefresh(0)
            }
        }
    }

    /**
     * Loads the played list only until a load has succeeded or returned 403; after that, calls do
     * nothing.
     */
    fun ensurePlayedLoaded(context: Context) {
        if (!hasLoadedPlayed) {
            refreshPlayed(context)
        }
    }

    /**
     * Fetches the played list with the stored sort mode and fills playedAdapter. A 403 counts as a
     * finished load that shows the server's message. Other non-200 codes leave hasLoadedPlayed
     * false, so a later ensure call tries again. onComplete runs on every response path but not
     * when the force check returns early.
     */
    fun refreshPlayed(context: Context, force: Boolean = false, onComplete: (() -> Unit)? = null) {
        if (hasLoadedPlayed && !force) return
        val mode = AppSettingsManager.getPlayedListMode(context)
        ProfileListApi.fetchPlayedList(context, dataType, opponentUserId, mode) { result ->
            updateNoNetworkState(playedHolder, false)
            // For 403 the overlay and header row are hidden and hasLoadedPlayed is set, so
            // ensurePlayedLoaded will not retry.
            if (result.status == 403) {
                playedHolder?.loadingOverlay?.visibility = View.GONE
                playedHolder?.itemView?.findViewById<RelativeLayout>(R.id.rl_content)?.visibility =
                    View.GONE
                updateEmptyState(playedHolder, false, result.message ?: "暂无播放记录")
                hasLoadedPlayed = true
                needRefreshPlayed = false
                onComplete?.invoke()
                return@fetchPlayedList
            }
            if (result.status != 200) {
                // Only 400 and 5xx statuses show the offline overlay; others, such as 404, are
                // only logged.
                if (result.status == 400 || result.status >= 500) {
                    updateNoNetworkState(playedHolder, true)
                }
                Log.w(
                    "LibraryPagerAdapter",
                    "fetch played list status != 200, status=${result.status}, message=${result.message}"
                )
                onComplete?.invoke()
                return@fetchPlayedList
            }
            // Covers are looked up in result.coverMap by route:songId, and an empty string is used
            // when no entry exists.
            val list = result.list.map { item ->
                val key = "${item.route}:${item.songId}"
                val cover = result.coverMap[key].orEmpty()
                UnifiedSongItem(
                    item.route,
                    cover,
                    item.songName,
                    item.songArtist,
                    SourceType.PLAYED,
                    item
                )
            }
            // If the page has not been bound yet, the adapter is created here already filled with
            // data, and onBindViewHolder later reuses it.
            if (playedAdapter == null) {
                playedAdapter = UnifyAdapter(
                    list.toMutableList(),
                    showPlayedRemoveIcon = dataType != ProfileDataType.Opponent
                )
            } else playedAdapter?.setData(list)
            // 更新播放记录数量文字
            playedHolder?.tvCount?.text = "播放全部${list.size}首"
            updateEmptyState(playedHolder, list.isNotEmpty(), "暂无播放记录")
            hasLoadedPlayed = true
            needRefreshPlayed = false
            onComplete?.invoke()
        }
    }

    /**
     * Applies only in Opponent mode and otherwise returns without calling onComplete. An empty
     * opponentUserId skips the request but still calls onComplete. On a non-200 status the page
     * shows the empty state with the server message, 400 and 5xx also show the offline overlay,
     * and the loaded flag stays false.
     */
    fun refreshOpponentPlaylists(context: Context, force: Boolean = false, onComplete: (() -> Unit)? = null) {
        if (dataType != ProfileDataType.Opponent) return
        if (hasLoadedOpponentPlaylists && !force) return
        val cleanId = opponentUserId.orEmpty()
        if (cleanId.isEmpty()) {
            Log.w("ProfilePagerAdapter", "refreshOpponentPlaylists: opponentUserId empty, skip request")
            onComplete?.invoke()
            return
        }
        ProfileListApi.fetchPlaylistsForUser(context, cleanId) { result ->
            updateNoNetworkState(opponentPlaylistsHolder, false)
            if (result.status != 200) {
                if (result.status == 400 || result.status >= 500) {
                    updateNoNetworkState(opponentPlaylistsHolder, true)
                }
                updateEmptyState(opponentPlaylistsHolder, false, result.message ?: "暂无歌单")
                onComplete?.invoke()
                return@fetchPlaylistsForUser
            }
            val list = result.list
            val pvh = opponentPlaylistsHolder
            if (opponentPlaylistsAdapter == null) {
                opponentPlaylistsAdapter = PlaylistAdapter(list.toMutableList(),
                    object : PlaylistAdapter.OnItemClickListener {
                        override fun onItemClick(item: PlaylistItem) {
                            (onOpponentPlaylistClick ?: onFavePlaylistClick)?.invoke(item)
                        }
                    })
            } else opponentPlaylistsAdapter?.setData(list)
            pvh?.recyclerView?.adapter = opponentPlaylistsAdapter
            updateEmptyState(pvh, list.isNotEmpty(), "暂无歌单")
            hasLoadedOpponentPlaylists = true
            onComplete?.invoke()
        }
    }

    fun ensureFavoritesLoaded(context: Context) {
        if (!hasLoadedFavorites) {
            refreshFavorites(context)
        }
    }

    /**
     * Uses the same once-only rule as refreshPlayed, with force bypassing it. The request and its
     * result handling are in fetchFavoriteSongs.
     */
    fun refreshFavorites(context: Context, force: Boolean = false, onComplete: (() -> Unit)? = null) {
        if (hasLoadedFavorites && !force) return
        fetchFavoriteSongs(context, onComplete)
    }

    /**
     * Status handling mirrors refreshPlayed. A 403 marks the page loaded and shows the server
     * message. A 200 fills favoriteAdapter and the count text. Any other status is logged and
     * leaves hasLoadedFavorites false, so a later ensure call tries again.
     */
    private fun fetchFavoriteSongs(context: Context, onComplete: (() -> Unit)? = null) {
        LikeSongHelper.fetchFavoriteSongs(context, dataType, opponentUserId) { result ->
            updateNoNetworkState(favoritesHolder, false)
            when (result.status) {
                403 -> {
                    favoritesHolder?.loadingOverlay?.visibility = View.GONE
                    favoritesHolder?.itemView?.findViewById<RelativeLayout>(R.id.rl_content)?.visibility =
                        View.GONE
                    updateEmptyState(favoritesHolder, false, result.message ?: "暂无喜欢歌曲")
                    hasLoadedFavorites = true
                    needRefreshFavorites = false
                    onComplete?.invoke()
                    return@fetchFavoriteSongs
                }
                200 -> {
                    // Liked songs carry their own image in raw.img, so unlike the played list no
                    // cover map is needed.
                    val list = result.list.map { raw ->
                        UnifiedSongItem(
                            raw.route,
                            raw.img,
                            raw.name,
                            raw.artist,
                            SourceType.FAVORITE,
                            raw
                        )
                    }
                    if (favoriteAdapter == null) {
                        favoriteAdapter = UnifyAdapter(list.toMutableList())
                    } else {
                        favoriteAdapter?.setData(list)
                    }
                    // 更新喜欢Tab数量文字为“播放全部xx首”
                    favoritesHolder?.tvCount?.text = "播放全部${list.size}首"
                    updateEmptyState(favoritesHolder, list.isNotEmpty(), "暂无喜欢歌曲")
                    hasLoadedFavorites = true
                    needRefreshFavorites = false
                    onComplete?.invoke()
                }
                else -> {
                    if (result.status == 400 || result.status >= 500) {
                        updateNoNetworkState(favoritesHolder, true)
                    }
                    Log.w(
                        "LibraryPagerAdapter",
                        "fetch favorite songs status != 200, status=${result.status}, message=${result.message}"
                    )
                    onComplete?.invoke()
                }
            }
        }
    }

    fun ensureFavePlaylistsLoaded(context: Context) {
        if (!hasLoadedFavePlaylists) {
            refreshFavePlaylists(context)
        }
    }

    /**
     * Also checks dataType, because in LocalMachine mode the opponent playlist slot has no data
     * source to load.
     */
    fun ensureOpponentPlaylistsLoaded(context: Context) {
        if (!hasLoadedOpponentPlaylists && dataType == ProfileDataType.Opponent) {
            refreshOpponentPlaylists(context)
        }
    }

    /**
     * Shows the played page's overlay for a first load or for a pending needRefreshPlayed, and
     * returns if the page is not bound. A first load waits 300 ms and rechecks hasLoadedPlayed, so
     * a load that finished in the meantime is not repeated. When the page is loaded and no refresh
     * is flagged, nothing happens.
     */
    fun loadPlayedWithOverlay(context: Context) {
        val overlay = playedHolder?.loadingOverlay ?: return
        if (!hasLoadedPlayed) {
            overlay.visibility = View.VISIBLE
            playedHolder?.itemView?.postDelayed({
                if (!hasLoadedPlayed) refreshPlayed(context) {
                    overlay.animate().alpha(0f).setDuration(200)
                        .withEndAction { overlay.visibility = View.GONE }.start()
                }
            }, 300)
        } else if (needRefreshPlayed) {
            // Alpha is reset because the fade at the end of an earlier load leaves the overlay at
            // 0.
            overlay.alpha = 1f
            overlay.visibility = View.VISIBLE
            refreshPlayed(context, force = true) {
                overlay.animate().alpha(0f).setDuration(200)
                    .withEndAction { overlay.visibility = View.GONE }.start()
            }
        }
    }

    /**
     * The opponent playlists have no refresh flag, so only the first load is handled here, with
     * the same 300 ms delay and recheck.
     */
    fun loadOpponentPlaylistsWithOverlay(context: Context) {
        if (dataType != ProfileDataType.Opponent) return
        val overlay = opponentPlaylistsHolder?.loadingOverlay ?: return
        if (!hasLoadedOpponentPlaylists) {
            overlay.visibility = View.VISIBLE
            opponentPlaylistsHolder?.itemView?.postDelayed({
                if (!hasLoadedOpponentPlaylists) refreshOpponentPlaylists(context) {
                    overlay.animate().alpha(0f).setDuration(200)
                        .withEndAction { overlay.visibility = View.GONE }.start()
                }
            }, 300)
        }
    }

    /**
     * Same first-load and flagged-refresh pattern as loadPlayedWithOverlay, driven by
     * hasLoadedFavorites and needRefreshFavorites.
     */
    fun loadFavoritesWithOverlay(context: Context) {
        val overlay = favoritesHolder?.loadingOverlay ?: return
        if (!hasLoadedFavorites) {
            overlay.visibility = View.VISIBLE
            favoritesHolder?.itemView?.postDelayed({
                if (!hasLoadedFavorites) refreshFavorites(context) {
                    overlay.animate().alpha(0f).setDuration(200)
                        .withEndAction { overlay.visibility = View.GONE }.start()
                }
            }, 300)
        } else if (needRefreshFavorites) {
            overlay.alpha = 1f
            overlay.visibility = View.VISIBLE
            refreshFavorites(context, force = true) {
                overlay.animate().alpha(0f).setDuration(200)
                    .withEndAction { overlay.visibility = View.GONE }.start()
            }
        }
    }

    /**
     * Same pattern for the favorite playlists, driven by hasLoadedFavePlaylists and
     * needRefreshFavePlaylists.
     */
    fun loadFavePlaylistsWithOverlay(context: Context) {
        val overlay = favePlaylistsHolder?.loadingOverlay ?: return
        if (!hasLoadedFavePlaylists) {
            overlay.visibility = View.VISIBLE
            favePlaylistsHolder?.itemView?.postDelayed({
                if (!hasLoadedFavePlaylists) refreshFavePlaylists(context) {
                    overlay.animate().alpha(0f).setDuration(200)
                        .withEndAction { overlay.visibility = View.GONE }.start()
                }
            }, 300)
        } else if (needRefreshFavePlaylists) {
            overlay.alpha = 1f
            overlay.visibility = View.VISIBLE
            refreshFavePlaylists(context, force = true) {
                overlay.animate().alpha(0f).setDuration(200)
                    .withEndAction { overlay.visibility = View.GONE }.start()
            }
        }
    }

    /**
     * Runs the Detection connectivity check on a new background thread, then continues on the main
     * thread. LocalMachine mode requests with the stored id and token after EnigmaMage.decrypt;
     * Opponent mode uses opponentUserId with no token. Each early exit calls onComplete, and on
     * the request path onComplete is handed to FavePlaylistsCallback together with this adapter.
     */
    fun refreshFavePlaylists(context: Context, force: Boolean = false, onComplete: (() -> Unit)? = null) {
        if (hasLoadedFavePlaylists && !force) return
        Thread {
            // An exception from the check counts as no connection, so the offline overlay is
            // shown.
            val hasInternet = try {
                Detection().implement(context)
            } catch (e: Exception) {
                Log.w("LibraryPagerAdapter", "Detection exception in refreshFavePlaylists: ${e.message}")
                false
            }
            Handler(Looper.getMainLooper()).post {
                if (hasInternet) {
                    updateNoNetworkState(favePlaylistsHolder, false)
                    val credPair = if (dataType == ProfileDataType.LocalMachine) {
                        val sharedPref = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                        val userId = sharedPref.getString("id", null)
                        val token = sharedPref.getString("token", null)
                        if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
                            Log.w("LibraryPagerAdapter", "No login info found, skip refreshFavePlaylists")
                            onComplete?.invoke()
                            return@post
                        }
                        val cleanUserId = EnigmaMage.decrypt(userId)
                        val cleanToken = EnigmaMage.decrypt(token)
                        // An empty decrypt result is treated like missing login data, and the
                        // request is skipped.
                        if (cleanUserId.isEmpty() || cleanToken.isEmpty()) {
                            Log.w("LibraryPagerAdapter", "Decrypt login info failed, skip refreshFavePlaylists")
                            onComplete?.invoke()
                            return@post
                        }
                        cleanUserId to cleanToken
                    } else {
                        val cleanId = opponentUserId.orEmpty()
                        if (cleanId.isEmpty()) {
                            Log.w("LibraryPagerAdapter", "Opponent userId empty, skip refreshFavePlaylists")
                            onComplete?.invoke()
                            return@post
                        }
                        cleanId to null
                    }
                    val targetUserId = credPair.first
                    val targetToken = credPair.second
                    // viewerId is the signed-in user's decrypted id and is resolved in both modes.
                    // A missing value or any failure gives null, and the request still goes ahead.
                    val viewerId = try {
                        val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                        val enc = sp.getString("id", null)
                        val dec = if (!enc.isNullOrEmpty()) EnigmaMage.decrypt(enc) else null
                        if (!dec.isNullOrEmpty()) dec else null
                    } catch (e: Exception) {
                        Log.w("LibraryPagerAdapter", "Resolve viewer_user_id failed: ${e.message}")
                        null
                    }
                    // Logs the ids and only whether a token is present, never the token value.
                    Log.d(
                        "ProfileAPI",
                        "refreshFavePlaylists request: dataType=$dataType userId=$targetUserId hasToken=${targetToken != null} " +
                                "opponentUserId=$opponentUserId viewerUserId=$viewerId"
                    )
                    MyFavesManager.getFavoritesForUser(
                        context,
                        targetUserId,
                        targetToken,
                        viewerId,
                        FavePlaylistsCallback(this, onComplete)
                    )
                } else {
                    updateNoNetworkState(favePlaylistsHolder, true)
                    Log.w("LibraryPagerAdapter", "Detection implement failed, skip refreshFavePlaylists")
                    onComplete?.invoke()
                }
            }
        }.start()
    }

    /**
     * A member extension that can be used only inside this adapter. For example, 20f at density
     * 3.0 gives 60f px.
     */
    fun Float.dpToPx(context: Context): Float {
        return this * context.resources.displayMetrics.density
    }

    /**
     * Shows a bottom tips dialog with four sort modes for the played list. The check marks reflect
     * the mode stored in AppSettingsManager. Tapping a row stores the new mode, forces
     * refreshPlayed with no completion callback and dismisses the dialog.
     */
    private fun showPlayedSortType(context: Context) {
        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                fun updateChecks(
                    iv1: ImageView,
                    iv2: ImageView,
                    iv3: ImageView,
                    iv4: ImageView,
                    mode: Int
                ) {
                    // Exactly one icon is shown as selected for modes 0 to 3; any other stored
                    // value leaves all four unselected.
                    iv1.setImageResource(if (mode == 0) R.drawable.selected_24 else R.drawable.unselected_24)
                    iv2.setImageResource(if (mode == 1) R.drawable.selected_24 else R.drawable.unselected_24)
                    iv3.setImageResource(if (mode == 2) R.drawable.selected_24 else R.drawable.unselected_24)
                    iv4.setImageResource(if (mode == 3) R.drawable.selected_24 else R.drawable.unselected_24)
                }

                // The shared dialog frame holds a ViewStub that is filled with the sort layout.
                // The row and check views are then looked up in the inflated view.
                val viewStub = rootView.findViewById<ViewStub>(R.id.vs)
                viewStub.setLayoutResource(R.layout.sort_type_dialog)
                val inflatedView = viewStub.inflate()

                // The top corners are rounded by 20 dp and the bottom corners are square so the
                // card meets the bottom edge flush. A missing card is skipped.
                val cardMain = rootView.findViewById<MaterialCardView>(R.id.card_main)
                val topLeftRadius = 20F.dpToPx(rootView.context)
                val topRightRadius = 20F.dpToPx(rootView.context)
                val bottomRightRadius = 0F.dpToPx(rootView.context)
                val bottomLeftRadius = 0F.dpToPx(rootView.context)
                cardMain?.let {
                    val shapeAppearanceModel = it.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    it.shapeAppearanceModel = shapeAppearanceModel
                }

                val content1 = inflatedView.findViewById<RelativeLayout>(R.id.content1)
                val content2 = inflatedView.findViewById<RelativeLayout>(R.id.content2)
                val content3 = inflatedView.findViewById<RelativeLayout>(R.id.content3)
                val content4 = inflatedView.findViewById<RelativeLayout>(R.id.content4)
                val iv1 = inflatedView.findViewById<ImageView>(R.id.iv_check1)
                val iv2 = inflatedView.findViewById<ImageView>(R.id.iv_check2)
                val iv3 = inflatedView.findViewById<ImageView>(R.id.iv_check3)
                val iv4 = inflatedView.findViewById<ImageView>(R.id.iv_check4)

                val currentMode = AppSettingsManager.getPlayedListMode(context)
                updateChecks(iv1, iv2, iv3, iv4, currentMode)

                // The rows map to modes 0 to 3 in order, matching the check-mark order in
                // updateChecks.
                content1.setOnClickListener {
                    AppSettingsManager.setPlayedListMode(context, 0)
                    refreshPlayed(context, true)
                    TipsOverlayManager.dismiss()
                }
                content2.setOnClickListener {
                    AppSettingsManager.setPlayedListMode(context, 1)
                    refreshPlayed(context, true)
                    TipsOverlayManager.dismiss()
                }
                content3.setOnClickListener {
                    AppSettingsManager.setPlayedListMode(context, 2)
                    refreshPlayed(context, true)
                    TipsOverlayManager.dismiss()
                }
                content4.setOnClickListener {
                    AppSettingsManager.setPlayedListMode(context, 3)
                    refreshPlayed(context, true)
                    TipsOverlayManager.dismiss()
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * 页面 ViewHolder
     */
    class PageViewHolder(
        root: View,
        val recyclerView: RecyclerView,
        val loadingOverlay: View?,
        val noNetworkOverlay: View?,
        val tvCount: TextView?,
        val refreshLayout: SmartRefreshLayout?,
        val ivEmpty: ImageView?,
        val tvEmpty: TextView?,
        val layoutEmpty: View?
    ) : RecyclerView.ViewHolder(root)
}
