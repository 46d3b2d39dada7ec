/*
 * Builds the home screen: one vertical list of four sections (heartbeat songs and three playlist
 * categories), each backed by its own inner adapter, filled from network requests and restored
 * from HomeViewModel when the view is recreated. onViewCreated restores saved data and then
 * watches network state. The first usable network state schedules startInitialLoad, which runs the
 * environment check on a background thread and, if it passes, fires four requests. Their results
 * are buffered until all four finish and are then pushed into the adapters together.
 * Pull-to-refresh uses the same loaders but writes straight into the adapters, and the ViewModel's
 * hasLoadedHomeOnce flag switches the screen from first-load mode (network banner, spinner) to
 * content mode.
 */
package com.seltanix.rongle.fragment.home

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.scwang.smart.refresh.header.MaterialHeader
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.container.PlaylistDetailPanel
import com.seltanix.rongle.databinding.FragmentHomeBinding
import com.seltanix.rongle.model.PlaylistLevel
import com.seltanix.rongle.toolkit.network.NetworkManager
import com.seltanix.rongle.toolkit.network.NetworkState
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import java.io.IOException
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HomeFragment : Fragment(), MainActivity.BackPressHandler {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, so code that runs from background
     * callbacks checks _binding first.
     */
    private val binding get() = _binding!!
    /**
     * Outlives view recreation and holds the last fetched lists plus hasLoadedHomeOnce, which the
     * UI methods below branch on.
     */
    private val viewModel: HomeViewModel by viewModels()

    private var homeSectionAdapter: HomeSectionAdapter? = null

    /**
     * Debounce window for openPlaylistDetail: a tap 250 ms after the previous accepted one is
     * dropped, and one at 300 ms opens.
     */
    private val openDetailInterval = 300L
    private var lastOpenDetailTime = 0L

    /**
     * While isInitialLoading is true, the loaders stash results in the initial* buffers instead of
     * the adapters, and initialPendingApis counts down from 4 as each request completes.
     */
    private var isInitialLoading = false
    private var initialPendingApis = 0

    /**
     * Per-section results of the current initial load. They are consumed and cleared by
     * applyInitialDataToUiIfNeeded.
     */
    private var initialRecommendData: List<RecommendPlaylistItem>? = null
    private var initialTiktokData: List<RecommendPlaylistItem>? = null
    private var initialHotData: List<RecommendPlaylistItem>? = null
    private var initialHeartbeatData: List<HeartbeatSongItem>? = null

    /**
     * The adapters are lazy fragment properties, not view-bound, so the same instances keep their
     * items across view recreation. All three playlist adapters route clicks to openPlaylistDetail
     * with the same source.
     */
    private val recommendAdapter by lazy {
        RecommendPlaylistAdapter(
            mutableListOf(),
            object : RecommendPlaylistAdapter.OnItemClickListener {
                override fun onItemClick(item: RecommendPlaylistItem) {
                    openPlaylistDetail(item, "Coolme")
                }
            }
        )
    }

    private val tiktokAdapter by lazy {
        RecommendPlaylistAdapter(
            mutableListOf(),
            object : RecommendPlaylistAdapter.OnItemClickListener {
                override fun onItemClick(item: RecommendPlaylistItem) {
                    openPlaylistDetail(item, "Coolme")
                }
            }
        )
    }

    private val hotAdapter by lazy {
        RecommendPlaylistAdapter(
            mutableListOf(),
            object : RecommendPlaylistAdapter.OnItemClickListener {
                override fun onItemClick(item: RecommendPlaylistItem) {
                    openPlaylistDetail(item, "Coolme")
                }
            }
        )
    }

    /**
     * Starts empty and is filled from the SharedPreferences cache in onViewCreated or from the
     * network.
     */
    private val heartbeatAdapter by lazy { HeartbeatAdapter(mutableListOf()) }
    
    /**
     * Receives a fixed list from RecentPlaylistRepository once and is never updated in this class.
     */
    private val recentAdapter by lazy { 
        RecentPlaylistAdapter(RecentPlaylistRepository.getMockRecentPlaylists()) 
    }

    private val homeSections = mutableListOf<HomeSection>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.contentLayout.visibility = View.VISIBLE

        setupRefresh()
        setupHomeSectionsList()
        setupClickListeners()

        // 优先从 ViewModel 恢复（Fragment 重建）
        restoreFromViewModelIfPossible()
        // 尚无数据时先显示上次缓存的心动歌曲（离线时也能看到）
        if (!viewModel.hasLoadedHomeOnce) heartbeatAdapter.updateItems(loadCachedHeartbeat())

        // 注册并观察网络状态，统一在单一入口处理 UI 切换
        val nm = context?.let { NetworkManager.getInstance(it) }
        // The current state is applied immediately so the first frame is correct, and the flow
        // then delivers later changes.
        nm?.let { manager ->
            // 立即更新一次 UI
            updateNetworkUi(manager.getCurrentNetworkState())
            // 订阅后续状态变化
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                // Collection stops when the view drops below STARTED and restarts from a fresh
                // subscription each time it returns.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    manager.observeNetworkState().collect { state -> updateNetworkUi(state) }
                }
            }
        }
    }

    /**
     * Runs on every network state: after a successful load it only keeps content visible; before
     * that, it toggles the offline banner and starts loading on entry into a connected state.
     */
    private fun updateNetworkUi(state: NetworkState) {
        val previous = lastNetworkState
        lastNetworkState = state
        // The state is recorded even when detached so that the next transition compares against
        // the true previous value.
        if (!isAdded) return

        if (viewModel.hasLoadedHomeOnce) {
            binding.networkLayout.visibility = View.GONE
            binding.refreshLayout.visibility = View.VISIBLE
            return
        }

        if (state == NetworkState.NONE) {
            binding.networkLayout.visibility = View.VISIBLE
            binding.contentLayout.visibility = View.GONE
        } else {
            binding.networkLayout.visibility = View.GONE
            binding.refreshLayout.visibility = View.VISIBLE
            binding.contentLayout.visibility = View.VISIBLE
            // A load starts only on entering a connected state: null→WIFI (first call) or
            // NONE→MOBILE start it, while WIFI→MOBILE does not, which avoids duplicate loads.
            if (previous == NetworkState.NONE || previous == null) {
                binding.progressLoading.visibility = View.VISIBLE
                // Loading is shown at once, but the request is posted 350 ms later on the root
                // view.
                binding.root.postDelayed({ startInitialLoad() }, 350)
            }
        }
    }

    /**
     * Used on view recreation: if the ViewModel already holds a completed load, its lists are
     * re-applied and the content is shown without refetching.
     */
    private fun restoreFromViewModelIfPossible() {
        if (!viewModel.hasLoadedHomeOnce) return
        // Adapter errors are swallowed so the visibility changes below still run.
        try {
            viewModel.recommendData?.let { recommendAdapter.updateItems(it) }
            viewModel.tiktokData?.let { tiktokAdapter.updateItems(it) }
            viewModel.hotData?.let { hotAdapter.updateItems(it) }
            viewModel.heartbeatData?.let { heartbeatAdapter.updateItems(it) }
        } catch (_: Exception) {}

        // 已经有数据，直接显示内容
        binding.networkLayout.visibility = View.GONE
        binding.refreshLayout.visibility = View.VISIBLE
        binding.contentLayout.visibility = View.VISIBLE
        binding.progressLoading.visibility = View.GONE
        binding.tvErrors.visibility = View.GONE
        binding.btnRetry.visibility = View.GONE
    }

    private var lastNetworkState: NetworkState? = null

    /**
     * Lets child fragments consume back presses first; returning false hands the event to
     * MainActivity.
     */
    override fun onBackPressed(): Boolean {
        // 检查 Fragment 返回栈
        val fragmentManager = childFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            return true
        }
        // 如果没有子 Fragment 在返回栈中，返回 false（主 Activity 处理）
        return false
    }

    /**
     * Detection runs on a plain new thread and its result is posted back to the main thread, where
     * exactly one of the two callbacks runs unless the view has been destroyed by then.
     */
    private fun checkEnvironmentAndThen(onEnvOk: () -> Unit, onEnvFailed: (() -> Unit)? = null) {
        Thread {
            // If the fragment is already detached, the thread exits and neither callback runs.
            val ctx = context ?: return@Thread
            // Any exception from the check counts as a failure.
            val enableForInjection = try {
                val detection = Detection()
                detection.implement(ctx)
            } catch (e: Exception) {
                // 捕获检测过程中的异常，统一按检测失败处理
                false
            }

            activity?.runOnUiThread {
                // The view may have been destroyed while the thread ran, so no callback runs and
                // the binding is not touched.
                if (_binding == null) return@runOnUiThread
                if (!enableForInjection) {
                    val networkState = NetworkManager.getInstance(ctx).getCurrentNetworkState()
                    // 检测失败
                    binding.progressLoading.visibility = View.GONE
                    // Error and retry appear only when online or after an earlier load; offline
                    // first launches leave the network banner in charge.
                    if (networkState != NetworkState.NONE || viewModel.hasLoadedHomeOnce) {
                        binding.tvErrors.visibility = View.VISIBLE
                        binding.btnRetry.visibility = View.VISIBLE
                    }
                    
                    onEnvFailed?.invoke()
                } else {
                    // 检测成功，执行后续逻辑
                    onEnvOk()
                }
            }
        }.start()
    }

    /**
     * The counter is set to 4 before any request starts so that no completion can reach zero
     * early; each loader calls onComplete once per request outcome.
     */
    private fun startInitialLoad() {
        // 先进行环境检测
        checkEnvironmentAndThen(onEnvOk = {
            // 环境检查通过，开始加载数据
            binding.tvErrors.visibility = View.GONE
            binding.btnRetry.visibility = View.GONE

            initialPendingApis = 4
            isInitialLoading = true

            loadHeartbeatSongs { onOneInitialApiDone() }
            loadRecommendPlaylists { onOneInitialApiDone() }
            loadTiktokPlaylists { onOneInitialApiDone() }
            loadHotPlaylists { onOneInitialApiDone() }
        }, onEnvFailed = {
            // 环境检查失败，隐藏加载指示器并显示重试
            binding.progressLoading.visibility = View.GONE
            binding.tvErrors.visibility = View.VISIBLE
            binding.btnRetry.visibility = View.VISIBLE
        })
    }

    /**
     * Example: completions arrive 4→3→2→1→0, and only at 0 are the buffered lists applied, the
     * flag cleared and hasLoadedHomeOnce set.
     */
    private fun onOneInitialApiDone() {
        initialPendingApis -= 1
        if (initialPendingApis <= 0) {
            applyInitialDataToUiIfNeeded()
            isInitialLoading = false
            // Hides contentLayout at once; it is hidden only after the buffered lists have been
            // applied.
            hideContentLayoutWithDelay()
            viewModel.hasLoadedHomeOnce = true
        }
    }

    private fun setupClickListeners() {
        binding.ivSettings.setOnClickListener {
            (activity as? MainActivity)?.openSettingFragment()
        }

        binding.ivNotify.setOnClickListener {
            (activity as? MainActivity)?.openNotifyFragment()
        }

        binding.ivSearch.setOnClickListener {
            (activity as? MainActivity)?.openSearchFragmentWithNetworkCheck()
        }

        // 重试按钮点击事件
        binding.btnRetry.setOnClickListener {
            // Retry restores the loading state before running the same check-then-load sequence as
            // the first launch.
            binding.progressLoading.visibility = View.VISIBLE
            binding.tvErrors.visibility = View.GONE
            binding.btnRetry.visibility = View.GONE
            startInitialLoad()
        }
    }

    /**
     * Ignores taps within openDetailInterval of the last accepted one, so a double tap opens the
     * panel only once.
     */
    fun openPlaylistDetail(item: RecommendPlaylistItem, source: String = "Coolme") {
        val now = System.currentTimeMillis()
        if (now - lastOpenDetailTime < openDetailInterval) return
        lastOpenDetailTime = now

        PlaylistDetailPanel.showPanel(
            host = this,
            item = item,
            route = source,
            playlistLevel = PlaylistLevel.NORMAL
        )
    }

    private fun setupRefresh() {
        val refreshLayout = binding.refreshLayout
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableOverScrollDrag(true)
        refreshLayout.setEnableOverScrollBounce(true)
        refreshLayout.setDisableContentWhenRefresh(false)
        refreshLayout.setEnableHeaderTranslationContent(false)
        refreshLayout.setEnablePureScrollMode(false)
        refreshLayout.setEnableNestedScroll(true)
        // Both scheme colors use the same resource, and the cast is skipped if the header is not a
        // MaterialHeader.
        val materialHeader = refreshLayout.refreshHeader as? MaterialHeader
        materialHeader?.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), com.seltanix.rongle.R.color.translucent_0),
            ContextCompat.getColor(requireContext(), com.seltanix.rongle.R.color.translucent_0)
        )

        // A refresh re-runs the environment check; on failure the header is dismissed without any
        // requests.
        refreshLayout.setOnRefreshListener { layout ->
            checkEnvironmentAndThen(onEnvOk = {
                // 环境检查通过，开始刷新数据
                binding.tvErrors.visibility = View.GONE
                binding.btnRetry.visibility = View.GONE

                var pending = 4
                fun finishOne() {
                    // Closes over the local pending count, so the header is dismissed and the
                    // haptic fires only after all four loaders report.
                    pending--
                    if (pending <= 0) {
                        layout.finishRefresh()
                        val context = refreshLayout.context
                        // Haptics follow the app's own vibration setting, and
                        // FLAG_IGNORE_GLOBAL_SETTING bypasses the system touch-feedback setting.
                        if (!AppSettingsManager.isVibrationDisabled(context)) {
                            _binding?.root?.performHapticFeedback(
                                HapticFeedbackConstants.KEYBOARD_TAP,
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                            )
                        }
                    }
                }

                loadRecommendPlaylists { finishOne() }
                loadTiktokPlaylists { finishOne() }
                loadHotPlaylists { finishOne() }
                loadHeartbeatSongs { finishOne() }
            }, onEnvFailed = {
                // 环境检查失败，直接完成刷新
                layout.finishRefresh()
            })
        }
    }

    /**
     * The section order here sets the order of rows in the vertical list, and HomeSectionAdapter
     * receives all inner adapters to bind into them.
     */
    private fun setupHomeSectionsList() {
        homeSections.clear()
        homeSections.add(HomeSection(SectionType.HEARTBEAT, "每天听点好的音乐"))
        homeSections.add(HomeSection(SectionType.RECOMMEND, "推荐的歌单"))
        homeSections.add(HomeSection(SectionType.TIKTOK, "抖音精选"))
        homeSections.add(HomeSection(SectionType.HOT, "热门歌单"))

        binding.rvHomeSections.layoutManager = LinearLayoutManager(requireContext())
        homeSectionAdapter = HomeSectionAdapter(
            homeSections,
            recommendAdapter,
            tiktokAdapter,
            hotAdapter,
            heartbeatAdapter,
            recentAdapter
        )

        binding.rvHomeSections.adapter = homeSectionAdapter
    }

    /**
     * The three playlist loaders differ only in category type and item count: 20 for recommend, 12
     * for the other two.
     */
    private fun loadRecommendPlaylists(onComplete: (() -> Unit)? = null) {
        loadPlaylistsInternal("1", 20, recommendAdapter, onComplete)
    }

    private fun loadTiktokPlaylists(onComplete: (() -> Unit)? = null) {
        loadPlaylistsInternal("2", 12, tiktokAdapter, onComplete)
    }

    private fun loadHotPlaylists(onComplete: (() -> Unit)? = null) {
        loadPlaylistsInternal("3", 12, hotAdapter, onComplete)
    }

    /**
     * Sends one POST per call and reports through onComplete on the main thread whether the
     * request fails, is rejected or succeeds; which section to update is inferred from the adapter
     * passed in.
     */
    private fun loadPlaylistsInternal(
        type: String,
        count: Int,
        adapter: RecommendPlaylistAdapter,
        onComplete: (() -> Unit)? = null
    ) {
        val client = OkHttpClient()

        // A random offset from 1 to 300 inclusive, so each load or refresh may return a different
        // page.
        val start = Random.nextInt(1, 301)

        val builder = FormBody.Builder()
            .add("type", type)
            .add("start", start.toString())
            .add("count", count.toString())

        // Type "2" sends a fixed id, and the other types send the literal text "null".
        if (type == "2") {
            builder.add("id", "2189")
        } else {
            builder.add("id", "null")
        }

        val formBody = builder.build()

        val request = Request.Builder()
            .url(ApiConfig.requestLink("v0/listmaster"))
            .post(formBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure leaves the existing items and ViewModel data untouched.
                activity?.runOnUiThread { onComplete?.invoke() }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    activity?.runOnUiThread { onComplete?.invoke() }
                    return
                }

                // The body can be read only once, so it is copied into a string before the
                // response is closed.
                val bodyString = response.body?.string()
                response.close()

                // 没有响应体时只结束回调，不更新数据
                if (bodyString == null) {
                    activity?.runOnUiThread { onComplete?.invoke() }
                    return
                }

                val data = try {
                    val gson = Gson()
                    val parsed = gson.fromJson(bodyString, RecommendPlaylistResponse::class.java)
                    // Unparseable JSON or a missing data field becomes an empty list, which,
                    // unlike a failed request, replaces the section's items.
                    parsed?.data ?: emptyList()
                } catch (e: Exception) {
                    emptyList<RecommendPlaylistItem>()
                }

                activity?.runOnUiThread {
                    try {
                        // isInitialLoading is read on the main thread when the result arrives, so
                        // it decides between buffering and direct update.
                        if (isInitialLoading) {
                            // The adapter is compared against the three instances to choose the
                            // matching buffer and ViewModel field.
                            if (adapter == recommendAdapter) {
                                initialRecommendData = data
                                viewModel.recommendData = data
                            } else if (adapter == tiktokAdapter) {
                                initialTiktokData = data
                                viewModel.tiktokData = data
                            } else if (adapter == hotAdapter) {
                                initialHotData = data
                                viewModel.hotData = data
                            }
                        } else {
                            adapter.updateItems(data)
                            if (adapter == recommendAdapter) {
                                viewModel.recommendData = data
                            } else if (adapter == tiktokAdapter) {
                                viewModel.tiktokData = data
                            } else if (adapter == hotAdapter) {
                                viewModel.hotData = data
                            }
                        }
                    } catch (_: Exception) {
                    }

                    onComplete?.invoke()
                }
            }
        })
    }

    /**
     * Fetches a fixed song list by GET and follows the same completion rules as
     * loadPlaylistsInternal.
     */
    private fun loadHeartbeatSongs(onComplete: (() -> Unit)? = null) {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(ApiConfig.requestLink("openapi/c?id=735209889"))
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread { onComplete?.invoke() }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    activity?.runOnUiThread { onComplete?.invoke() }
                    return
                }

                val bodyString = response.body?.string()
                response.close()

                // 没有响应体时只结束回调，不更新数据
                if (bodyString == null) {
                    activity?.runOnUiThread { onComplete?.invoke() }
                    return
                }

                // Parse failures yield an empty list that still overwrites the cache, the stored
                // songs and the adapter.
                val fullList: List<HeartbeatSongItem> = try {
                    val gson = Gson()
                    val array = gson.fromJson(bodyString, Array<HeartbeatSongItem>::class.java)
                    array?.toList().orEmpty()
                } catch (e: Exception) {
                    emptyList<HeartbeatSongItem>()
                }

                // Only the first 20 items are shown, cached and saved.
                val displayList = fullList.take(20)

                // Runs on the OkHttp thread. requireContext throws when detached, and
                // saveCachedHeartbeat swallows that.
                saveCachedHeartbeat(displayList)

                // Persist the song list
                val songs = displayList.mapIndexed { index, item ->
                    Song(index.toLong(), item.albumid ?: "", item.songname ?: "", item.artist ?: "", "Heartbeat", 0)
                }
                // Each Song gets its list index as id and empty strings for null fields, saved
                // under the "Heartbeat.json" / "HeartbeatList" keys.
                context?.let { SongStorageManager.getInstance(it).saveCurrentSongs("Heartbeat.json", "HeartbeatList", songs) }

                activity?.runOnUiThread {
                    if (isInitialLoading) {
                        initialHeartbeatData = displayList
                        viewModel.heartbeatData = displayList
                    } else {
                        heartbeatAdapter.updateItems(displayList)
                        viewModel.heartbeatData = displayList
                    }

                    onComplete?.invoke()
                }
            }
        })
    }

    /**
     * For each section the data from this load wins; if that request produced nothing, the
     * ViewModel's earlier list is used, and if both are null the adapter is left as is.
     */
    private fun applyInitialDataToUiIfNeeded() {
        initialRecommendData?.let {
            try { recommendAdapter.updateItems(it) } catch (_: Exception) {}
        } ?: viewModel.recommendData?.let {
            try { recommendAdapter.updateItems(it) } catch (_: Exception) {}
        }

        initialTiktokData?.let {
            try { tiktokAdapter.updateItems(it) } catch (_: Exception) {}
        } ?: viewModel.tiktokData?.let {
            try { tiktokAdapter.updateItems(it) } catch (_: Exception) {}
        }

        initialHotData?.let {
            try { hotAdapter.updateItems(it) } catch (_: Exception) {}
        } ?: viewModel.hotData?.let {
            try { hotAdapter.updateItems(it) } catch (_: Exception) {}
        }

        initialHeartbeatData?.let {
            try { heartbeatAdapter.updateItems(it) } catch (_: Exception) {}
        } ?: viewModel.heartbeatData?.let {
            try { heartbeatAdapter.updateItems(it) } catch (_: Exception) {}
        }

        // Buffers are cleared so a later initial load cannot reuse stale results.
        initialRecommendData = null
        initialTiktokData = null
        initialHotData = null
        initialHeartbeatData = null
    }

    /**
     * Returns quietly once the view is gone. The alpha is reset to 1 whenever the layout is
     * hidden.
     */
    private fun hideContentLayoutWithDelay() {
        val v = _binding?.contentLayout ?: return
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.GONE
            v.alpha = 1f
        }
    }

    private fun loadCachedHeartbeat(): List<HeartbeatSongItem> {
        // Mode 0 is a private preferences file, and a missing key gives an empty list.
        val prefs = requireContext().getSharedPreferences("heartbeat_cache", 0)
        val json = prefs.getString("list", null) ?: return emptyList()
        return try {
            val gson = Gson()
            gson.fromJson(json, Array<HeartbeatSongItem>::class.java)?.toList().orEmpty()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Stores the list as JSON under the same key that loadCachedHeartbeat reads, and apply()
     * writes it asynchronously.
     */
    private fun saveCachedHeartbeat(list: List<HeartbeatSongItem>) {
        try {
            val prefs = requireContext().getSharedPreferences("heartbeat_cache", 0)
            val gson = Gson()
            val json = gson.toJson(list)
            prefs.edit().putString("list", json).apply()
        } catch (_: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding after the view is destroyed lets late callbacks detect that state
        // through _binding == null.
        _binding = null
    }
}
