/*
 * Drives the library screen: a tab strip kept in two-way sync with a four-page ViewPager2, a
 * "more" menu with create, import and scan actions, and a playlist panel inflated lazily from a
 * ViewStub. Opening the panel shows a loading state, sets up pull-to-refresh, animates the
 * container in and then calls loadPlaylists. loadPlaylists runs a Detection check, reads stored
 * credentials, fetches the list from PlayListHelper, filters it by source and fills a grid. The
 * panel flag, the cached panel view and the list snapshot are shared by toggle, collapse, load,
 * back press and the batch editor. onDestroyView resets them so the next view inflates the stub
 * again.
 */
package com.seltanix.rongle.fragment.library

import android.content.Context
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.container.BatchEditorPanel
import com.seltanix.rongle.container.CreatePlaylistPanel
import com.seltanix.rongle.container.PlaylistDetailPanel
import com.seltanix.rongle.container.ScanPanel
import com.seltanix.rongle.databinding.FragmentLibraryBinding
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.MusicDowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 资料库 Fragment
 */
class LibraryFragment : Fragment(), MainActivity.BackPressHandler {
    // 生命周期：在 onCreateView 中分配，在 onDestroyView 中置为 null
    private var _binding: FragmentLibraryBinding? = null
    /**
     * Non-null view of _binding. It throws if read before onCreateView or after onDestroyView, so
     * callbacks that can outlive the view check _binding or isAdded first.
     */
    private val binding get() = _binding!!

    /**
     * Kept so onResume and the public reload methods can reach the pager pages. It is null until
     * setupLibraryPager runs.
     */
    private var libraryPageAdapter: LibraryPageAdapter? = null

    // 更多功能按钮管理器
    private var moreMenuManager: LibraryMoreMenuManager? = null

    // 歌单面板相关：vs_container 后续按需显示
    private var vsContentView: android.view.View? = null

    /**
     * Last filter passed to togglePlaylistPanel. The pull-to-refresh listener prefers it over the
     * filter captured when the listener was registered.
     */
    private var currentSourceFilter: String? = null

    /**
     * True from the moment the panel container is made visible until collapse or view destruction.
     * Delayed loads, the close button, back handling and the song-change listener all read it.
     */
    private var isRonglePanelShown: Boolean = false

    /**
     * Playlist ID of the detail most recently opened from the library list. It is set to null when
     * a parsed playlist is shown instead.
     */
    private var lastOpenedPlaylistId: String? = null

    // 歌单列表加载完成后需要自动重新打开的歌单 ID
    private var pendingReopenPlaylistId: String? = null

    private val gson: com.google.gson.Gson = com.google.gson.Gson()
    private var sendingDialog: android.app.Dialog? = null

    // playlist 面板里的列表快照，供批量编辑面板使用
    private var lastPlaylists: List<PlaylistItem> = emptyList()

    /**
     * Stores the binding before returning its root, so onViewCreated can use binding.
     * attachToParent is false because the fragment manager adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLibraryBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onResume() {
        super.onResume()
        // The download flag is one-shot: it is cleared before reloading so later resumes do not
        // reload again until something sets it once more.
        if (MusicDowManager.needRefreshDownloads) {
            MusicDowManager.needRefreshDownloads = false
            libraryPageAdapter?.reloadDownloads()
        }
    }

    /** 所有文件访问授权成功回调：刷新全部 tab */
    fun onAllFilesAccessGrantedRefresh() {
        // Does nothing when the fragment is detached, or when the adapter has not been created
        // because no view exists yet.
        if (isAdded) libraryPageAdapter?.reloadAll()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The more menu is built before the pager, but its shouldShowScan lambda reads vpLibrary
        // only when invoked, so the order is harmless.
        setupMoreButton()
        setupClickListeners()

        setupLibraryPager()

        // 创建歌单
        binding.createLibraryContainer.setOnClickListener {
            showCreatePlaylistDialog()
        }

        // 融乐歌单库：点击后展开/收起歌单面板
        binding.ronglePlaylist.setOnClickListener {
            togglePlaylistPanel(
                sourceFilter = "Rongle,CoolMe,Cloud",
                title = "融乐歌单库"
            )
        }

        // 监听融乐歌单库的增/删歌事件，仅在面板已展开时刷新列表
        LibraryPlaylistEvents.onPlaylistSongsChanged = setOnPlaylistSongsChanged@{ _, source ->
            if (!isAdded || _binding == null) return@setOnPlaylistSongsChanged
            // The source is compared case-insensitively here ("rongle" passes), unlike the exact
            // match used when filtering loaded items.
            if (!source.equals("Rongle", ignoreCase = true)) return@setOnPlaylistSongsChanged
            // Changes while the panel is collapsed are not reloaded here. The next open calls
            // loadPlaylists anyway.
            if (isRonglePanelShown) {
                loadPlaylists(sourceFilter = "Rongle,CoolMe,Cloud")
            }
        }
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 设置按钮点击
        binding.ivSettings.setOnClickListener {
            (activity as? com.seltanix.rongle.MainActivity)?.openSettingFragment()
        }

        // 通知按钮点击
        binding.ivNotify.setOnClickListener {
            (activity as? com.seltanix.rongle.MainActivity)?.openNotifyFragment()
        }

        // 搜索按钮点击
        binding.ivSearch.setOnClickListener {
            (activity as? com.seltanix.rongle.MainActivity)?.openSearchFragmentWithNetworkCheck()
        }

    }

    /**
     * 设置音乐分类 Pager（本地音乐/下载音乐/封面/歌词）
     */
    private fun setupLibraryPager() {
        val tagTabLayout = binding.tagTabLayout
        // Index into tabs below: 0 selects the first tab at start.
        val defaultTab = 0

        // 设置标签页
        val tabs = listOf(
            com.seltanix.rongle.widget.TagTabLayout.TabItem(R.drawable.local_audio, "本地音乐"),
            com.seltanix.rongle.widget.TagTabLayout.TabItem(R.drawable.tab_audio, "下载音乐"),
            com.seltanix.rongle.widget.TagTabLayout.TabItem(R.drawable.tab_cover, "存储封面"),
            com.seltanix.rongle.widget.TagTabLayout.TabItem(R.drawable.tab_lrc, "歌词文件")
        )
        tagTabLayout.setTabs(tabs, defaultTab)

        val vpLibrary = binding.vpLibrary

        // 设置 ViewPager2 适配器
        vpLibrary.adapter = LibraryPageAdapter(requireContext()).also { libraryPageAdapter = it }

        // 禁用 ViewPager2 的边缘过度滚动效果
        vpLibrary.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER

        // TabLayout 点击事件
        tagTabLayout.setOnTabSelectedListener { position ->
            vpLibrary.currentItem = position
        }

        // ViewPager2 页面切换事件
        vpLibrary.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Forwards the fractional offset so the tab indicator can track a swipe in
                // progress, not just the final page.
                tagTabLayout.onPageScrolled(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                tagTabLayout.selectTab(position, true)
            }
        })
    }

    /**
     * 供外部检查/刷新下载音乐列表
     */
    fun reloadDownloadedMusicFromOutside() {
        if (isAdded) libraryPageAdapter?.reloadDownloads()
    }

    /**
     * Returning true consumes the back press. Child fragments are popped first, then an open
     * playlist panel is collapsed, and only false lets the activity handle it.
     */
    override fun onBackPressed(): Boolean {
        // 先处理子 Fragment 栈（如歌单详情页）
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }

        // 再处理本页内面板
        return when {
            isRonglePanelShown -> {
                collapsePlaylistPanel()
                true
            }
            else -> false
        }
    }

    /**
     * 从资料库点击歌单时，打开歌单详情面板
     */
    private fun openPlaylistDetailFromLibrary(item: PlaylistItem) {
        // 转成 RecommendPlaylistItem 作为 PlaylistDetailPanel.showPanel 的参数
        val dummy = com.seltanix.rongle.fragment.home.RecommendPlaylistItem(
            id = item.playlistId,
            name = item.name,
            img = item.cover,
            listencnt = null
        )

        lastOpenedPlaylistId = item.playlistId
        // 先隐藏详情容器
        binding.detailContainer.visibility = View.GONE

        // from="Rongle"
        PlaylistDetailPanel.showPanel(
            host = this,
            item = dummy,
            route = "Rongle",
            playlistLevel = com.seltanix.rongle.model.PlaylistLevel.SELF_CREATED
        )
    }

    /**
     * Opens the detail panel with an all-null item. The raw json and type reach the panel only
     * through the callback, which calls showParsedPlaylist once the panel instance exists.
     */
    fun openParsedPlaylistDetail(json: String, type: String) {
        val dummy = com.seltanix.rongle.fragment.home.RecommendPlaylistItem(
            id = null,
            name = null,
            img = null,
            listencnt = null
        )
        // No library playlist backs this detail, so the previous ID is cleared.
        lastOpenedPlaylistId = null
        binding.detailContainer.visibility = View.GONE
        PlaylistDetailPanel.showPanel(
            host = this,
            item = dummy,
            route = "CoolMe"
        ) { panel ->
            panel.showParsedPlaylist(json, type)
        }
    }

    companion object {
        private const val ALL_SOURCES = "Rongle,CoolMe,Cloud"
    }

    /**
     * 切换融乐歌单库面板显示（vs_container 内放置 playlist_panel 布局）
     */
    private fun togglePlaylistPanel(sourceFilter: String, title: String) {
        // The whole fragment root is the transition scene, so every layout change in it is
        // animated by the delayed transition.
        val transitionRoot = binding.root

        // ViewStub.inflate works once per stub, so the inflated view is cached and listeners are
        // attached only on this first pass. onDestroyView clears the cache so a new stub is
        // inflated after view recreation.
        if (vsContentView == null) {
            // 首次使用 ViewStub：确保 layoutResource 一定有效
            if (binding.vs.layoutResource == 0) {
                binding.vs.layoutResource = R.layout.playlist_panel
            }
            vsContentView = binding.vs.inflate()

            // 关闭按钮
            vsContentView?.findViewById<View>(R.id.iv_close)?.setOnClickListener {
                if (isRonglePanelShown) collapsePlaylistPanel()
            }

            // 批量编辑按钮
            vsContentView?.findViewById<View>(R.id.iv_Qrcode)?.setOnClickListener {
                showPlaylistBatchEditor()
            }

            vsContentView?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_playlists)
                ?.let { rv ->
                    rv.layoutManager = createGridLayoutManager()
                }
        }

        // 注入标题文字
        vsContentView?.findViewById<TextView>(R.id.playlist_title)?.text = title

        val wasShown = isRonglePanelShown
        this.currentSourceFilter = sourceFilter
        // The forward flag is !wasShown: opening plays the forward Z-axis motion, while this
        // branch never plays the closing one because collapsePlaylistPanel builds its own.
        val transition = com.google.android.material.transition.platform.MaterialSharedAxis(
            com.google.android.material.transition.platform.MaterialSharedAxis.Z,
            !wasShown
        ).apply { duration = 350 }

        val rvPlaylists = vsContentView?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_playlists)
        val progressLoading = vsContentView?.findViewById<View>(R.id.progress_loading)

        if (!wasShown) {
            // Each open starts from the loading state: spinner shown, list hidden. loadPlaylists
            // swaps them when data arrives.
            progressLoading?.visibility = View.VISIBLE
            rvPlaylists?.visibility = View.GONE
            // Called on every open, so the refresh listener is re-registered with the current
            // filter each time.
            deployRefresh(sourceFilter)
            TransitionManager.beginDelayedTransition(transitionRoot, transition)
            binding.vsContainer.visibility = View.VISIBLE
            isRonglePanelShown = true
            // The load is posted 400 ms later, after the 350 ms open transition. The flag check
            // skips it if the panel was collapsed in between.
            binding.vsContainer.postDelayed({
                if (isRonglePanelShown) loadPlaylists(sourceFilter)
            }, 400)
        } else {
            // Reaching here means the panel was open, so the toggle closes it.
            collapsePlaylistPanel()
        }
    }

    /**
     * 收起融乐歌单库面板
     */
    private fun collapsePlaylistPanel() {
        // Guard so repeated close taps or back presses do not replay the animation.
        if (!isRonglePanelShown) return
        val transitionRoot = binding.root
        val transition = com.google.android.material.transition.platform.MaterialSharedAxis(
            com.google.android.material.transition.platform.MaterialSharedAxis.Z,
            false
        ).apply { duration = 500 }

        TransitionManager.beginDelayedTransition(transitionRoot, transition)
        binding.vsContainer.visibility = View.GONE
        isRonglePanelShown = false
        // After 250 ms, partway through the 500 ms close animation, the panel is reset to its
        // loading state so the next open does not flash the old list.
        binding.vsContainer.postDelayed({
            val rvPlaylists = vsContentView?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_playlists)
            val progressLoading = vsContentView?.findViewById<View>(R.id.progress_loading)
            progressLoading?.visibility = View.VISIBLE
            rvPlaylists?.visibility = View.GONE
        }, 250)
    }

    /**
     * 加载融乐歌单库面板的歌单列表
     */
    private fun loadPlaylists(sourceFilter: String) {
        // The application context is captured so the IO work does not hold the fragment's context.
        // The coroutine belongs to the view lifecycle and is cancelled in onDestroyView.
        val appCtx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Every exit path below calls finishRefresh, so the pull-to-refresh header stops
            // spinning whether the load succeeds, is skipped or fails.
            try {
                // 先执行 Detection 校验，失败则跳过 playlist_api
                val detectionOk = withContext(Dispatchers.IO) {
                    try {
                        // Runs on Dispatchers.IO. An exception from implement is logged and
                        // treated as failure instead of leaving the coroutine.
                        Detection().implement(appCtx)
                    } catch (e: Exception) {
                        Log.w("RonglePlaylist", "Detection implement failed: ${e.message}")
                        false
                    }
                }
                if (!detectionOk) {
                    Log.w("RonglePlaylist", "Detection implement failed, skip playlist_api")
                    // On a failed check the empty state is shown and the spinner hidden. The API
                    // is not called.
                    vsContentView?.findViewById<android.widget.LinearLayout>(R.id.empty)?.visibility = View.VISIBLE
                    vsContentView?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_playlists)?.visibility = View.GONE
                    vsContentView?.findViewById<View>(R.id.progress_loading)?.visibility = View.GONE
                    vsContentView?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    return@launch
                }

                val (id, token) = withContext(Dispatchers.IO) {
                    val prefs = appCtx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                    val storedId = prefs.getString("id", null)
                    val storedToken = prefs.getString("token", null)
                    // Both preference values must be non-empty before either is passed to
                    // EnigmaMage.decrypt. Otherwise the pair is two empty strings, which the next
                    // check treats as "not logged in".
                    if (!storedId.isNullOrEmpty() && !storedToken.isNullOrEmpty()) {
                        EnigmaMage.decrypt(storedId) to EnigmaMage.decrypt(storedToken)
                    } else {
                        "" to ""
                    }
                }

                // This path only stops the refresh header. The spinner and list visibility are
                // left as they were.
                if (id.isEmpty() || token.isEmpty()) {
                    Log.w("RonglePlaylist", "No login info found, skip playlist_api")
                    vsContentView?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    return@launch
                }

                when (val result = com.seltanix.rongle.kioem.PlayListHelper.listPlaylists(id, token)) {
                    is com.seltanix.rongle.kioem.PlayListHelper.ApiResult.Success -> {
                        // Expected response shape: data.daten.list as a JSON array. A missing
                        // object or array ends the load without touching the panel views.
                        val daten = result.data.optJSONObject("daten")
                        val listJson = daten?.optJSONArray("list")
                        if (listJson == null) {
                            vsContentView?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                            return@launch
                        }
                        // 按来源过滤
                        val sourceFilterSet = sourceFilter
                            .split(',')
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                            .toSet()
                        val items = mutableListOf<PlaylistItem>()
                        for (i in 0 until listJson.length()) {
                            // Non-object entries are skipped. For missing keys the opt* getters
                            // give 0 or an empty string instead of throwing.
                            val obj = listJson.optJSONObject(i) ?: continue
                            val item = PlaylistItem(
                                id = obj.optLong("id"),
                                playlistId = obj.optString("playlist_id"),
                                name = obj.optString("name"),
                                songCount = obj.optInt("song_count"),
                                source = obj.optString("source"),
                                cover = obj.optString("cover"),
                                privacy_status = obj.optString("privacy_status")
                            )
                            // Exact, case-sensitive match on source. An item whose source is
                            // "rongle" would be dropped by the set above.
                            if (sourceFilterSet.isEmpty() || sourceFilterSet.contains(item.source)) {
                                items.add(item)
                            }
                        }

                        // 存储列表快照，用于批量编辑面板
                        lastPlaylists = items.toList()

                        val rvPlaylists = vsContentView?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_playlists)
                        val progressLoading = vsContentView?.findViewById<View>(R.id.progress_loading)
                        val refreshLayout = vsContentView?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                        val emptyStateLayout = vsContentView?.findViewById<android.widget.LinearLayout>(R.id.empty)

                        // A successful response with no matching items shows the empty state, just
                        // like a failed Detection check.
                        if (items.isEmpty()) {
                            emptyStateLayout?.visibility = View.VISIBLE
                            rvPlaylists?.visibility = View.GONE
                            progressLoading?.visibility = View.GONE
                        } else {
                            emptyStateLayout?.visibility = View.GONE
                            rvPlaylists?.let { rv ->
                                if (rv.layoutManager == null) {
                                    rv.layoutManager = createGridLayoutManager()
                                }
                                // A new adapter is created on every load, replacing the previous
                                // one.
                                rv.adapter = PlaylistAdapter(items, object : PlaylistAdapter.OnItemClickListener {
                                    override fun onItemClick(item: PlaylistItem) {
                                        openPlaylistDetailFromLibrary(item)
                                    }
                                })

                                // 如有待重新打开的歌单，自动打开
                                val targetId = pendingReopenPlaylistId
                                // The pending ID is consumed once a non-empty list loads, even
                                // when no item matches, so a stale ID cannot reopen a playlist
                                // later. An empty list leaves it pending.
                                if (!targetId.isNullOrEmpty()) {
                                    val target = items.firstOrNull { it.playlistId == targetId }
                                    pendingReopenPlaylistId = null
                                    if (target != null) {
                                        openPlaylistDetailFromLibrary(target)
                                    }
                                }
                            }

                            progressLoading?.visibility = View.GONE
                            rvPlaylists?.visibility = View.VISIBLE
                        }

                        refreshLayout?.finishRefresh()
                    }
                    is com.seltanix.rongle.kioem.PlayListHelper.ApiResult.Error -> {
                        Log.e("RonglePlaylist", "playlist_api error: status=${result.status}, message=${result.message}")
                        // Unlike the empty-list case, this keeps an already visible list on
                        // screen.
                        showPlaylistLoadFailed()
                        vsContentView?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    }
                }
            } catch (e: Exception) {
                Log.e("RonglePlaylist", "Exception in loadRonglePlaylists: ${e.message}")
                // Exceptions thrown anywhere in the load, including from the API helper, end up
                // here and are handled the same way as an API error.
                showPlaylistLoadFailed()
                vsContentView?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
            }
        }
    }

    /**
     * Shows the empty state only if the list is not already visible, so a failed refresh keeps the
     * previous results and just hides the spinner.
     */
    private fun showPlaylistLoadFailed() {
        val rv = vsContentView?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_playlists)
        if (rv?.visibility != View.VISIBLE) {
            vsContentView?.findViewById<android.widget.LinearLayout>(R.id.empty)?.visibility = View.VISIBLE
        }
        vsContentView?.findViewById<View>(R.id.progress_loading)?.visibility = View.GONE
    }

    /**
     * 配置歌单列表刷新
     */
    private fun deployRefresh(sourceFilter: String) {
        // No-op until the panel has been inflated, which togglePlaylistPanel does before calling
        // this.
        vsContentView?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.apply {
            // The panel refreshes by pulling down only. There is no paging.
            setEnableLoadMore(false)
            setEnableOverScrollDrag(true)        // 启用过度滚动拖拽
            setEnableOverScrollBounce(true)      // 启用回弹效果
            setDisableContentWhenRefresh(false)  // 刷新时不禁用内容
            setEnableHeaderTranslationContent(false)  // 刷新时内容不随头部平移
            setEnablePureScrollMode(false)       // 禁用纯滚动模式
            setEnableNestedScroll(true)          // 启用嵌套滚动

            // 将 MaterialHeader 的配色设为透明
            (refreshHeader as? MaterialHeader)?.setColorSchemeColors(
                ContextCompat.getColor(requireContext(), R.color.translucent_0),
                ContextCompat.getColor(requireContext(), R.color.translucent_0)
            )

            // Replaces any previous refresh listener. The reload is posted 20 ms after the pull is
            // released.
            setOnRefreshListener { refreshLayout ->
                // 延迟 20ms 后重新加载歌单
                refreshLayout.getLayout().postDelayed(
                    {
                        // Uses the latest filter when set, so a listener registered during an
                        // earlier open still loads the current source set.
                        loadPlaylists(currentSourceFilter ?: sourceFilter)
                        // 振动反馈（如果未禁用）
                        if (!AppSettingsManager.isVibrationDisabled(this.context)) {
                            // FLAG_IGNORE_GLOBAL_SETTING plays the tap even if system haptics are
                            // off. The app's own setting is the only switch checked here.
                            binding.root.performHapticFeedback(
                                android.view.HapticFeedbackConstants.KEYBOARD_TAP,
                                android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                            )
                        }
                    }, 20
                )
            }
        }
    }

    // Dp to Px
    fun Float.dpToPx(context: android.content.Context): Float {
        // Worked value: 108f at density 3.0 gives 324 px.
        val density = context.resources.displayMetrics.density
        return this * density
    }

    /**
     * 根据屏幕宽度动态计算合理的列数。
     * 假设每个 item 加上间距约占 108dp，列数限制在 3 到 5 之间。
     */
    private fun createGridLayoutManager(): GridLayoutManager {
        // Example: 1080 px wide at density 3.0 gives 1080 / 324 = 3.33, so 3 columns. 2560 px at
        // density 2.0 gives 2560 / 216 = 11, capped to 5. Any width gives 3 to 5 columns.
        val displayMetrics = resources.displayMetrics
        val itemStridePx = 108f.dpToPx(requireContext())
        val estimatedColumns = (displayMetrics.widthPixels / itemStridePx).toInt()
        val spanCount = estimatedColumns.coerceAtLeast(1).coerceIn(3, 5)
        return GridLayoutManager(requireContext(), spanCount)
    }

    // ===== 批量编辑面板 =====

    private fun showPlaylistBatchEditor() {
        // Passes the snapshot from the last successful load. Before any load it is an empty list.
        BatchEditorPanel.show(
            sourceType = BatchEditorPanel.SourceType.PLAYLIST,
            activity = requireActivity(),
            host = this,
            playlistItems = lastPlaylists
        )
    }

    private fun showCreatePlaylistDialog() {
        // Collapses an expanded more menu first, so the create panel does not open over its
        // overlay.
        moreMenuManager?.let { manager ->
            if (manager.isExpanded) manager.collapse()
        }
        CreatePlaylistPanel.show(this)
    }

    /**
     * 初始化"更多"按钮功能，构建更多按钮收展动画
     */
    private fun setupMoreButton() {
        // The manager takes the buttons, overlay and label, and animates them as a group.
        // shouldShowScan is re-evaluated by the manager and is true only while the pager is on its
        // first tab.
        moreMenuManager = LibraryMoreMenuManager(
            moreButton = binding.btMore,
            create = binding.createLibraryContainer,
            importContainer = binding.importLibraryContainer,
            thirdParty = binding.thirdPartyLibraryContainer,
            overlay = binding.overlayMask,
            moreLabel = binding.tvMoreLabel,
            shouldShowScan = { binding.vpLibrary.currentItem == 0 }
        )

        // 设置遮罩点击事件，点击任何位置收起菜单
        binding.overlayMask.setOnClickListener {
            // The overlay covers the screen while the menu is open, so any tap outside the buttons
            // closes it.
            moreMenuManager?.collapse()
        }

        // 导入音乐按钮点击：弹出导入选择弹窗
        binding.importLibraryContainer.setOnClickListener {
            // Each menu action collapses the menu before opening its dialog or panel.
            moreMenuManager?.collapse()
            LibraryDialogs.showImportDialog(this)
        }

        // 第三方音源音乐库按钮点击：弹出扫码面板
        binding.thirdPartyLibraryContainer.setOnClickListener {
            moreMenuManager?.collapse()
            ScanPanel.showPanel(requireActivity())
        }
    }

    /**
     * 销毁 Fragment 视图，清空 ViewBinding 引用以防止内存泄漏
     */
    override fun onDestroyView() {
        // The next view brings a fresh binding with an uninflated ViewStub. The cached panel view
        // and the shown flag belong to the old hierarchy, so both are reset.
        super.onDestroyView()

        // 释放更多菜单管理器
        moreMenuManager = null

        // 视图重建后需重新 inflate 歌单面板
        vsContentView = null
        isRonglePanelShown = false

        // Cleared last, after the other fields that refer to views of this hierarchy.
        _binding = null
    }
}
