/*
 * Drives the now-playing screen from the stored queue and present song. refreshQueue rotates the
 * queue so the present song comes first, then wires the transport buttons, seek slider, play-mode
 * toggle, cover card, quality card, share and favorite buttons, and both lyric views to that song.
 * applyLyricUpdateMode is re-run after every lifecycle, visibility or panel change; each time, it
 * leaves at most one of the main lyric view and the secondary lyric panel bound to the player. A
 * view-scoped coroutine polls position and duration for the slider. The player listener,
 * lyric-saved receiver and status bar token live only as long as the view.
 */
package com.seltanix.rongle.fragment.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player

import bm.component.LyricsTranslator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.Application
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.activity.LyricEditorActivity
import com.seltanix.rongle.databinding.FragmentPlayerBinding
import com.seltanix.rongle.toolkit.LogicalCode
import com.seltanix.rongle.toolkit.musickit.PlaybackNavigator
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.InsetsApplyUtil
import com.seltanix.rongle.util.LrcStyleManager
import com.seltanix.rongle.util.LyricFetcher
import com.seltanix.rongle.util.LyricTranslateTool
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import com.seltanix.rongle.util.StatusBarIconUtil
import com.seltanix.rongle.widget.LyricView
import com.seltanix.rongle.widget.ShareDialogs
import com.seltanix.rongle.widget.SliderView

import java.io.File

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job

/**
 * Implements MainActivity.BackPressHandler so that a back press first closes the secondary lyric
 * panel when it is open.
 */
class PlayerFragment : Fragment(), MainActivity.BackPressHandler {

    /**
     * Holds a value only between onCreateView and onDestroyView. The binding getter throws while
     * it is null, so callbacks that can outlive the view read _binding with safe calls instead.
     */
    private var _binding: FragmentPlayerBinding? = null
    private val binding get() = _binding!!

    /**
     * The single polling coroutine. startProgressUpdater cancels and replaces it, and onPause,
     * hiding and onDestroyView cancel it.
     */
    private var progressJob: Job? = null

    private fun isAppInForeground(): Boolean = Application.isInForeground

    private fun isScreenInteractive(): Boolean = Application.isScreenInteractive
    /**
     * Timestamps of the Queue and Present lists as last seen by refreshQueue. When both still
     * match storage, the full rebuild is skipped. Resetting them to 0 forces a rebuild unless the
     * stored timestamps are themselves 0.
     */
    private var lastQueueTimestamp = 0L
    private var lastPresentTimestamp = 0L
    /**
     * Playback position captured before a quality switch. The player listener applies it once the
     * new source is ready and playing, then clears it. A value of 0 means there is nothing to
     * restore.
     */
    private var pendingSeekPositionMs: Long = 0L
    /**
     * True while the slider is being dragged, so the progress loop does not move the thumb or
     * overwrite the time label under the user's finger.
     */
    private var isUserSeeking = false

    /**
     * Last mode string that was logged, so each mode is logged once per change instead of on every
     * call.
     */
    private var lastLyricModeLog: String? = null
    private val progressLogicTag = "进度更新逻辑"

    /**
     * Token returned by StatusBarIconUtil.invert when the secondary panel opens. It is handed back
     * to restore and cleared when the panel closes or the view is destroyed.
     */
    private var secondaryLyricsStatusBarToken: StatusBarIconUtil.Token? = null

    /**
     * Checks run in a fixed order: hidden, then app in background, then screen off. Each of these
     * unbinds both lyric views. Only when all pass does the visible panel decide the binding. For
     * example, shown, foreground, screen on and panel visible leads to main unbound and secondary
     * bound to the player.
     */
    private fun applyLyricUpdateMode() {
        val player = MusicPlayerManager.player
        val secondaryRoot = _binding?.incLrc?.root
        val secondaryVisible = secondaryRoot != null && secondaryRoot.visibility == View.VISIBLE
        // Null when the included layout has no lyric_view; every call on it is a safe call.
        val secondaryView = _binding?.incLrc?.root?.findViewById<LyricView>(R.id.lyric_view)

        if (isHidden) {
            binding.lyric.setPlayer(null)
            secondaryView?.bindToPlayer(null)
            if (lastLyricModeLog != "STOP_ALL_FRAGMENT_HIDDEN") {
                Log.d(progressLogicTag, "LyricMode=STOP_ALL_FRAGMENT_HIDDEN")
                lastLyricModeLog = "STOP_ALL_FRAGMENT_HIDDEN"
            }
            return
        }

        if (!isAppInForeground()) {
            // 切到后台/退到桌面：两套都停（包括二级）
            binding.lyric.setPlayer(null)
            secondaryView?.bindToPlayer(null)
            if (lastLyricModeLog != "STOP_ALL_BACKGROUND") {
                Log.d(progressLogicTag, "LyricMode=STOP_ALL_BACKGROUND")
                lastLyricModeLog = "STOP_ALL_BACKGROUND"
            }
            return
        }

        if (!isScreenInteractive()) {
            // 息屏：两套都停（包括二级）
            binding.lyric.setPlayer(null)
            secondaryView?.bindToPlayer(null)
            if (lastLyricModeLog != "STOP_ALL_SCREEN_OFF") {
                Log.d(progressLogicTag, "LyricMode=STOP_ALL_SCREEN_OFF")
                lastLyricModeLog = "STOP_ALL_SCREEN_OFF"
            }
            return
        }

        // Visibility is read directly, so during a close fade the panel still counts as VISIBLE.
        // The fade's end action sets GONE first and then calls this method again, which moves the
        // binding back to the main view.
        if (secondaryVisible) {
            binding.lyric.setPlayer(null)
            secondaryView?.bindToPlayer(player)
            if (lastLyricModeLog != "SECONDARY_ACTIVE") {
                Log.d(progressLogicTag, "LyricMode=SECONDARY_ACTIVE")
                lastLyricModeLog = "SECONDARY_ACTIVE"
            }
        } else {
            binding.lyric.setPlayer(player)
            secondaryView?.bindToPlayer(null)
            if (lastLyricModeLog != "PRIMARY_ACTIVE") {
                Log.d(progressLogicTag, "LyricMode=PRIMARY_ACTIVE")
                lastLyricModeLog = "PRIMARY_ACTIVE"
            }
        }
    }

    /**
     * Key of the latest lyric fetch in the form route_songId, for example "Cloud_42". A fetch
     * result is dropped when the key has changed by the time it arrives.
     */
    private var currentLyricRequestKey: String? = null
    /**
     * Cover path reported by PlayerGadget.updateNowPlayingViews. It is reused for the secondary
     * panel's images and for the notification after a quality switch.
     */
    private var lastCoverPath: String? = null

    /**
     * Zeroing both timestamps makes the following refreshQueue take the full rebuild path even if
     * storage is unchanged.
     */
    fun notifyQueueUpdated() {
        lastQueueTimestamp = 0L
        lastPresentTimestamp = 0L
        refreshQueue()
    }

    /**
     * 仅重新加载“二级歌词”内容。
     * 使用当前 Present 的 songId 从本地缓存读取歌词，随后把歌词 text 加载到二级 lyric_view。
     */
    fun reloadSecondaryLyricOnly() {
        // Returns silently when there is no context, no view, no present song, a local route, an
        // empty songId, no cached path, a missing file, or a read error. In each of these cases
        // the panel keeps its current text.
        val ctx = context ?: return
        val incLrc = _binding?.incLrc ?: return
        val song = PlayerGadget.getCurrentPresentSong(ctx) ?: return
        if (song.route.equals("local", true)) return
        // Null or empty routes become "default", the same derivation used by refreshQueue and the
        // saved-lyric receiver, so all three resolve the same cached path.
        val route = song.route?.takeIf { it.isNotEmpty() } ?: "default"
        val songId = song.songId
        if (songId.isEmpty()) return

        val localPath = LyricFetcher.getLocalLyricPath(ctx, route, songId)
        if (!localPath.isNullOrEmpty()) {
            val f = File(localPath)
            if (f.exists()) {
                val content = try {
                    f.readText()
                } catch (_: Exception) {
                    return
                }
                val lv = incLrc.root.findViewById<LyricView>(R.id.lyric_view)
                lv?.loadLyric(content)
            }
        }
    }

    /** 歌词编辑器保存的是当前歌曲时，重新加载播放页与二级歌词 */
    private val lyricSavedReceiver = object : BroadcastReceiver() {
        // Acts only when both the song id and the route extras equal the present song's, with the
        // route normalized to "default" as elsewhere. The main view is then reloaded from the
        // cached path and the panel from the file text.
        override fun onReceive(context: Context?, intent: Intent?) {
            val ctx = this@PlayerFragment.context ?: return
            val song = PlayerGadget.getCurrentPresentSong(ctx) ?: return
            val route = song.route?.takeIf { it.isNotEmpty() } ?: "default"
            if (intent?.getStringExtra(LyricEditorActivity.EXTRA_SONG_ID) != song.songId ||
                intent.getStringExtra(LyricEditorActivity.EXTRA_ROUTE) != route) return
            LyricFetcher.getLocalLyricPath(ctx, route, song.songId)?.let { _binding?.lyric?.setLrcFile(it) }
            reloadSecondaryLyricOnly()
        }
    }

    /**
     * Returns false when there is no view or the panel is not visible, leaving the back press to
     * the activity. Otherwise it returns true at once, while the panel finishes hiding 200 ms
     * later.
     */
    override fun onBackPressed(): Boolean {
        val incLrcRoot = _binding?.incLrc?.root ?: return false
        if (incLrcRoot.visibility != View.VISIBLE) return false

        incLrcRoot.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                // GONE is set before applyLyricUpdateMode so that the rebinding sees the panel as
                // closed. Alpha is reset so the hidden view is not left transparent.
                incLrcRoot.visibility = View.GONE
                incLrcRoot.alpha = 1f
                StatusBarIconUtil.restore(requireActivity(), secondaryLyricsStatusBarToken)
                secondaryLyricsStatusBarToken = null
                applyLyricUpdateMode()
            }
            .start()
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container; the fragment manager adds the returned
        // root.
        _binding = FragmentPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Everything registered here is tied to the view's lifetime and undone in onDestroyView, so
     * each view registers the listener and the receiver once.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 系统导航栏 inset 下移（仅底部）：避免播放器控制区/二级歌词底部被遮挡
        InsetsApplyUtil.applySystemBarsBottomInsetToMarginBottomById(binding.root, R.id.Control_view)
        InsetsApplyUtil.applySystemBarsBottomInsetToMarginBottomById(binding.incLrc.root, R.id.bottom_actions)

        // 注册共享监听器
        MusicPlayerManager.addListener(playerListener)

        // 视图存在期间接收歌词保存广播（不导出）
        val lyricSavedFilter = IntentFilter(LyricEditorActivity.ACTION_LYRIC_SAVED)
        // The overload that takes RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU). Older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(lyricSavedReceiver, lyricSavedFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(lyricSavedReceiver, lyricSavedFilter)
        }

        // 绑定质量点击
        binding.incCard.cardQuality.setOnClickListener {
            showQualityChooseForCurrentSong()
        }

        refreshQueue() // 初始化刷新
    }

    /**
     * refreshQueue runs first so the views hold the current song before the poller and lyric
     * binding start. The poller is started whenever the fragment is not hidden; its loop then
     * checks the foreground and screen flags on each tick.
     */
    override fun onResume() {
        super.onResume()
        refreshQueue()
        Log.d(progressLogicTag, "PlayerFragment.onResume fg=${isAppInForeground()} screen=${isScreenInteractive()} hidden=$isHidden")
        if (!isHidden) startProgressUpdater()
        applyLyricUpdateMode()
    }

    /**
     * Re-evaluates the lyric binding from the shared foreground and screen flags after stopping
     * the poller.
     */
    override fun onPause() {
        super.onPause()
        Log.d(progressLogicTag, "PlayerFragment.onPause -> cancel progress")
        progressJob?.cancel()
        progressJob = null
        applyLyricUpdateMode()
    }

    /**
     * On showing, the poller is started only if the app is foreground and the screen is on, unlike
     * onResume. On hiding, applyLyricUpdateMode unbinds both lyric views.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            Log.d(progressLogicTag, "PlayerFragment visible -> progress/lyrics resume decision")
            // Fragment重新显示时刷新队列
            refreshQueue()
            // 恢复进度更新：仅前台且亮屏时才恢复；息屏/后台不启动
            if (isAppInForeground() && isScreenInteractive()) startProgressUpdater()
            applyLyricUpdateMode()
        } else {
            Log.d(progressLogicTag, "PlayerFragment hidden -> stop progress + stop both lyrics")
            // Fragment隐藏时取消进度更新
            progressJob?.cancel()
            progressJob = null
            applyLyricUpdateMode()
        }
    }

    /*
        负责将 "QueueList" 和 "Present" 基于业务逻辑，置换到内存正确位序，并刷新播放界面。
     */
    private fun refreshQueue() {
        // Fast path: when both list timestamps are unchanged, only the quality label and the panel
        // cover are refreshed. Otherwise the queue is rotated so the present song is first, the
        // rotated list's first song is taken as currentSong, and every control is rebound to it.
        // For example, queue [A,B,C,D] with C present becomes [C,D,A,B], so currentSong is C.
        val storage = SongStorageManager.getInstance(requireContext())
        val currentQueueTimestamp = storage.getListTimestamp("Queue.json", "QueueList")
        val currentPresentTimestamp = storage.getListTimestamp("Present.json", "PresentData")

        if (currentQueueTimestamp == lastQueueTimestamp && currentPresentTimestamp == lastPresentTimestamp) {
            // 队列未变：仍刷新音质显示，并确保二级封面已加载
            val presentSong = PlayerGadget.getCurrentPresentSong(requireContext())
            updateTopCardQuality(presentSong?.route)
            ensureSecondaryCoverLoaded()
            return
        }
        lastQueueTimestamp = currentQueueTimestamp
        lastPresentTimestamp = currentPresentTimestamp

        val queueList = storage.getSongs("Queue.json", "QueueList").toMutableList()
        val presentSong = PlayerGadget.getCurrentPresentSong(requireContext())

        // 把当前播放歌曲作为起始 index，对队列进行切段 + 拼接整理
        if (presentSong != null && queueList.isNotEmpty()) {
            // Matches by songId only; when an id appears more than once, the first occurrence is
            // used.
            val index = queueList.indexOfFirst { it.songId == presentSong.songId }

            if (index >= 0) { // 找到当前歌曲时才重排队列
                // The two subList views are copied into a new list before queueList is cleared,
                // because clearing the backing list would invalidate them.
                val sortedList = ArrayList<Song>().apply {
                    addAll(queueList.subList(index, queueList.size))
                    addAll(queueList.subList(0, index))
                }
                queueList.clear()
                queueList.addAll(sortedList)
            }
        }

        // Null when the queue is empty. If the present song was not found, this is simply the
        // first stored song.
        val currentSong = queueList.getOrNull(0)

        // 上一首/下一首：先预览目标歌曲，再实际切歌
        binding.previousButton.setOnClickListener {
            previewTargetSong(false)
            PlaybackNavigator.playPrevious(requireContext())
        }
        binding.nextButton.setOnClickListener {
            previewTargetSong(true)
            PlaybackNavigator.playNext(requireContext())
        }

        // 播放/暂停
        binding.playPauseLayout.setOnClickListener {
            if (MusicPlayerManager.isPlaying()) {
                MusicPlayerManager.pause()
                binding.playPauseButton.setImageResource(R.drawable.play_24)
            } else {
                if (MusicPlayerManager.getDuration() <= 0 && currentSong != null) {
                    PlaybackNavigator.playSongDirect(requireContext(), currentSong)
                } else {
                    MusicPlayerManager.resume()
                }
                binding.playPauseButton.setImageResource(R.drawable.round_pause)
            }
        }

        // （回放当前图标状态）
        binding.playPauseButton.setImageResource(
            if (MusicPlayerManager.isPlaying()) R.drawable.round_pause else R.drawable.play_24
        )

        setupSeekBar()

        // Mode values: 0 is list loop, 1 is shuffle, 2 is single repeat. The click cycles 0 to 1
        // to 2 to 0, and any unexpected stored value also moves to 0.
        val currentMode = AppSettingsManager.getPlayMode(requireContext())
        updatePlayModeUI(currentMode)

        binding.state.setOnClickListener {
            val cm = AppSettingsManager.getPlayMode(requireContext())
            val newMode = when (cm) {
                0 -> 1 // 0->1：随机播放
                1 -> 2 // 1->2：单曲循环
                else -> 0 // 2->0：列表循环
            }
            AppSettingsManager.setPlayMode(requireContext(), newMode)
            updatePlayModeUI(newMode)
        }

        // Both views are bound here; applyLyricUpdateMode below unbinds whichever should not be
        // active.
        binding.lyric.setPlayer(MusicPlayerManager.player)
        binding.lyric.setLyricTextAlignment(1)
        binding.lyric.setLyricTextSize(20)

        val lv = binding.incLrc.root.findViewById<LyricView>(R.id.lyric_view)
        LrcStyleManager.applyTo(requireContext(), lv)

        lv.bindToPlayer(MusicPlayerManager.player)
        // A tapped lyric line seeks the player to that line's timestamp in milliseconds.
        lv.setOnLineClickListener(object : LyricView.OnLineClickListener {
            override fun onLineClick(timeMs: Long) {
                MusicPlayerManager.seekTo(timeMs)
            }
        })

        // 补一次：列表刷新后立即校正歌词模式
        applyLyricUpdateMode()

        // With an empty songId on a non-local song, no lyric is loaded and both views keep their
        // previous content.
        if (currentSong != null) {
            // Cleared on every rebuild with a song, so a fetch started for an earlier song is
            // dropped even when this song's lyric comes from the cache.
            currentLyricRequestKey = null
            if (currentSong.route.equals("local", true)) {
                binding.lyric.showMessage("本地音乐不提供歌词")
                lv.loadLyric("[00:00.00]本地音乐不提供歌词")
            } else if (currentSong.songId.isNotEmpty()) {
                val routeName = currentSong.route?.takeIf { it.isNotEmpty() } ?: "default"
                val songId = currentSong.songId

                val localPath = LyricFetcher.getLocalLyricPath(requireContext(), routeName, songId)
                // The main view reads the lyric from the path. The panel gets the file text, and a
                // read failure leaves the panel unchanged.
                if (!localPath.isNullOrEmpty()) {
                    binding.lyric.setLrcFile(localPath)
                    val f = File(localPath)
                    if (f.exists()) runCatching { f.readText() }.getOrNull()?.let { lv.loadLyric(it) }
                } else {
                    binding.lyric.showLoading()
                    lv.loadLyric("[00:00.00]正在获取歌词...")

                    // Checked again in the callback, so only the fetch for the song currently
                    // shown can fill the views.
                    val requestKey = "${routeName}_$songId"
                    currentLyricRequestKey = requestKey
                    // Work on the views is posted with runOnUiThread and rechecked there. isAdded
                    // guards requireActivity, the key drops results for a song no longer shown,
                    // and the null check covers a destroyed view. An empty path shows the
                    // not-found state in both views.
                    LyricFetcher.fetchAndStoreLyric(
                        requireContext(),
                        routeName,
                        songId,
                        currentSong.songName,
                        currentSong.songArtist
                    ).thenAccept { path ->
                        if (!isAdded) return@thenAccept
                        requireActivity().runOnUiThread {
                            if (requestKey != currentLyricRequestKey) return@runOnUiThread
                            if (_binding == null) return@runOnUiThread
                            if (!path.isNullOrEmpty()) {
                                binding.lyric.setLrcFile(path)
                                val f = File(path)
                                if (f.exists()) runCatching { f.readText() }.getOrNull()?.let { lv.loadLyric(it) }
                            } else {
                                binding.lyric.showMistake()
                                lv.loadLyric("[00:00.00]未找到歌词")
                            }
                        }
                    }
                }
            }

            // Rebound on each rebuild so the favorite state follows currentSong.
            PlayerGadget.bindFavoriteButton(requireContext(), viewLifecycleOwner, binding.favoriteButton, currentSong)

            // Local songs get a disabled, half-transparent share button with no listener, matching
            // the quality card. Otherwise a null name or artist becomes an empty string and a null
            // route becomes "CoolMe"; an empty id shows a toast instead of the dialog.
            val shareButton = binding.shareButton
            if (currentSong.route.equals("local", true)) {
                shareButton.isEnabled = false
                shareButton.isClickable = false
                shareButton.alpha = 0.5f
                shareButton.setOnClickListener(null)
            } else {
                shareButton.isEnabled = true
                shareButton.isClickable = true
                shareButton.alpha = 1.0f
                shareButton.setOnClickListener {
                    val songId = currentSong.songId
                    if (!songId.isNullOrEmpty()) {
                        val songName = currentSong.songName ?: ""
                        val songAuthor = currentSong.songArtist ?: ""
                        val songRoute = currentSong.route ?: "CoolMe"
                        ShareDialogs.openDialog(requireContext(), songName, songAuthor, songRoute, songId)
                    } else {
                        Toast.makeText(requireContext(), "无法获取歌曲ID，无法生成分享卡片", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Closing mirrors onBackPressed. Opening sets alpha 0 and VISIBLE before
        // applyLyricUpdateMode so the binding moves to the panel, then fades in over 220 ms.
        binding.lyricsButton.setOnClickListener {
            val incLrcRoot = binding.incLrc.root

            if (incLrcRoot.visibility == View.VISIBLE) {
                incLrcRoot.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        incLrcRoot.visibility = View.GONE
                        incLrcRoot.alpha = 1f
                        StatusBarIconUtil.restore(requireActivity(), secondaryLyricsStatusBarToken)
                        secondaryLyricsStatusBarToken = null
                        applyLyricUpdateMode()
                    }
                    .start()
            } else {
                // 进入二级歌词：反转状态栏图标颜色
                incLrcRoot.alpha = 0f
                incLrcRoot.visibility = View.VISIBLE

                // The token is taken only when none is held, so repeated opens do not invert the
                // icons twice or lose the first token.
                if (secondaryLyricsStatusBarToken == null) {
                    secondaryLyricsStatusBarToken = StatusBarIconUtil.invert(requireActivity())
                }

                ensureSecondaryCoverLoaded()
                lv.scrollToCurrentLineImmediate()
                applyLyricUpdateMode()

                // The style and translate listeners are set again on each open, replacing the
                // previous ones.
                val lrc_style = incLrcRoot.findViewById<MaterialCardView>(R.id.lrc_style)

                lrc_style.setOnClickListener {
                    PlayerDialogs.showLyricStyleDialog(requireActivity())
                }

                // 翻译：先按歌词给出建议，需要时经 MyMemory 翻译，译文逐行合并在原时间戳下
                val translateContent = incLrcRoot.findViewById<MaterialCardView>(R.id.translate_content)
                val translateLoading = incLrcRoot.findViewById<View>(R.id.translate_loading)
                // toastSuggestion returning false ends the click without translating. The loading
                // view stays shown until translate returns. The coroutine is view-scoped, so it is
                // cancelled if the view is destroyed first.
                translateContent.setOnClickListener {
                    val raw = lv.getRawLyric()
                    if (!LyricTranslateTool.toastSuggestion(requireContext(), raw, lv.hasBilingualTranslation())) return@setOnClickListener
                    translateLoading.visibility = View.VISIBLE
                    viewLifecycleOwner.lifecycleScope.launch {
                        val merged = LyricsTranslator.translate(raw.orEmpty())
                        translateLoading.visibility = View.GONE
                        // 翻译期间已换歌（显示的歌词已不是送去翻译的那份）则丢弃译文
                        if (merged.isNotBlank() && lv.getRawLyric() == raw) lv.loadLyric(merged)
                    }
                }

                incLrcRoot.animate()
                    .alpha(1f)
                    .setDuration(220)
                    .start()
            }
        }

        // 只有真正有歌时，才能去翻动封面涂装
        if (currentSong != null) {
            // Cover width is the screen width minus 80dp of margins. For example, 1080 px at
            // density 2.75 gives 80dp = 220 px, so the cover is 860 px wide.
            val incCard = binding.incCard
            val iconCard = incCard.cardView
            val ivCover = incCard.ivCover

            val displayMetrics = resources.displayMetrics
            val margins = 40f * 2
            val imageWidthPx = displayMetrics.widthPixels -
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margins, displayMetrics).toInt()

            PlayerGadget.updateNowPlayingViews(
                requireContext(),
                viewLifecycleOwner,
                iconCard,
                ivCover,
                incCard.name,
                incCard.artist,
                incCard.ivTypeIcon,
                imageWidthPx,
                binding.incLrc.root,
                currentSong
            ) { coverPath ->
                lastCoverPath = coverPath
            }

            // 刷新数据后立即无条件更新质量按钮显示
            updateTopCardQuality(currentSong.route)
        }

        // Opens the play queue dialog for the hosting activity.
        binding.playlistButton.setOnClickListener {
            PlayerDialogs.showPlayQueue(requireActivity())
        }

        binding.moreButton.setOnClickListener {
            PlayerDialogs.showMoreFeatures(this)
        }

        // Passes 10_000 to PlayerGadget.seekBy on each click.
        binding.k10.setOnClickListener {
            PlayerGadget.seekBy(10_000)
        }
    }

    /**
     * - 下一首：切到目标歌曲
     * - 上一首：切到上一首歌曲
     * 只更新 UI，不修改真正的 Queue/Present，也不触发实际切歌逻辑。
     */
    private fun previewTargetSong(isNext: Boolean) {
        // Reads the stored queue order, not the rotated one. It stops when there is no present
        // song, the queue is empty, the mode is not 0, or the present song is absent from the
        // queue.
        val ctx = context ?: return
        val storage = SongStorageManager.getInstance(ctx)
        val currentSong = PlayerGadget.getCurrentPresentSong(ctx) ?: return
        val queueList = storage.getSongs("Queue.json", "QueueList")
        if (queueList.isEmpty()) return

        val playMode = AppSettingsManager.getPlayMode(ctx)

        // 仅列表循环时提前预览；随机播放/单曲循环不预览
        if (playMode != 0) return

        val currentIndex = queueList.indexOfFirst { it.songId == currentSong.songId }
        if (currentIndex == -1) return

        // Wraps at both ends. With 5 songs, next from index 4 goes to 0 and previous from index 0
        // goes to 4.
        val lastIndex = queueList.lastIndex
        // 列表循环：下一首/上一首正常循环
        val targetIndex = if (isNext) {
            if (currentIndex >= lastIndex) 0 else currentIndex + 1
        } else {
            if (currentIndex <= 0) lastIndex else currentIndex - 1
        }

        val targetSong = queueList.getOrNull(targetIndex) ?: return
        val songName = targetSong.songName ?: ""
        val songArtist = targetSong.songArtist ?: ""

        // Only the text, quality label and route icon change here; the cover stays until the real
        // switch triggers a rebuild.
        val incCard = binding.incCard
        incCard.name.text = songName
        incCard.artist.text = songArtist
        updateTopCardQuality(targetSong.route)

        // Route strings are compared case-sensitively here; any other value, including null, gets
        // the default icon.
        val typeIcon = when (targetSong.route) {
            "CoolMe" -> R.drawable.coolme_icon
            "Cloud" -> R.drawable.cloud_icon
            else -> R.drawable.rongle_icon
        }
        incCard.ivTypeIcon.setImageResource(typeIcon)

        val incLrcRoot = binding.incLrc.root
        val lrcName = incLrcRoot.findViewById<TextView>(R.id.name)
        val lrcArtist = incLrcRoot.findViewById<TextView>(R.id.artist)
        lrcName?.text = songName
        lrcArtist?.text = songArtist
    }

    /**
     * Undoes what onViewCreated and the panel set up: the status bar token, the shared player
     * listener and the receiver. It then cancels the poller before the binding is cleared.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        StatusBarIconUtil.restore(requireActivity(), secondaryLyricsStatusBarToken)
        secondaryLyricsStatusBarToken = null
        MusicPlayerManager.removeListener(playerListener)
        requireContext().unregisterReceiver(lyricSavedReceiver)
        progressJob?.cancel()
        _binding = null
    }

    /**
     * 设置进度条拖动监听：拖动时更新时间显示，松手后跳转到对应位置
     */
    private fun setupSeekBar() {
        // Slider values are milliseconds, because the poller sets the maximum to the duration.
        // Dragging only updates the time label; the seek is issued once, when the touch ends.
        binding.seekBarView.setOnSliderChangeListener(object : SliderView.OnSliderChangeListener {
            override fun onProgressChanged(slider: SliderView, progress: Float, fromUser: Boolean) {
                if (fromUser) {
                    if (!isUserSeeking) isUserSeeking = true
                    binding.progressCurrentTime.text = PlayerGadget.formatTime(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(slider: SliderView) {
                isUserSeeking = true
            }

            override fun onStopTrackingTouch(slider: SliderView) {
                val time = slider.getProgress().toLong()
                MusicPlayerManager.seekTo(time)
                binding.progressCurrentTime.text = PlayerGadget.formatTime(time)
                isUserSeeking = false
            }
        })
    }

    /**
     * 定时更新播放进度，仅在前台可见时刷新
     */
    private fun startProgressUpdater() {
        // 确保不会重复启动多个定时器
        progressJob?.cancel()
        
        // 使用 viewLifecycleOwner.lifecycleScope 来确保和视图生命周期绑定
        progressJob = viewLifecycleOwner.lifecycleScope.launch {
            // Ticks every 1000 ms while shown, foreground and screen on, and every 800 ms
            // otherwise. This lets it resume without a restart when conditions return; it only
            // stops when the job is cancelled.
            var lastLogState: String? = null
            while (isActive) {
                // 只在前台、未息屏、不在隐藏模式下更新进度
                if (isAppInForeground() && isScreenInteractive() && !isHidden) {
                    if (lastLogState != "RUN") {
                        Log.d(progressLogicTag, "ProgressUpdater=RUN")
                        lastLogState = "RUN"
                    }
                    // Position is capped at the duration, so 185200 against 185000 shows 185000.
                    // With a duration of 0 or less, nothing on screen changes. The total time
                    // keeps updating during a drag; only the thumb and current time are held.
                    val duration = MusicPlayerManager.getDuration()
                    val position = MusicPlayerManager.getCurrentPosition()

                    withContext(Dispatchers.Main) {
                        if (duration > 0) {
                            binding.seekBarView.setMaxValue(duration.toFloat())
                            val safePos = position.coerceAtMost(duration)
                            if (!isUserSeeking) {
                                binding.seekBarView.setProgress(safePos.toFloat())
                                binding.progressCurrentTime.text =
                                    PlayerGadget.formatTime(safePos)
                            }
                            binding.progressTotalTime.text = PlayerGadget.formatTime(duration)
                        }
                    }
                    delay(1000L)
                } else {
                    val state = "PAUSE(fg=${isAppInForeground()} screen=${isScreenInteractive()} hidden=${isHidden})"
                    if (lastLogState != state) {
                        Log.d(progressLogicTag, "ProgressUpdater=$state")
                        lastLogState = state
                    }
                    delay(800L)
                }
            }
        }
    }

    /**
     * Mode 1 shows the shuffle icon; every other mode shows repeat. Mode 2 adds a "1" overlay, and
     * INVISIBLE keeps the overlay's layout space when hidden.
     */
    private fun updatePlayModeUI(mode: Int) {
        val iconResId =
            if (mode == 1) R.drawable.shuffle else R.drawable.repeat_24

        binding.state.setImageResource(iconResId)

        if (mode == 2) {
            // 单曲循环：文字显示 1，并覆盖在图标上
            binding.tvState.visibility = View.VISIBLE
            binding.tvState.text = "1"
        } else {
            binding.tvState.visibility = View.INVISIBLE
        }
    }

    /**
     * Registered with MusicPlayerManager only while the view exists, since its callbacks write
     * through binding.
     */
    private val playerListener = object : Player.Listener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            binding.playPauseButton.setImageResource(
                if (isPlaying) R.drawable.round_pause else R.drawable.play_24
            )
        }

        // On READY while playing, a pending quality-switch position is applied once and then
        // cleared. refreshQueue follows and rebuilds only if the stored lists changed.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY && MusicPlayerManager.isPlaying()) {
                if (pendingSeekPositionMs > 0) {
                    MusicPlayerManager.seekTo(pendingSeekPositionMs)
                    pendingSeekPositionMs = 0L
                }
                refreshQueue()
            }
        }
    }
    /**
     * Needs a cover path from an earlier rebuild. The background gets a blurred copy with radius
     * 50 and sampling 20, and the foreground gets the plain image. Both skip the disk cache and
     * cross-fade over 200 ms.
     */
    private fun ensureSecondaryCoverLoaded() {
        val path = lastCoverPath ?: return
        val incLrcRoot = _binding?.incLrc?.root ?: return
        val ivCover = incLrcRoot.findViewById<ImageView>(R.id.cover_image)
        val ivBg = incLrcRoot.findViewById<ImageView>(R.id.cover_bg)

        if (ivBg != null) {
            Glide.with(this)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(50, 20)))
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(ivBg)
        }
        if (ivCover != null) {
            Glide.with(this)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(ivCover)
        }
    }

    /**
     * The route is lowercased. "cloud" reads the Cloud quality setting, and every other non-local
     * route, null included, reads the CoolMe setting. Unknown stored values fall back to the
     * standard label.
     */
    private fun resolveQualityLabel(route: String?): String {
        val r = (route ?: "").lowercase()
        return if (r == "local") {
            "未提供音质"
        } else if (r == "cloud") {
            when (AppSettingsManager.getCloudQ0(requireContext())) {
                "lossless" -> "无损音质"
                "exhigh" -> "较高音质"
                "jyeffect" -> "高清环绕声"
                "jymaster" -> "超清母带"
                "sky" -> "沉浸环绕声"
                "hires" -> "Hires音质"
                else -> "标准音质"
            }
        } else {
            when (AppSettingsManager.getCoolmeQ0(requireContext())) {
                "192kmp3" -> "较高音质"
                "2000kflac" -> "无损音质"
                "320kmp3" -> "极高音质"
                else -> "标准音质"
            }
        }
    }

    /**
     * Local routes disable the quality card at half alpha, so showQualityChooseForCurrentSong is
     * normally reached only for streamed songs.
     */
    private fun updateTopCardQuality(route: String?) {
        val isLocal = (route ?: "").equals("local", ignoreCase = true)
        binding.incCard.tvQuality.text = if (isLocal) "未提供音质" else resolveQualityLabel(route)
        binding.incCard.cardQuality.isEnabled = !isLocal
        binding.incCard.cardQuality.isClickable = !isLocal
        binding.incCard.cardQuality.alpha = if (isLocal) 0.5f else 1.0f
    }

    /*
    * 获取当前正在播放的歌曲
     */
    private fun getCurrentPresentSong(): Song? = PlayerGadget.getCurrentPresentSong(requireContext())

    /*
    * 为当前歌曲弹出音质选择对话框
     */
    private fun showQualityChooseForCurrentSong() {
        // Local songs return without a toast, since their quality card is already disabled. The
        // dialog's callback passes the chosen quality on to switchCurrentSongQuality.
        val song = getCurrentPresentSong()
        if (song == null) {
            Toast.makeText(requireContext(), "当前没有正在播放的歌曲", Toast.LENGTH_SHORT).show()
            return
        }
        // 本地音乐直接跳过
        if (song.route.equals("local", ignoreCase = true)) {
            return
        }
        val songId = song.songId
        if (!songId.isNullOrEmpty()) {
            PlayerDialogs.showQualityChooseForCurrentSong(
                this,
                songId,
                song.route
            ) { quality -> switchCurrentSongQuality(song, quality) }
        } else {
            Toast.makeText(requireContext(), "无法获取歌曲ID", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 切换过程
     * 流程：保存新音质 -> 记录当前进度 -> 去网络拉新Url -> 换源播放
     * 如果拉取到的链接为空，则恢复原音质设置并 Toast 切换失败
     */
    private fun switchCurrentSongQuality(song: Song, newQuality: String) {
        // A null route becomes "CoolMe" and takes the non-cloud branch. The old setting is read
        // before it is overwritten, so a failed fetch can restore it.
        val route = song.route ?: "CoolMe"
        val r = route.lowercase()
        val previousQuality = if (r == "cloud") {
            AppSettingsManager.getCloudQ0(requireContext())
        } else {
            AppSettingsManager.getCoolmeQ0(requireContext())
        }

        if (r == "cloud") {
            AppSettingsManager.setCloudQ0(requireContext(), newQuality)
        } else {
            AppSettingsManager.setCoolmeQ0(requireContext(), newQuality)
        }
        updateTopCardQuality(route)

        // 切换前记录当前进度
        pendingSeekPositionMs = MusicPlayerManager.getCurrentPosition()

        val songId = song.songId
        if (songId.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "无法获取歌曲ID", Toast.LENGTH_SHORT).show()
            return
        }

        // The URL is fetched off the main thread. A status other than 200, a missing url or any
        // exception all lead to the same rollback path on the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            var urlStr: String? = null
            try {
                if (r == "cloud") {
                    val data = LogicalCode.getCloudData(songId, newQuality)
                    if (data?.status == 200) {
                        urlStr = data.daten?.url
                    }
                } else {
                    val data = LogicalCode.getCoolData(songId, newQuality)
                    if (data?.status == 200) {
                        urlStr = data.daten?.url
                    }
                }
            } catch (e: Exception) {
                urlStr = null
            }

            withContext(Dispatchers.Main) {
                // On failure the previous quality is restored and the label refreshed, and the
                // pending position is cleared so a later READY event does not seek.
                if (urlStr.isNullOrEmpty()) {
                    if (r == "cloud") {
                        AppSettingsManager.setCloudQ0(requireContext(), previousQuality)
                    } else {
                        AppSettingsManager.setCoolmeQ0(requireContext(), previousQuality)
                    }
                    updateTopCardQuality(route)
                    pendingSeekPositionMs = 0L
                    Toast.makeText(requireContext(), "切换音质失败", Toast.LENGTH_SHORT).show()
                    return@withContext
                }

                // 执行彻底换源播放
                MusicPlayerManager.playUrl(requireContext(), urlStr!!)
                
                // 更新底层通知栏
                MusicPlayerManager.updateNotificationInfo(
                    song.songName,
                    song.songArtist,
                    lastCoverPath
                )
                MusicPlayerManager.forceRefreshNotificationPlayingState(800)
                Toast.makeText(requireContext(), "已切换音质", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
