/*
 * Shows five ranking lists as pages of a pager, each page filled from the same `userhub/rank_data`
 * endpoint with a different numeric `op`. `onBindViewHolder` gives each page its own long-lived
 * `RankListAdapter` and records that page's list, overlay and footer in fields. The
 * `load*WithOverlay`, `refresh*` and scroll-triggered load-more paths all meet in `loadRank`.
 * `loadRank` POSTs `op` and `limit`, parses the JSON into `RankItem`s and submits them on the UI
 * thread. Per-ranking `pending`/`isLoading`/`hasLoaded` flags and the per-op limit map shared by
 * these paths keep a first load from running twice and let a load requested before its page is
 * bound start once it is bound.
 */
package com.seltanix.rongle.fragment.profile.viewmodel.viewpage

import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.seltanix.rongle.R
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.widget.TagTabLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import kotlin.math.min

/**
 * Only `tabs.size` is read, as the page count; the page position, not the tab data, picks the
 * ranking: 0 uses op 3, 1 uses op 0, 2 uses op 1, 3 uses op 2 and 4 uses op 4.
 */
class RankingPagerAdapter(
    private val tabs: List<TagTabLayout.TabItem>
) : RecyclerView.Adapter<RankingPagerAdapter.RankViewHolder>() {

    /**
     * Called on the UI thread with the outcome of op 3 (page 0) loads only, including refreshes
     * and load-more. `isNetworkError` is true only when the `Detection` check fails; HTTP, body
     * and JSON failures pass false.
     */
    var sponsorLoadListener: ((success: Boolean, isNetworkError: Boolean) -> Unit)? = null

    /**
     * The list views and adapters in these fields are null until their page is first bound, and
     * each `tryLoad*` and `refresh*` method returns early while they are null.
     */
    private var sponsorRecyclerView: RecyclerView? = null
    private var levelRecyclerView: RecyclerView? = null
    private var levelAdapter: RankListAdapter? = null
    private var listenDurationRecyclerView: RecyclerView? = null
    private var listenDurationAdapter: RankListAdapter? = null
    private var listenCountRecyclerView: RecyclerView? = null
    private var listenCountAdapter: RankListAdapter? = null

    private var sponsorAdapter: RankListAdapter? = null

    /**
     * `hasLoaded*` becomes true only after a successful submit. `isLoading*` covers one overlay
     * load from its start until completion, success or not.
     */
    private var hasLoadedSponsor = false
    private var isLoadingSponsor = false

    private var totalEnergyRecyclerView: RecyclerView? = null
    private var totalEnergyAdapter: RankListAdapter? = null
    private var sponsorOverlay: View? = null
    private var totalEnergyOverlay: View? = null
    private var hasLoadedTotalEnergy = false
    private var isLoadingTotalEnergy = false
    /**
     * `pending*` records that an overlay load was asked for. It survives until the page is bound,
     * and it is cleared when that load completes, even if the load failed.
     */
    private var pendingSponsorLoad = false
    private var pendingTotalEnergyLoad = false
    /**
     * A single client shared by every request from this adapter, created on the first request.
     */
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }
    private var levelOverlay: View? = null
    private var listenDurationOverlay: View? = null
    private var listenCountOverlay: View? = null

    private var hasLoadedLevel = false
    private var hasLoadedListenDuration = false
    private var hasLoadedListenCount = false
    private var isLoadingLevel = false
    private var isLoadingListenDuration = false
    private var isLoadingListenCount = false

    private var pendingLevelLoad = false
    private var pendingListenDurationLoad = false
    private var pendingListenCountLoad = false

    /**
     * The limit of the last successful load for each op. Load-more grows it by 20, and a refresh
     * sets it back to the initial value once the refresh succeeds.
     */
    private val currentLimitByOp = mutableMapOf<Int, Int>()
    /**
     * Marks ops whose list already has the load-more scroll listener, so repeated binds don't
     * stack listeners.
     */
    private val loadMoreAttachedByOp = mutableMapOf<Int, Boolean>()
    /**
     * True while a load-more request for that op is in flight, so further scroll events don't
     * start another one.
     */
    private val isLoadingMoreByOp = mutableMapOf<Int, Boolean>()

    /**
     * Returns the cached limit, or stores and returns the initial limit when the op has none yet.
     */
    private fun getOrInitLimit(op: Int): Int {
        return currentLimitByOp.getOrPut(op) { initialLimitForOp(op) }
    }

    /**
     * Every op starts at 20 rows.
     */
    private fun initialLimitForOp(op: Int): Int {
        return 20
    }

    /**
     * Adds a scroll listener that asks for a bigger limit when the list nears its end. Each
     * load-more refetches the whole list with that limit and replaces its contents, rather than
     * appending rows. The adapter, list and footer are captured from the first call for the op.
     */
    private fun attachLoadMoreIfNeeded(
        op: Int,
        recyclerView: RecyclerView,
        adapter: RankListAdapter,
        footer: View?
    ) {
        // Marked before the listener is added, so only the first bind of each op gets a listener.
        if (loadMoreAttachedByOp[op] == true) return
        loadMoreAttachedByOp[op] = true

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls can trigger load-more.
                if (dy <= 0) return

                val layoutManager = rv.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                val total = layoutManager.itemCount
                // An empty list never triggers load-more, so an empty first result won't start
                // further requests.
                if (total <= 0) return

                // 剩下 3 个内容进入可视区就预加载
                val shouldPreload = lastVisible >= total - 3
                // With 20 rows, the last visible position must be at least 17, so the request
                // starts while three rows are still below the visible area.
                if (!shouldPreload) return

                // Maps the op to its ranking's overlay-load flag, so load-more waits until the
                // first load has finished.
                val isInitialLoading = when (op) {
                    0 -> isLoadingLevel
                    1 -> isLoadingListenDuration
                    2 -> isLoadingListenCount
                    3 -> isLoadingSponsor
                    4 -> isLoadingTotalEnergy
                    else -> false
                }

                if (isInitialLoading) return
                if (isLoadingMoreByOp[op] == true) return

                val limit = getOrInitLimit(op)
                // 100 is the ceiling; once a load at 100 has succeeded, scrolling asks for nothing
                // more.
                if (limit >= 100) return

                // Steps of 20 capped at 100: 20 becomes 40, and 80 or 90 becomes 100.
                val newLimit = min(100, limit + 20)
                isLoadingMoreByOp[op] = true

                // 显示 footer loading
                footer?.visibility = View.VISIBLE

                // 加载更多不显示全局加载界面，直接在列表底部显示loading
                loadRank(op, rv, adapter, newLimit) {
                    // 加载完成后隐藏 footer loading
                    footer?.visibility = View.GONE
                    // Cleared on both success and failure. The cached limit changes only on
                    // success, so after a failure the next scroll retries the same larger limit.
                    isLoadingMoreByOp[op] = false
                }
            }
        })
    }

    /**
     * Asks for the sponsor list's first load with its overlay. If page 0 isn't bound yet, the
     * pending flag makes its bind start the load; once a load has succeeded, further calls do
     * nothing.
     */
    fun loadSponsorWithOverlay() {
        if (hasLoadedSponsor) return
        pendingSponsorLoad = true
        tryLoadSponsor()
    }

    /**
     * 配置SmartRefreshLayout，但不设置监听器
     */
    private fun configureRefreshLayout(refreshLayout: SmartRefreshLayout) {
        // Turns off load-more and over-scroll so only the pull-down refresh stays active; paging
        // is done by the scroll listener instead.
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableOverScrollDrag(false)
        refreshLayout.setEnableOverScrollBounce(false)
        refreshLayout.setDisableContentWhenRefresh(false)
        refreshLayout.setEnableHeaderTranslationContent(false)
        refreshLayout.setEnablePureScrollMode(false)
        refreshLayout.setEnableNestedScroll(true)
        // 设置透明转圈圈颜色 (透明)
        (refreshLayout.refreshHeader as? MaterialHeader)?.apply {
            setColorSchemeColors(refreshLayout.context.getColor(R.color.translucent_0), refreshLayout.context.getColor(R.color.translucent_0))
        }
    }

    /**
     * 设置SmartRefreshLayout的下拉刷新
     */
    private fun setupRefreshLayout(
        refreshLayout: SmartRefreshLayout,
        holder: RankViewHolder,
        loadRankFunc: (onComplete: () -> Unit) -> Unit
    ) {
        configureRefreshLayout(refreshLayout)
        // Replaces any earlier listener on this layout, so the refresh always runs against the
        // ranking bound last.
        refreshLayout.setOnRefreshListener { rl: RefreshLayout ->
            loadRankFunc {
                // 结束刷新动画
                Handler(Looper.getMainLooper()).post {
                    rl.finishRefresh()
                    // 触发震动反馈
                    val context = holder.root.context
                    // The haptic tap happens on every finished refresh, successful or not, unless
                    // the app setting turns vibration off.
                    if (!AppSettingsManager.isVibrationDisabled(context)) {
                        holder.root.performHapticFeedback(
                            HapticFeedbackConstants.KEYBOARD_TAP,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                        )
                    }
                }
            }
        }
    }

    /**
     * Holds the views of one page. Overlay, refresh layout and footer are nullable because they
     * are looked up by id and may be absent from the layout.
     */
    class RankViewHolder(
        val root: View,
        val recyclerView: RecyclerView,
        val overlay: View?, // 页面加载界面
        val refreshLayout: SmartRefreshLayout?, // 刷新控件
        val loadMoreFooter: View? // 加载更多footer
    ) : RecyclerView.ViewHolder(root)

    /**
     * Every page inflates the same layout, whatever the view type; the ranking is chosen later by
     * position in `onBindViewHolder`.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankViewHolder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.page_rank_list, parent, false)
        val rv = root.findViewById<RecyclerView>(R.id.rvRankList)
        rv.layoutManager = LinearLayoutManager(parent.context)
        rv.setHasFixedSize(true)
        /**
         * Without an item animator, replacing the list on each load or load-more doesn't animate
         * row changes.
         */
        rv.itemAnimator = null
        val overlay = root.findViewById<View?>(R.id.page_loading_overlay)
        val refreshLayout = root.findViewById<SmartRefreshLayout?>(R.id.refreshLayoutPage)
        val loadMoreFooter = root.findViewById<View?>(R.id.load_more_footer)
        return RankViewHolder(root, rv, overlay, refreshLayout, loadMoreFooter)
    }

    /**
     * Each branch keeps one adapter per ranking, binds load-more, overlay and refresh for that
     * ranking, and then runs any overlay load that was requested before the page existed.
     */
    override fun onBindViewHolder(holder: RankViewHolder, position: Int) {
        val rv = holder.recyclerView
        val refreshLayout = holder.refreshLayout
        val loadMoreFooter = holder.loadMoreFooter

        when (position) {
            0 -> {
                // Each ranking keeps one adapter (created on its first bind) and it is put back on
                // whatever page view is bound here, so a recycled view shows this ranking. The overlay
                // reference is refreshed on every bind.
                if (rv.adapter == null || rv.adapter !== sponsorAdapter) {
                    val adapter = sponsorAdapter ?: RankListAdapter()
                    rv.adapter = adapter
                    sponsorRecyclerView = rv
                    sponsorAdapter = adapter
                }
                // 绑定加载更多
                sponsorAdapter?.let { attachLoadMoreIfNeeded(3, rv, it, loadMoreFooter) }
                // 绑定加载界面
                sponsorOverlay = holder.overlay
                // Starts an overlay load that was requested earlier; it does nothing if none is
                // pending, one is running or one has already succeeded.
                tryLoadSponsor()
                refreshLayout?.let {
                    // Set up again on every bind, so a recycled refresh layout reloads the ranking
                    // now shown.
                    setupRefreshLayout(
                        it,
                        holder
                    ) { onComplete -> refreshSponsor(onComplete) }
                }
            }

            1 -> {
                // Same pattern as page 0, for op 0.
                if (rv.adapter == null || rv.adapter !== levelAdapter) {
                    val adapter = levelAdapter ?: RankListAdapter()
                    rv.adapter = adapter
                    levelRecyclerView = rv
                    levelAdapter = adapter
                }
                // 绑定加载更多
                levelAdapter?.let { attachLoadMoreIfNeeded(0, rv, it, loadMoreFooter) }
                // 绑定加载界面
                levelOverlay = holder.overlay
                // 执行待处理的加载
                tryLoadLevel()
                // Pull-down refresh reloads op 0 from the initial limit.
                refreshLayout?.let {
                    setupRefreshLayout(
                        it,
                        holder
                    ) { onComplete -> refreshLevelRank(onComplete) }
                }
            }

            2 -> {
                // Same pattern as page 0, for op 1.
                if (rv.adapter == null || rv.adapter !== listenDurationAdapter) {
                    val adapter = listenDurationAdapter ?: RankListAdapter()
                    rv.adapter = adapter
                    listenDurationRecyclerView = rv
                    listenDurationAdapter = adapter
                }
                // 绑定加载更多
                listenDurationAdapter?.let { attachLoadMoreIfNeeded(1, rv, it, loadMoreFooter) }
                // 绑定加载界面
                listenDurationOverlay = holder.overlay
                // 执行待处理的加载
                tryLoadListenDuration()
                // Pull-down refresh reloads op 1 from the initial limit.
                refreshLayout?.let {
                    setupRefreshLayout(
                        it,
                        holder
                    ) { onComplete -> refreshListenDurationRank(onComplete) }
                }
            }

            3 -> {
                // Same pattern as page 0, for op 2.
                if (rv.adapter == null || rv.adapter !== listenCountAdapter) {
                    val adapter = listenCountAdapter ?: RankListAdapter()
                    rv.adapter = adapter
                    listenCountRecyclerView = rv
                    listenCountAdapter = adapter
                }
                // 绑定加载更多
                listenCountAdapter?.let { attachLoadMoreIfNeeded(2, rv, it, loadMoreFooter) }
                // 绑定加载界面
                listenCountOverlay = holder.overlay
                // 执行待处理的加载
                tryLoadListenCount()
                // Pull-down refresh reloads op 2 from the initial limit.
                refreshLayout?.let {
                    setupRefreshLayout(
                        it,
                        holder
                    ) { onComplete -> refreshListenCountRank(onComplete) }
                }
            }
            4 -> {
                // Same pattern as page 0, for op 4.
                if (rv.adapter == null || rv.adapter !== totalEnergyAdapter) {
                    val adapter = totalEnergyAdapter ?: RankListAdapter()
                    rv.adapter = adapter
                    totalEnergyRecyclerView = rv
                    totalEnergyAdapter = adapter
                }
                // 绑定加载更多
                totalEnergyAdapter?.let { attachLoadMoreIfNeeded(4, rv, it, loadMoreFooter) }
                // 绑定加载界面
                totalEnergyOverlay = holder.overlay
                // 执行待处理的加载
                tryLoadTotalEnergy()
                // Pull-down refresh reloads op 4 from the initial limit.
                refreshLayout?.let {
                    setupRefreshLayout(
                        it,
                        holder
                    ) { onComplete -> refreshTotalEnergyRank(onComplete) }
                }
            }
        }
    }

    /**
     * One page per tab; positions past 4 match no branch, so their pages get no adapter and no
     * loading.
     */
    override fun getItemCount(): Int = tabs.size

    /**
     * Runs the pending sponsor load only when page 0 has been bound, setting the loading flag
     * before the delay so a second call in the meantime returns early.
     */
    private fun tryLoadSponsor() {
        if (!pendingSponsorLoad || hasLoadedSponsor || isLoadingSponsor) return
        val rv = sponsorRecyclerView ?: return
        val adapter = sponsorAdapter ?: return
        isLoadingSponsor = true
        sponsorOverlay?.visibility = View.VISIBLE
        // The request starts 200 ms after the overlay is shown, through the list's message queue,
        // and reuses the cached limit.
        rv.postDelayed({
            loadRank(3, rv, adapter) {
                // 完成后隐藏全局加载
                sponsorOverlay?.visibility = View.GONE
                isLoadingSponsor = false
                // Pending is cleared even when the load failed, so a retry needs another
                // `loadSponsorWithOverlay` call, or a refresh.
                pendingSponsorLoad = false
            }
        }, 200)
    }

    /**
     * Same flow as `tryLoadSponsor`, for op 4.
     */
    private fun tryLoadTotalEnergy() {
        if (!pendingTotalEnergyLoad || hasLoadedTotalEnergy || isLoadingTotalEnergy) return
        val rv = totalEnergyRecyclerView ?: return
        val adapter = totalEnergyAdapter ?: return
        isLoadingTotalEnergy = true
        totalEnergyOverlay?.visibility = View.VISIBLE
        rv.postDelayed({
            loadRank(4, rv, adapter) {
                // 完成后隐藏全局加载
                totalEnergyOverlay?.visibility = View.GONE
                isLoadingTotalEnergy = false
                pendingTotalEnergyLoad = false
            }
        }, 200)
    }

    /**
     * Reloads the sponsor list with the initial limit and ignores the loaded flags, so it works
     * after a successful load too. If page 0 isn't bound yet, it calls `onComplete` at once so a
     * spinner can stop.
     */
    fun refreshSponsor(onComplete: (() -> Unit)? = null) {
        val rv = sponsorRecyclerView ?: run { onComplete?.invoke(); return }
        val adapter = sponsorAdapter ?: run { onComplete?.invoke(); return }
        // 重置limit为初始值
        loadRank(3, rv, adapter, initialLimitForOp(3), onComplete)
    }

    /**
     * 在指定的recycleView上显示加载界面，并在加载界面内请求数据。
     */
    fun loadLevelWithOverlay() {
        // A level list that has already loaded is never reloaded here; use `refreshLevelRank` for
        // that.
        if (hasLoadedLevel) return
        pendingLevelLoad = true
        tryLoadLevel()
    }

    /**
     * Same flow as `tryLoadSponsor`, for op 0.
     */
    private fun tryLoadLevel() {
        if (!pendingLevelLoad || hasLoadedLevel || isLoadingLevel) return
        val rv = levelRecyclerView ?: return
        val adapter = levelAdapter ?: return
        isLoadingLevel = true
        levelOverlay?.visibility = View.VISIBLE
        rv.postDelayed({
            loadRank(0, rv, adapter) {
                // 完成后隐藏全局加载
                levelOverlay?.visibility = View.GONE
                isLoadingLevel = false
                pendingLevelLoad = false
            }
        }, 200)
    }

    /**
     * Same contract as `loadSponsorWithOverlay`, for the listen-duration ranking.
     */
    fun loadListenDurationWithOverlay() {
        if (hasLoadedListenDuration) return
        pendingListenDurationLoad = true
        tryLoadListenDuration()
    }

    /**
     * Same flow as `tryLoadSponsor`, for op 1.
     */
    private fun tryLoadListenDuration() {
        if (!pendingListenDurationLoad || hasLoadedListenDuration || isLoadingListenDuration) return
        val rv = listenDurationRecyclerView ?: return
        val adapter = listenDurationAdapter ?: return
        isLoadingListenDuration = true
        listenDurationOverlay?.visibility = View.VISIBLE
        rv.postDelayed({
            loadRank(1, rv, adapter) {
                // 完成后隐藏全局加载
                listenDurationOverlay?.visibility = View.GONE
                isLoadingListenDuration = false
                pendingListenDurationLoad = false
            }
        }, 200)
    }

    /**
     * Same contract as `loadSponsorWithOverlay`, for the listen-count ranking.
     */
    fun loadListenCountWithOverlay() {
        if (hasLoadedListenCount) return
        pendingListenCountLoad = true
        tryLoadListenCount()
    }

    /**
     * Same flow as `tryLoadSponsor`, for op 2.
     */
    private fun tryLoadListenCount() {
        if (!pendingListenCountLoad || hasLoadedListenCount || isLoadingListenCount) return
        val rv = listenCountRecyclerView ?: return
        val adapter = listenCountAdapter ?: return
        isLoadingListenCount = true
        listenCountOverlay?.visibility = View.VISIBLE
        rv.postDelayed({
            loadRank(2, rv, adapter) {
                // 完成后隐藏全局加载
                listenCountOverlay?.visibility = View.GONE
                isLoadingListenCount = false
                pendingListenCountLoad = false
            }
        }, 200)
    }

    /**
     * Same contract as `refreshSponsor`, for op 0.
     */
    fun refreshLevelRank(onComplete: (() -> Unit)? = null) {
        val rv = levelRecyclerView ?: run { onComplete?.invoke(); return }
        val adapter = levelAdapter ?: run { onComplete?.invoke(); return }
        // 重置limit为初始值
        loadRank(0, rv, adapter, initialLimitForOp(0), onComplete)
    }

    /**
     * Same contract as `refreshSponsor`, for op 1.
     */
    fun refreshListenDurationRank(onComplete: (() -> Unit)? = null) {
        val rv = listenDurationRecyclerView ?: run { onComplete?.invoke(); return }
        val adapter = listenDurationAdapter ?: run { onComplete?.invoke(); return }
        // 重置limit为初始值
        loadRank(1, rv, adapter, initialLimitForOp(1), onComplete)
    }

    /**
     * Same contract as `refreshSponsor`, for op 2.
     */
    fun refreshListenCountRank(onComplete: (() -> Unit)? = null) {
        val rv = listenCountRecyclerView ?: run { onComplete?.invoke(); return }
        val adapter = listenCountAdapter ?: run { onComplete?.invoke(); return }
        // 重置limit为初始值
        loadRank(2, rv, adapter, initialLimitForOp(2), onComplete)
    }

    /**
     * Same contract as `loadSponsorWithOverlay`, for the total-energy ranking.
     */
    fun loadTotalEnergyWithOverlay() {
        if (hasLoadedTotalEnergy) return
        pendingTotalEnergyLoad = true
        tryLoadTotalEnergy()
    }

    /**
     * Same contract as `refreshSponsor`, for op 4.
     */
    fun refreshTotalEnergyRank(onComplete: (() -> Unit)? = null) {
        val rv = totalEnergyRecyclerView ?: run { onComplete?.invoke(); return }
        val adapter = totalEnergyAdapter ?: run { onComplete?.invoke(); return }
        // 重置limit为初始值
        loadRank(4, rv, adapter, initialLimitForOp(4), onComplete)
    }

    /**
     * Used by the overlay loads; it keeps a list that was already extended by load-more at its
     * larger size instead of dropping back to 20.
     */
    private fun loadRank(
        op: Int,
        recyclerView: RecyclerView,
        adapter: RankListAdapter,
        onComplete: (() -> Unit)?
    ) {
        // 使用缓存的limit（如果有）；首次加载使用initialLimitForOp
        val limit = getOrInitLimit(op)
        loadRank(op, recyclerView, adapter, limit, onComplete)
    }

    /**
     * Does the fetch for one op and limit. `onComplete` runs exactly once on every path, always on
     * the UI thread, after any listener call, so callers can clear their flags there.
     */
    private fun loadRank(
        op: Int,
        recyclerView: RecyclerView,
        adapter: RankListAdapter,
        limit: Int,
        onComplete: (() -> Unit)?
    ) {
        val context = recyclerView.context
        // The URL is built on the calling thread, before the background thread starts.
        val url = ApiConfig.requestLink("userhub/rank_data")

        // A plain thread runs the `Detection` check off the UI thread before any request is made.
        Thread {
            val detection = Detection()
            // When the check returns false no request is sent; the failure is reported with
            // `isNetworkError` = true for op 3.
            if (!detection.implement(context)) {
                Handler(Looper.getMainLooper()).post {
                    // 检测未通过，通知加载失败
                    if (op == 3) {
                        sponsorLoadListener?.invoke(false, true)
                    }
                    onComplete?.invoke()
                }
                return@Thread
            }

            // The server receives the op and the total row count wanted, so load-more asks for the
            // whole longer list again.
            val body = FormBody.Builder()
                .add("op", op.toString())
                .add("limit", limit.toString())
                .build()

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            // Callbacks come on a client thread, so every result goes through `recyclerView.post`
            // before touching the adapter, the flags or the listener.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    recyclerView.post {
                        // 通知加载失败
                        if (op == 3) {
                            sponsorLoadListener?.invoke(false, false)
                        }
                        onComplete?.invoke()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // A missing or unreadable body is handled the same way as a network failure.
                    val respBody = (try { response.body?.string() } catch (_: IOException) { null }) ?: run {
                        recyclerView.post {
                            // 通知加载失败
                            if (op == 3) {
                                sponsorLoadListener?.invoke(false, false)
                            }
                            onComplete?.invoke()
                        }
                        return
                    }
                    try {
                        val json = JSONObject(respBody)
                        // A missing status reads as -1, so any body without status 200 counts as a
                        // failure.
                        val status = json.optInt("status", -1)
                        if (status != 200) {
                            recyclerView.post {
                                // 通知加载失败
                                if (op == 3) {
                                    sponsorLoadListener?.invoke(false, false)
                                }
                                onComplete?.invoke()
                            }
                            return
                        }

                        // Needs an object `daten` holding an array `rank_list`; if either is
                        // missing, the load fails and the list keeps its old rows.
                        val daten = json.optJSONObject("daten") ?: run {
                            recyclerView.post {
                                // 通知加载失败
                                if (op == 3) {
                                    sponsorLoadListener?.invoke(false, false)
                                }
                                onComplete?.invoke()
                            }
                            return
                        }
                        val rankList = daten.optJSONArray("rank_list") ?: run {
                            recyclerView.post {
                                // 通知加载失败
                                if (op == 3) {
                                    sponsorLoadListener?.invoke(false, false)
                                }
                                onComplete?.invoke()
                            }
                            return
                        }

                        // Rows are built on the callback thread, and the list is swapped in whole
                        // on the UI thread.
                        val items = ArrayList<RankListAdapter.RankItem>()
                        for (i in 0 until rankList.length()) {
                            // Entries that aren't JSON objects are skipped; missing fields fall
                            // back to 0 or an empty string.
                            val item = rankList.optJSONObject(i) ?: continue
                            val rank = item.optInt("rank", 0)
                            val userId = item.optLong("user_id", 0)
                            val nickname = item.optString("nickname", "")
                            val avatarUrl = item.optString("avatar_url", "")
                            val followCount = item.optInt("follow_count", 0)
                            val fansCount = item.optInt("fans_count", 0)
                            val punchDays = item.optInt("punch_days", 0)

                            // Chooses the right-hand text and type tag by op. For example,
                            // `listen_duration` 125 under op 1 becomes "125min", and `amount` 12.5
                            // under op 3 becomes "¥12.5".
                            val (value, type) = when (op) {
                                0 -> Pair(item.optInt("level", 0).toString(), "level")
                                1 -> Pair("${item.optLong("listen_duration", 0)}min", "listenDuration")
                                2 -> Pair("${item.optLong("total_listened_songs", 0)}首", "listenCount")
                                3 -> Pair("¥${item.optDouble("amount", 0.0)}", "sponsor")
                                4 -> Pair(item.optLong("total_energy", 0).toString(), "totalEnergy")
                                else -> Pair("", "")
                            }

                            items.add(
                                RankListAdapter.RankItem(
                                    avatarUrl = avatarUrl,
                                    nickname = nickname,
                                    rightText = value,
                                    showNumber = true,
                                    op = type,
                                    rank = rank,
                                    userId = userId,
                                    followCount = followCount,
                                    fansCount = fansCount,
                                    punchDays = punchDays
                                )
                            )
                        }

                        // Runs on the UI thread; `submit` replaces the whole list with the new
                        // rows.
                        recyclerView.post {
                            adapter.submit(items)
                            // 成功加载后缓存当前limit，供加载更多使用
                            currentLimitByOp[op] = limit
                            // Marks the ranking as loaded, so later `load*WithOverlay` calls do
                            // nothing; op 3 also reports success.
                            when (op) {
                                0 -> hasLoadedLevel = true
                                1 -> hasLoadedListenDuration = true
                                2 -> hasLoadedListenCount = true
                                3 -> {
                                    hasLoadedSponsor = true
                                    // 通知加载成功
                                    sponsorLoadListener?.invoke(true, false)
                                }
                                4 -> hasLoadedTotalEnergy = true
                            }
                            onComplete?.invoke()
                        }
                    } catch (_: Exception) {
                        // Any exception during parsing is reported as an ordinary failure, so the
                        // flags are cleared and the old rows stay.
                        recyclerView.post {
                            // 通知加载失败
                            if (op == 3) {
                                sponsorLoadListener?.invoke(false, false)
                            }
                            onComplete?.invoke()
                        }
                    }
                }
            })
        }.start()
    }
}
