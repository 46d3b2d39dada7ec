/*
 * Builds the player's bottom sheets. Each one hands father_dialog_ui to TipsDialogBuilder, swaps
 * its own layout into the ViewStub, rounds only the top corners of card_main and wires the
 * inflated controls. Choices are saved through AppSettingsManager or LrcStyleManager and applied
 * live through MusicPlayerManager, PlaybackNavigator or the activity's LyricView, and most
 * handlers close the sheet with TipsOverlayManager.dismiss(). The only state kept on the object is
 * the main-thread Handler and Runnable that tick the sleep-timer countdown: showTimer starts them
 * and its dismiss listener stops them. showMoreFeatures leads to the timer, speed and download
 * sheets, and the lyric style sheet leads to showColorSelectionDialog.
 */
package com.seltanix.rongle.fragment.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.ViewStub
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.DownQuality
import com.seltanix.rongle.adapter.DownQualityAdapter
import com.seltanix.rongle.adapter.PlayQueueAdapter
import com.seltanix.rongle.adapter.QualityOption
import com.seltanix.rongle.adapter.QualityPage
import com.seltanix.rongle.adapter.QualityPagerAdapter
import com.seltanix.rongle.fragment.library.LibraryFragment
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.toolkit.musickit.PlaybackNavigator
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.LrcStyleManager
import com.seltanix.rongle.util.MusicDowManager
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.SongStorageManager
import com.seltanix.rongle.util.StoragePermissionUtil
import com.seltanix.rongle.widget.ColorPickerView
import com.seltanix.rongle.widget.LyricView
import com.seltanix.rongle.widget.TagTabLayout
import com.seltanix.rongle.widget.TimeScaleView

object PlayerDialogs {

    /**
     * Returns silently when the fragment is no longer attached to an activity, so no sheet is
     * shown.
     */
    fun showMoreFeatures(fragment: Fragment) {
        val activity = fragment.activity ?: return
        TipsDialogBuilder(activity)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                val vs = rootView.findViewById<ViewStub>(R.id.vs)
                // layoutResource must be set before inflate(). inflate() replaces the stub with
                // player_strip and returns that new root, which the lookups below search.
                vs.layoutResource = R.layout.player_strip
                val stripRoot = vs.inflate()

                // 获取root card并设置圆角
                val rootCard = rootView.findViewById<MaterialCardView>(R.id.card_main)

                // 创建底部弹窗的圆角
                val topLeftRadius = dpToPx(20f, rootView.context)
                // Only the top corners are rounded, at 20 dp, so the sheet sits square against the
                // bottom edge. The 0 dp bottom corners are 0 px on any density.
                val topRightRadius = dpToPx(20f, rootView.context)
                val bottomRightRadius = dpToPx(0f, rootView.context)
                val bottomLeftRadius = dpToPx(0f, rootView.context)

                // If card_main is not found, the card keeps its default shape and the sheet still
                // opens.
                rootCard?.let { card ->
                    val shapeModel = card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    card.shapeAppearanceModel = shapeModel
                }

                // These lookups return non-null platform types, so a layout missing one of these
                // ids throws NullPointerException when its listener is set.
                val content1 = stripRoot.findViewById<LinearLayout>(R.id.content1)
                val content2 = stripRoot.findViewById<LinearLayout>(R.id.content2)
                val content4 = stripRoot.findViewById<LinearLayout>(R.id.content4)
                val content5 = stripRoot.findViewById<LinearLayout>(R.id.content5)
                val content6 = stripRoot.findViewById<LinearLayout>(R.id.content6)

                // The strip is dismissed before the follow-up sheet is built, and the follow-up
                // receives the activity, not the fragment.
                content1.setOnClickListener { TipsOverlayManager.dismiss()
                    PlayerDialogs.showTimer(activity)
                }
                content2.setOnClickListener { TipsOverlayManager.dismiss()
                    PlayerDialogs.showSpeed(activity)
                }
                content4.setOnClickListener { TipsOverlayManager.dismiss()
                    // The download sheet reads the current song itself, so no song data is passed
                    // from here.
                    showDownloadForCurrentSong(activity)
                }
                content5.setOnClickListener { TipsOverlayManager.dismiss()
                    Toast.makeText(activity, "等待开发...", Toast.LENGTH_SHORT).show()
                }
                content6.setOnClickListener { TipsOverlayManager.dismiss()
                    Toast.makeText(activity, "等待开发...", Toast.LENGTH_SHORT).show()
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Lets the user pick a playback quality for songId. The option's value string, not its label,
     * reaches onSelected, and this happens after the sheet has been dismissed.
     */
    fun showQualityChooseForCurrentSong(
        fragment: Fragment,
        songId: String,
        route: String?,
        onSelected: (String) -> Unit
    ) {
        val activity = fragment.activity ?: return

        // A null route counts as CoolMe and matching is done in lowercase. "Cloud" and "cloud"
        // both take the cloud branch, and every other route gets the CoolMe tab and options.
        val routeLower = (route ?: "CoolMe").lowercase()

        TipsDialogBuilder(activity)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                val vs = rootView.findViewById<ViewStub>(R.id.vs)
                vs.layoutResource = R.layout.quality_manager
                val qualityRoot = vs.inflate()

                // 获取root card并设置圆角
                val rootCard = rootView.findViewById<MaterialCardView>(R.id.card_main)

                // 创建底部弹窗的圆角
                val topLeftRadius = dpToPx(20f, rootView.context)
                val topRightRadius = dpToPx(20f, rootView.context)
                val bottomRightRadius = dpToPx(0f, rootView.context)
                val bottomLeftRadius = dpToPx(0f, rootView.context)

                rootCard?.let { card ->
                    val shapeModel = card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    card.shapeAppearanceModel = shapeModel
                }

                val tabLayout = qualityRoot.findViewById<TagTabLayout>(R.id.tagTabLayout)
                val viewPager = qualityRoot.findViewById<ViewPager2>(R.id.v_quality)

                tabLayout.setAlignment(TagTabLayout.Alignment.LEFT)

                // 动态创建标签
                when (routeLower) {
                    "cloud" -> {
                        // Each route gets exactly one tab, selected at index 0, to match the
                        // single QualityPage built below.
                        tabLayout.setTabs(
                            listOf(
                                TagTabLayout.TabItem(R.drawable.cloud_icon, "Cloud")
                            ),
                            selectedIndex = 0
                        )
                    }
                    else -> {
                        tabLayout.setTabs(
                            listOf(
                                TagTabLayout.TabItem(R.drawable.coolme_icon, "CoolMe")
                            ),
                            selectedIndex = 0
                        )
                    }
                }

                // 根据 route 获取默认音质
                val defaultQuality = when (routeLower) {
                    "cloud" -> AppSettingsManager.getCloudQ0(rootView.context)
                    else -> AppSettingsManager.getCoolmeQ0(rootView.context)
                }

                // Each branch yields a one-page list. The page carries that route's options
                // together with the stored default quality read just above.
                val pages = when (routeLower) {
                    "cloud" -> {
                        val neteaseOptions = listOf(
                            QualityOption("标准音质", "standard"),
                            QualityOption("较高音质", "exhigh"),
                            QualityOption("无损音质", "lossless"),
                            QualityOption("Hires音质", "hires"),
                            QualityOption("沉浸环绕声", "sky"),
                            QualityOption("高清环绕声", "jyeffect"),
                            QualityOption("超清母带", "jymaster")
                        )
                        listOf(QualityPage("Cloud", neteaseOptions, defaultQuality))
                    }
                    else -> {
                        val coolmeOptions = listOf(
                            QualityOption("标准音质", "128kmp3"),
                            QualityOption("较高音质", "192kmp3"),
                            QualityOption("极高音质", "320kmp3"),
                            QualityOption("无损音质", "2000kflac")
                        )
                        listOf(QualityPage("CoolMe", coolmeOptions, defaultQuality))
                    }
                }

                // 检查是否开启显示文件大小信息
                val showQualitySizeInfo = AppSettingsManager.isQualitySizeInfoEnabled(rootView.context)

                // The size-info flag and songId go to the pager adapter. Picking an option
                // dismisses the sheet first and then calls onSelected with option.value.
                val adapter = QualityPagerAdapter(
                    context = rootView.context,
                    pages = pages,
                    songId = songId,
                    enableSizeInfo = showQualitySizeInfo,
                    onOptionSelected = { _, option ->
                        TipsOverlayManager.dismiss()
                        onSelected(option.value)
                    }
                )

                viewPager.adapter = adapter
                // The offscreen limit equals the page count, so every page stays created. With the
                // single page built above the limit is 1.
                viewPager.offscreenPageLimit = pages.size

                // Tab taps drive the pager, and QualityPageChangeCallback below drives the tabs
                // back, so the two stay in step whichever one the user touches.
                tabLayout.setOnTabSelectedListener { index ->
                    viewPager.currentItem = index
                }

                viewPager.registerOnPageChangeCallback(QualityPageChangeCallback(tabLayout))
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Offers seven fixed speed steps. The chosen step is stored in settings, applied to the live
     * player, and then the sheet closes.
     */
    fun showSpeed(activity: FragmentActivity) {
        TipsDialogBuilder(activity)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                val vs = rootView.findViewById<ViewStub>(R.id.vs)
                // The down_dialog layout is reused for this list, and only its title text is
                // replaced.
                vs.layoutResource = R.layout.down_dialog
                val selectRoot = vs.inflate()

                // 获取root card并设置圆角
                val rootCard = rootView.findViewById<MaterialCardView>(R.id.card_main)

                // 创建底部弹窗的圆角
                val topLeftRadius = dpToPx(20f, rootView.context)
                val topRightRadius = dpToPx(20f, rootView.context)
                val bottomRightRadius = dpToPx(0f, rootView.context)
                val bottomLeftRadius = dpToPx(0f, rootView.context)

                rootCard?.let { card ->
                    val shapeModel = card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    card.shapeAppearanceModel = shapeModel
                }

                val tvTitle = selectRoot.findViewById<TextView>(R.id.tv_title)
                tvTitle.text = "倍速播放"

                val recycler = selectRoot.findViewById<RecyclerView>(R.id.rv_mode)

                val speedTitles = listOf(
                    "0.5x",
                    "0.75x",
                    "1.0x 正常倍速",
                    "1.25x",
                    "1.5x",
                    "1.75x",
                    "2.0x"
                )

                val currentSpeed = AppSettingsManager.getPlaybackSpeed(activity)
                // The stored speed is bucketed so values between steps still highlight a row. 1.0f
                // falls in <= 1.1f and selects index 2. 1.65f passes 1.6f and selects 5 (1.75x).
                // Anything above 1.8f, however large, selects 6.
                val defaultIndex = when {
                    currentSpeed <= 0.6f -> 0
                    currentSpeed <= 0.9f -> 1
                    currentSpeed <= 1.1f -> 2
                    currentSpeed <= 1.3f -> 3
                    currentSpeed <= 1.6f -> 4
                    currentSpeed <= 1.8f -> 5
                    else -> 6
                }

                recycler.layoutManager = LinearLayoutManager(selectRoot.context)
                // The adapter is created with the preselected row, and its callback is attached
                // before the sheet can receive a tap.
                val adapter = SpeedOptionAdapter(speedTitles, defaultIndex)
                recycler.adapter = adapter

                // The index maps back in the same order as speedTitles, so the two must change
                // together. An index outside 0..6 falls back to 1.0f.
                adapter.onSpeedSelected = { index, _ ->
                    val speed = when (index) {
                        0 -> 0.5f
                        1 -> 0.75f
                        2 -> 1.0f
                        3 -> 1.25f
                        4 -> 1.5f
                        5 -> 1.75f
                        6 -> 2.0f
                        else -> 1.0f
                    }

                    AppSettingsManager.setPlaybackSpeed(activity, speed)
                    MusicPlayerManager.setPlaybackSpeed(speed)

                    TipsOverlayManager.dismiss()
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Bound to the main looper, so every countdown tick updates the sheet's views on the UI
     * thread.
     */
    private val timerUiHandler = Handler(Looper.getMainLooper())
    /**
     * Only one countdown runnable is tracked. startCountdown clears the old one first so two
     * tickers never run at once.
     */
    private var timerCountdownRunnable: Runnable? = null

    /**
     * Removes the pending tick, if any, and forgets it. Calling it with nothing tracked only
     * reassigns null.
     */
    private fun stopCountdown() {
        timerCountdownRunnable?.let { timerUiHandler.removeCallbacks(it) }
        timerCountdownRunnable = null
    }

    /**
     * Sets a sleep timer, either for a fixed number of minutes from the TimeScaleView or until the
     * current track ends, and stores an exit-app toggle. While the sheet is open, the title shows
     * the remaining time, polled from MusicPlayerManager once a second.
     */
    fun showTimer(activity: FragmentActivity) {
        TipsDialogBuilder(activity)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setOnDismissListener {
                // Closing the sheet stops the UI ticker so it no longer writes to views that are
                // gone. Nothing here cancels the player's own timer.
                stopCountdown()
            }
            .setView(R.layout.father_dialog_ui) { rootView ->
                val vs = rootView.findViewById<ViewStub>(R.id.vs)
                vs.layoutResource = R.layout.timer_dialog
                val timerRoot = vs.inflate()

                // 获取root card并设置圆角
                val rootCard = rootView.findViewById<MaterialCardView>(R.id.card_main)

                // 创建底部弹窗的圆角
                val topLeftRadius = dpToPx(20f, rootView.context)
                val topRightRadius = dpToPx(20f, rootView.context)
                val bottomRightRadius = dpToPx(0f, rootView.context)
                val bottomLeftRadius = dpToPx(0f, rootView.context)

                rootCard?.let { card ->
                    val shapeModel = card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    card.shapeAppearanceModel = shapeModel
                }

                val tvTitle = timerRoot.findViewById<TextView>(R.id.tv_title)
                val timeScale = timerRoot.findViewById<TimeScaleView>(R.id.time_scale)

                val layoutUntilEnd = timerRoot.findViewById<LinearLayout>(R.id.layout_until_end)
                val ivUntilEnd = timerRoot.findViewById<ImageView>(R.id.iv_until_end)

                val layoutExitApp = timerRoot.findViewById<LinearLayout>(R.id.layout_exit_app)
                val ivExitApp = timerRoot.findViewById<ImageView>(R.id.iv_exit_app)

                val cardStart = timerRoot.findViewById<CardView>(R.id.card_start)
                val tvStart = timerRoot.findViewById<TextView>(R.id.tv_start)

                // Both toggles start from stored settings, then each tap flips the local copy and
                // saves it.
                var exitAppEnabled = AppSettingsManager.isSleepTimerExitApp(activity)

                var isUntilEnd = AppSettingsManager.isSleepTimerUntilEnd(activity)
                var currentMinutes = timeScale.getCurrentMinutes()

                // A saved duration overrides the scale's starting value and is truncated to whole
                // minutes: 1,830,000 ms / 60000 = 30. A stored 0 keeps the scale's own minutes,
                // and until-end mode stores exactly that.
                val savedDuration = AppSettingsManager.getSleepTimerDurationMs(activity)
                if (savedDuration > 0L) {
                    currentMinutes = (savedDuration / 60000L).toInt()
                    timeScale.setCurrentMinutes(currentMinutes)
                }

                // currentMinutes follows the scale, so the start button reads the latest choice
                // without asking the view again.
                timeScale.setOnTimeChangedListener {
                    currentMinutes = it
                }

                fun refreshUntilEndIcon() {
                    ivUntilEnd.setImageResource(
                        if (isUntilEnd) R.drawable.selected_24 else R.drawable.unselected_24
                    )
                }

                fun refreshExitAppIcon() {
                    ivExitApp.setImageResource(
                        if (exitAppEnabled) R.drawable.selected_24 else R.drawable.unselected_24
                    )
                }

                // Keeps whole seconds only, dropping the remainder. 125,900 ms gives 125 s, shown
                // as 02:05. Minutes are not capped at 59, so 90 minutes shows 90:00.
                fun formatRemaining(ms: Long): String {
                    val totalSec = ms / 1000L
                    val min = totalSec / 60L
                    val sec = totalSec % 60L
                    return String.format("%02d:%02d", min, sec)
                }

                // Restarts polling from scratch. The previous runnable is removed, the first tick
                // is posted for the next loop pass, and each tick re-posts itself one second
                // later.
                fun startCountdown() {
                    stopCountdown()

                    val runnable = object : Runnable {
                        override fun run() {
                            val remain = MusicPlayerManager.getSleepTimerRemainingMs()
                            // The timer counts as finished when the player reports it stopped or
                            // reports no time left. The title and button reset, the enabled flag
                            // is cleared in settings, and no further tick is posted.
                            if (!MusicPlayerManager.isSleepTimerRunning() || remain <= 0L) {
                                tvTitle.text = "睡眠定时器"
                                tvStart.text = "开始"
                                AppSettingsManager.setSleepTimerEnabled(activity, false)
                                stopCountdown()
                                return
                            }

                            tvTitle.text = "睡眠定时器  ${formatRemaining(remain)}"
                            // The tick re-posts `this`, the same object stored in
                            // timerCountdownRunnable, so stopCountdown's removeCallbacks can find
                            // and cancel it.
                            timerUiHandler.postDelayed(this, 1000L)
                        }
                    }

                    timerCountdownRunnable = runnable
                    timerUiHandler.post(runnable)
                }

                refreshUntilEndIcon()
                refreshExitAppIcon()

                layoutUntilEnd.setOnClickListener {
                    isUntilEnd = !isUntilEnd
                    AppSettingsManager.setSleepTimerUntilEnd(activity, isUntilEnd)
                    refreshUntilEndIcon()
                }

                layoutExitApp.setOnClickListener {
                    exitAppEnabled = !exitAppEnabled
                    AppSettingsManager.setSleepTimerExitApp(activity, exitAppEnabled)
                    refreshExitAppIcon()
                }

                // Opening the sheet while a timer is already running resumes the visible countdown
                // and marks the timer enabled in settings again.
                if (MusicPlayerManager.isSleepTimerRunning()) {
                    tvStart.text = "结束"
                    AppSettingsManager.setSleepTimerEnabled(activity, true)
                    startCountdown()
                } else {
                    tvStart.text = "开始"
                    tvTitle.text = "睡眠定时器"
                }

                // The button toggles based on the player's live timer state, not on its label
                // text.
                cardStart.setOnClickListener {
                    if (MusicPlayerManager.isSleepTimerRunning()) {
                        MusicPlayerManager.cancelSleepTimer()
                        AppSettingsManager.setSleepTimerEnabled(activity, false)

                        stopCountdown()
                        tvTitle.text = "睡眠定时器"
                        tvStart.text = "开始"
                        return@setOnClickListener
                    }

                    if (isUntilEnd) {
                        // Until-end mode stores duration 0, which is why reopening the sheet does
                        // not restore minutes from it.
                        AppSettingsManager.setSleepTimerDurationMs(activity, 0L)
                        AppSettingsManager.setSleepTimerUntilEnd(activity, true)
                        AppSettingsManager.setSleepTimerEnabled(activity, true)

                        MusicPlayerManager.startSleepTimerUntilCurrentTrackEnds()
                    } else {
                        // The conversion to milliseconds is done in Long arithmetic: 45 minutes
                        // gives 45 * 60 * 1000 = 2,700,000 ms.
                        val ms = currentMinutes.toLong() * 60L * 1000L
                        AppSettingsManager.setSleepTimerDurationMs(activity, ms)
                        AppSettingsManager.setSleepTimerUntilEnd(activity, false)
                        AppSettingsManager.setSleepTimerEnabled(activity, true)

                        MusicPlayerManager.startSleepTimerByDuration(ms)
                    }

                    tvStart.text = "结束"
                    // The first poll is posted after the start request, so it reads the timer that
                    // was just started.
                    startCountdown()
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Downloads the song stored as current, offering the qualities of its route. After storage
     * access is granted, the cover lookup and the download run on a new Thread, and the result
     * toasts are posted to the main looper.
     */
    private fun showDownloadForCurrentSong(activity: FragmentActivity) {
        val ctx: Context = activity
        // The current song is the first entry of PresentData in Present.json. When there is none,
        // the method stops with a toast and no sheet opens.
        val currentSong = SongStorageManager.getInstance(ctx)
            .getSongs("Present.json", "PresentData")
            .firstOrNull()

        if (currentSong == null) {
            Toast.makeText(ctx, "当前没有正在播放的歌曲", Toast.LENGTH_SHORT).show()
            return
        }

        // A missing route, name or artist falls back to CoolMe or an empty string. Only a null or
        // empty songId aborts the download.
        val routeName = currentSong.route ?: "CoolMe"
        val songId = currentSong.songId
        val songName = currentSong.songName ?: ""
        val artistName = currentSong.songArtist ?: ""

        if (songId.isNullOrEmpty()) {
            Toast.makeText(ctx, "无法获取歌曲ID", Toast.LENGTH_SHORT).show()
            return
        }

        TipsDialogBuilder(ctx)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                val vs = rootView.findViewById<ViewStub>(R.id.vs)
                vs.layoutResource = R.layout.down_dialog
                val downRoot = vs.inflate()

                // 获取root card并设置圆角
                val rootCard = rootView.findViewById<MaterialCardView>(R.id.card_main)

                // 创建底部弹窗的圆角
                val topLeftRadius = dpToPx(20f, rootView.context)
                val topRightRadius = dpToPx(20f, rootView.context)
                val bottomRightRadius = dpToPx(0f, rootView.context)
                val bottomLeftRadius = dpToPx(0f, rootView.context)

                rootCard?.let { card ->
                    val shapeModel = card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    card.shapeAppearanceModel = shapeModel
                }

                val recycler = downRoot.findViewById<RecyclerView>(R.id.rv_mode)
                recycler.layoutManager = LinearLayoutManager(rootView.context)

                // Options depend on the lowercased route, and any unknown route gets a single
                // standard option.
                val qualityOptions = when (routeName.lowercase()) {
                    "coolme" -> {
                        listOf(
                            DownQuality("标准音质", "128kmp3"),
                            DownQuality("较高音质", "192kmp3"),
                            DownQuality("极高音质", "320kmp3"),
                            DownQuality("无损音质", "2000kflac")
                        )
                    }
                    "cloud" -> {
                        listOf(
                            DownQuality("标准音质", "standard"),
                            DownQuality("较高音质", "exhigh"),
                            DownQuality("无损音质", "lossless"),
                            DownQuality("Hires音质", "hires"),
                            DownQuality("沉浸环绕声", "sky"),
                            DownQuality("高清环绕声", "jyeffect"),
                            DownQuality("超清母带", "jymaster")
                        )
                    }
                    else -> {
                        listOf(DownQuality("标准音质", "standard"))
                    }
                }

                // The adapter gets a shorter route key: cloud stays "cloud", while coolme and
                // every other route become "cool".
                val qualityRoute = when (routeName.lowercase()) {
                    "cloud" -> "cloud"
                    "coolme" -> "cool"
                    else -> "cool"
                }

                recycler.adapter = DownQualityAdapter(
                    items = qualityOptions,
                    songId = songId,
                    op = qualityRoute,
                    onSelect = { item ->
                        if (songId.isNotEmpty()) {
                            // Storage access is requested first, and the download starts only from
                            // onGranted. The sheet is dismissed right after this call returns,
                            // whichever outcome follows.
                            StoragePermissionUtil.ensureAllFilesAccess(
                                activity,
                                onGranted = {
                                    Toast.makeText(
                                        activity.applicationContext,
                                        "开始下载，请稍候...",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    Thread {
                                        // A failed or empty cover lookup leaves coverUrl null, and
                                        // the download still proceeds without a cover.
                                        var coverUrl: String? = null
                                        try {
                                            val url = CoverProvider.requestCoverUrl(routeName, songId)
                                            if (url.isNotEmpty()) coverUrl = url
                                        } catch (_: Exception) {
                                        }

                                        // The download gets the full route name, not the short key
                                        // given to DownQualityAdapter.
                                        MusicDowManager.downloadSongWithCover(
                                            context = activity,
                                            route = routeName,
                                            songId = songId,
                                            quality = item.value,
                                            coverUrl = coverUrl,
                                            name = songName,
                                            artist = artistName
                                        ) { success ->
                                            val msg = if (success) "下载完成" else "下载失败"
                                            // Posting to the main looper lets the toast show
                                            // whichever thread calls this completion callback.
                                            Handler(Looper.getMainLooper()).post {
                                                Toast.makeText(
                                                    activity.applicationContext,
                                                    msg,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }

                                            // On success, the fragment tagged tag_library reloads
                                            // its downloads. If the activity is not a
                                            // MainActivity, or that fragment is absent or of
                                            // another type, nothing happens.
                                            if (success) {
                                                (activity as? MainActivity)
                                                    ?.supportFragmentManager
                                                    ?.findFragmentByTag("tag_library")
                                                    ?.let { lf ->
                                                        (lf as? LibraryFragment)
                                                            ?.reloadDownloadedMusicFromOutside()
                                                    }
                                            }
                                        }
                                    }.start()
                                },
                                onDenied = {
                                    Handler(Looper.getMainLooper()).post {
                                        Toast.makeText(
                                            activity.applicationContext,
                                            "未授予存储权限，无法下载",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            )
                            TipsOverlayManager.dismiss()
                        } else {
                            Toast.makeText(rootView.context, "无法获取歌曲ID", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Shows the stored queue with the current song marked and lets the user play, delete, reorder
     * or clear entries, or jump to the current one. The local songs list is shared with
     * PlayQueueAdapter and PlayQueueTouchCallback, and each edit is saved back through
     * SongStorageManager.
     */
    fun showPlayQueue(activity: FragmentActivity) {
        val ctx: Context = activity

        TipsDialogBuilder(ctx)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                val vs = rootView.findViewById<ViewStub>(R.id.vs)
                vs.layoutResource = R.layout.playlist_dialog
                val playlistRoot = vs.inflate()

                // 获取root card并设置圆角
                val rootCard = rootView.findViewById<MaterialCardView>(R.id.card_main)

                // 创建底部弹窗的圆角
                val topLeftRadius = dpToPx(20f, rootView.context)
                val topRightRadius = dpToPx(20f, rootView.context)
                val bottomRightRadius = dpToPx(0f, rootView.context)
                val bottomLeftRadius = dpToPx(0f, rootView.context)

                rootCard?.let { card ->
                    val shapeModel = card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    card.shapeAppearanceModel = shapeModel
                }

                val mgr = SongStorageManager.getInstance(ctx)

                // This mutable copy is the one list the adapter, the touch callback and every
                // handler below edit, which keeps positions consistent among them.
                val songs = mgr.getSongs("Queue.json", "QueueList").toMutableList()
                val currentSong = mgr.getSongs("Present.json", "PresentData").firstOrNull()
                // A var, because taps, deletes and clearing reassign it. The lambdas below capture
                // the variable itself, so they always see its latest value.
                var currentSongId = currentSong?.songId

                val titleText = playlistRoot.findViewById<TextView?>(R.id.title)
                titleText?.let {
                    // The count is appended once, to the layout's title or a fallback, and is not
                    // refreshed after deletions or clearing.
                    val orig = titleText.text?.toString() ?: "播放队列"
                    titleText.text = "$orig · ${songs.size}首"
                }

                val recycler = playlistRoot.findViewById<RecyclerView>(R.id.listView)
                recycler.layoutManager = LinearLayoutManager(playlistRoot.context)

                // Clearing asks for confirmation in a second TipsDialogBuilder sheet. Both of its
                // buttons dismiss before acting.
                val cardClear = playlistRoot.findViewById<MaterialCardView?>(R.id.card_content1)
                cardClear?.setOnClickListener {
                    TipsDialogBuilder(activity)
                        .setTitle("清空播放队列")
                        .setMessage("确定要清空当前播放队列吗？")
                        .setIconVisible(true)
                        .setCancelTextColor(ContextCompat.getColor(activity, R.color.t_0))
                        .setConfirmBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_confirm))
                        .setNegativeButton("取消") {
                            TipsOverlayManager.dismiss()
                        }
                        .setPositiveButton("确定移除") {
                            TipsOverlayManager.dismiss()

                            // The current song is kept if it is in the queue. Otherwise the song
                            // read from Present.json at opening is used, but only if its id still
                            // equals currentSongId.
                            val keepSong = currentSongId?.let { id ->
                                songs.firstOrNull { it.songId == id } ?: currentSong?.takeIf { it.songId == id }
                            }
                            if (keepSong != null) {
                                songs.clear()
                                songs.add(keepSong)
                                // The queue collapses to that one song, which is renumbered and
                                // saved through resequenceAndSave.
                                mgr.resequenceAndSave("Queue.json", "QueueList", songs)

                                currentSongId = keepSong.songId
                                (recycler.adapter as? PlayQueueAdapter)?.updateCurrentSongId(currentSongId)
                                recycler.adapter?.notifyDataSetChanged()
                            } else {
                                // With nothing to keep, both the queue and the stored current song
                                // are emptied and playback is paused.
                                songs.clear()
                                mgr.saveCurrentSongs("Queue.json", "QueueList", emptyList())

                                currentSongId = null
                                (recycler.adapter as? PlayQueueAdapter)?.updateCurrentSongId(null)
                                recycler.adapter?.notifyDataSetChanged()

                                mgr.saveCurrentSongs("Present.json", "PresentData", emptyList())
                                MusicPlayerManager.pause()
                            }
                        }
                        .setPosition(TipsDialogPosition.BOTTOM)
                        .show()
                }

                // gps is looked up as nullable, so a layout without it simply has no jump button.
                val gps = playlistRoot.findViewById<ImageView?>(R.id.gps)
                gps?.setOnClickListener {
                    val id = currentSongId
                    if (id.isNullOrEmpty()) {
                        Toast.makeText(ctx, "当前没有正在播放的歌曲", Toast.LENGTH_SHORT).show()
                    } else {
                        // Jumps to the first entry with the current id, or reports that the
                        // current song is not in the queue.
                        val pos = songs.indexOfFirst { it.songId == id }
                        if (pos >= 0) {
                            recycler.smoothScrollToPosition(pos)
                        } else {
                            Toast.makeText(ctx, "当前歌曲不在队列中", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // lateinit because the adapter's onStartDrag needs the helper, while the helper is
                // built from a callback that needs the adapter. It is assigned further down in
                // this same setup block, before any drag can start.
                lateinit var itemTouchHelper: ItemTouchHelper

                // A row tap marks that song current, stores it as the only Present.json entry and
                // starts it directly through PlaybackNavigator.
                val adapter = PlayQueueAdapter(
                    activity = activity,
                    songs = songs,
                    currentSongId = currentSongId,
                    onItemClick = { song ->
                        currentSongId = song.songId
                        (recycler.adapter as? PlayQueueAdapter)?.updateCurrentSongId(currentSongId)

                        mgr.saveCurrentSongOnly("Present.json", "PresentData", song)
                        PlaybackNavigator.playSongDirect(ctx, song)
                    },
                    onItemDelete = { song ->
                        val removePos = songs.indexOfFirst { it.songId == song.songId }
                        if (removePos >= 0) {
                            // Worked out before the removal, while the deleted song's id can still
                            // be compared with the current id.
                            val removingCurrent = (currentSongId != null && currentSongId == song.songId)

                            songs.removeAt(removePos)
                            // The list is edited first and the adapter is then told about that
                            // exact position, so adapter and list stay in step.
                            recycler.adapter?.notifyItemRemoved(removePos)

                            if (songs.isNotEmpty()) {
                                // A non-empty queue is renumbered and saved. An empty queue is
                                // saved as an empty list instead.
                                mgr.resequenceAndSave("Queue.json", "QueueList", songs)
                            } else {
                                mgr.saveCurrentSongs("Queue.json", "QueueList", emptyList())
                            }

                            if (removingCurrent) {
                                if (songs.isNotEmpty()) {
                                    // The song that slid into the removed slot becomes current, or
                                    // the new last song if the tail was removed. Deleting index 4
                                    // of 5 leaves four songs and picks index 3. Deleting index 1
                                    // picks the song that was at index 2.
                                    val nextIndex = removePos.coerceAtMost(songs.lastIndex)
                                    val nextSong = songs[nextIndex]

                                    currentSongId = nextSong.songId
                                    (recycler.adapter as? PlayQueueAdapter)?.updateCurrentSongId(currentSongId)

                                    mgr.saveCurrentSongOnly("Present.json", "PresentData", nextSong)
                                    PlaybackNavigator.playSongDirect(ctx, nextSong)
                                } else {
                                    // Deleting the current song when it was the last one clears
                                    // Present.json and pauses playback.
                                    currentSongId = null
                                    (recycler.adapter as? PlayQueueAdapter)?.updateCurrentSongId(null)
                                    mgr.saveCurrentSongs("Present.json", "PresentData", emptyList())
                                    MusicPlayerManager.pause()
                                }
                            }
                        }
                    },
                    onStartDrag = { vh ->
                        itemTouchHelper.startDrag(vh)
                    }
                )

                recycler.adapter = adapter
                // The sheet opens scrolled to the current song when it is in the queue.
                currentSongId?.let { id ->
                    val pos = songs.indexOfFirst { it.songId == id }
                    if (pos >= 0) recycler.scrollToPosition(pos)
                }

                // Drag reordering gets the same list, adapter and manager, so moved items are
                // saved the same way as the other edits.
                val callback = PlayQueueTouchCallback(songs, adapter, recycler, mgr)
                itemTouchHelper = ItemTouchHelper(callback)
                itemTouchHelper.attachToRecyclerView(recycler)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Adjusts the LyricView's line sizes, alignment and colours, applying each change to the live
     * view and saving it in LrcStyleManager. The view is looked up on the activity and may be
     * absent. In that case the size buttons stay unwired, while alignment and preset colours are
     * still saved.
     */
    fun showLyricStyleDialog(activity: FragmentActivity) {
        val ctx: Context = activity

        TipsDialogBuilder(ctx)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                val vs = rootView.findViewById<ViewStub>(R.id.vs)
                vs.layoutResource = R.layout.lyric_style_dialog
                val lyricStyleRoot = vs.inflate()

                // 获取root card并设置圆角
                val rootCard = rootView.findViewById<MaterialCardView>(R.id.card_main)

                // 创建底部弹窗的圆角
                val topLeftRadius = dpToPx(20f, rootView.context)
                val topRightRadius = dpToPx(20f, rootView.context)
                val bottomRightRadius = dpToPx(0f, rootView.context)
                val bottomLeftRadius = dpToPx(0f, rootView.context)

                rootCard?.let { card ->
                    val shapeModel = card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    card.shapeAppearanceModel = shapeModel
                }

                // 获取 LyricView
                val lyricView = activity.findViewById<LyricView>(R.id.lyric_view)

                // 获取字体大小控制控件
                val tvCurrentSize = lyricStyleRoot.findViewById<TextView>(R.id.tv_current_lyric_size)
                val tvNextSize = lyricStyleRoot.findViewById<TextView>(R.id.tv_next_lyric_size)
                val cardCurrentDecrease = lyricStyleRoot.findViewById<MaterialCardView>(R.id.card_current_decrease)
                val cardCurrentIncrease = lyricStyleRoot.findViewById<MaterialCardView>(R.id.card_current_increase)
                val cardNextDecrease = lyricStyleRoot.findViewById<MaterialCardView>(R.id.card_next_decrease)
                val cardNextIncrease = lyricStyleRoot.findViewById<MaterialCardView>(R.id.card_next_increase)

                // scaledDensity includes the user's font scale, so these sp values follow the
                // system text size. At 3.0, a 48 px line reads as 16 sp.
                val density = ctx.resources.displayMetrics.scaledDensity
                // Without a LyricView, the size labels keep their layout text and the four size
                // buttons do nothing.
                if (lyricView != null) {
                    val currentSizeSp = pixelToSp(lyricView.getCurrentLineTextSize(), density)
                    val nextSizeSp = pixelToSp(lyricView.getNextLineTextSize(), density)

                    // Labels truncate, so 16.7 sp shows as 16.
                    tvCurrentSize.text = currentSizeSp.toInt().toString()
                    tvNextSize.text = nextSizeSp.toInt().toString()

                    cardCurrentDecrease.setOnClickListener {
                        // Each tap moves the size by 2 sp, clamped to the range 12 to 40 sp.
                        updateCurrentLineSize(lyricView, 12f, 40f, tvCurrentSize, ctx, density, -2f)
                    }
                    cardCurrentIncrease.setOnClickListener {
                        updateCurrentLineSize(lyricView, 12f, 40f, tvCurrentSize, ctx, density, 2f)
                    }
                    cardNextDecrease.setOnClickListener {
                        updateNextLineSize(lyricView, 12f, 40f, tvNextSize, ctx, density, -2f)
                    }
                    cardNextIncrease.setOnClickListener {
                        updateNextLineSize(lyricView, 12f, 40f, tvNextSize, ctx, density, 2f)
                    }
                }

                // 获取对齐方式控制控件
                val llAlignLeft = lyricStyleRoot.findViewById<LinearLayout>(R.id.ll_align_left)
                val llAlignCenter = lyricStyleRoot.findViewById<LinearLayout>(R.id.ll_align_center)
                val llAlignRight = lyricStyleRoot.findViewById<LinearLayout>(R.id.ll_align_right)
                val ivAlignLeft = lyricStyleRoot.findViewById<ImageView>(R.id.iv_align_left)
                val ivAlignCenter = lyricStyleRoot.findViewById<ImageView>(R.id.iv_align_center)
                val ivAlignRight = lyricStyleRoot.findViewById<ImageView>(R.id.iv_align_right)
                val tvAlignLeft = lyricStyleRoot.findViewById<TextView>(R.id.tv_align_left)
                val tvAlignCenter = lyricStyleRoot.findViewById<TextView>(R.id.tv_align_center)
                val tvAlignRight = lyricStyleRoot.findViewById<TextView>(R.id.tv_align_right)

                // 获取主题色和正常文本颜色
                val themeColor = TypedValue()
                // With resolveRefs true, data holds the final colour int when colorPrimary
                // resolves to a colour.
                ctx.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, themeColor, true)
                val primaryColor = themeColor.data
                val normalTextColor = ContextCompat.getColor(ctx, R.color.t_1)

                // 初始化对齐方式
                val currentAlignment = lyricView?.alignment ?: LyricView.Alignment.LEFT
                // Without a LyricView, the alignment row starts on LEFT.
                updateAlignmentUI(
                    ivAlignLeft, ivAlignCenter, ivAlignRight,
                    tvAlignLeft, tvAlignCenter, tvAlignRight,
                    primaryColor, normalTextColor,
                    currentAlignment
                )

                // 设置点击事件
                llAlignLeft.setOnClickListener {
                    lyricView?.alignment = LyricView.Alignment.LEFT
                    updateAlignmentUI(ivAlignLeft, ivAlignCenter, ivAlignRight, tvAlignLeft, tvAlignCenter, tvAlignRight, primaryColor, normalTextColor, LyricView.Alignment.LEFT)
                    // Alignment is stored as 0 for left, 1 for center and 2 for right. These
                    // numbers must match how LrcStyleManager reads them back.
                    LrcStyleManager.setAlignment(ctx, 0)
                }
                llAlignCenter.setOnClickListener {
                    lyricView?.alignment = LyricView.Alignment.CENTER
                    updateAlignmentUI(ivAlignLeft, ivAlignCenter, ivAlignRight, tvAlignLeft, tvAlignCenter, tvAlignRight, primaryColor, normalTextColor, LyricView.Alignment.CENTER)
                    LrcStyleManager.setAlignment(ctx, 1)
                }
                llAlignRight.setOnClickListener {
                    lyricView?.alignment = LyricView.Alignment.RIGHT
                    updateAlignmentUI(ivAlignLeft, ivAlignCenter, ivAlignRight, tvAlignLeft, tvAlignCenter, tvAlignRight, primaryColor, normalTextColor, LyricView.Alignment.RIGHT)
                    LrcStyleManager.setAlignment(ctx, 2)
                }

                // 初始化颜色列表
                val rvCurrentLyricColor = lyricStyleRoot.findViewById<RecyclerView>(R.id.rv_current_lyric_color)
                val rvNextLyricColor = lyricStyleRoot.findViewById<RecyclerView>(R.id.rv_next_lyric_color)

                rvCurrentLyricColor.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
                rvNextLyricColor.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)

                // Five presets are followed by one custom entry at the end. Each list's custom
                // slot is later filled with the saved colour when that colour is not a preset.
                val defaultColors = listOf(
                    LyricColorItem(0xFFFFFFFF.toInt(), false),
                    LyricColorItem(0xFF1DB954.toInt(), false),
                    LyricColorItem(0xFFFF8C42.toInt(), false),
                    LyricColorItem(0xFFA29BFE.toInt(), false),
                    LyricColorItem(0xFF8294C4.toInt(), false),
                    LyricColorItem(null, isCustom = true)
                )

                // Both saved colours are read once when the sheet opens. A colour set in the
                // follow-up picker shows here only when this sheet is opened again.
                val currentSavedColor = LrcStyleManager.getCurrentColor(ctx)
                val nextSavedColor = LrcStyleManager.getNextColor(ctx)

                // Only the preset colour ints, used to decide whether a saved colour counts as
                // custom.
                val defaultColorValues = defaultColors.filter { !it.isCustom }.mapNotNull { it.colorInt }

                val initialCurrentColors = defaultColors.toMutableList()
                // The custom entry is found with indexOfLast, and the guard skips filling if the
                // list has no custom entry.
                val customCurrentIndex = initialCurrentColors.indexOfLast { it.isCustom }
                if (customCurrentIndex >= 0) {
                    // A saved colour outside the presets is shown on the custom swatch, which then
                    // becomes the selected slot. A preset match leaves the custom colour null,
                    // which the adapter draws as transparent.
                    val customColor = if (!defaultColorValues.contains(currentSavedColor)) currentSavedColor else null
                    initialCurrentColors[customCurrentIndex] = LyricColorItem(customColor, isCustom = true)
                }

                // toMutableList gives the next-line row its own list, so filling its custom slot
                // leaves the current-line list untouched.
                val initialNextColors = defaultColors.toMutableList()
                val customNextIndex = initialNextColors.indexOfLast { it.isCustom }
                if (customNextIndex >= 0) {
                    val customColor = if (!defaultColorValues.contains(nextSavedColor)) nextSavedColor else null
                    initialNextColors[customNextIndex] = LyricColorItem(customColor, isCustom = true)
                }

                // A preset match wins. A saved colour outside the presets selects the custom slot.
                val currentSelectedIndex = findSelectedIndex(currentSavedColor, initialCurrentColors)
                val nextSelectedIndex = findSelectedIndex(nextSavedColor, initialNextColors)

                // The custom swatch closes this sheet and opens the picker for the current line. A
                // preset is applied to the view when one exists, and saved either way.
                val currentColorAdapter = LyricColorAdapter(initialCurrentColors, currentSelectedIndex) { colorItem, _ ->
                    if (colorItem.isCustom) {
                        TipsOverlayManager.dismiss()
                        showColorSelectionDialog(activity, true)
                    } else {
                        colorItem.colorInt?.let { color ->
                            lyricView?.setCurrentLineColor(color)
                            LrcStyleManager.setCurrentColor(ctx, color)
                        }
                    }
                }

                // Same behaviour for the next line, opening the picker with isCurrent false.
                val nextColorAdapter = LyricColorAdapter(initialNextColors, nextSelectedIndex) { colorItem, _ ->
                    if (colorItem.isCustom) {
                        TipsOverlayManager.dismiss()
                        showColorSelectionDialog(activity, false)
                    } else {
                        colorItem.colorInt?.let { color ->
                            lyricView?.setNextLineColor(color)
                            LrcStyleManager.setNextColor(ctx, color)
                        }
                    }
                }

                rvCurrentLyricColor.adapter = currentColorAdapter
                rvNextLyricColor.adapter = nextColorAdapter
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    // 辅助函数：更新当前行字体大小
    private fun updateCurrentLineSize(
        lyricView: LyricView, minSp: Float, maxSp: Float,
        textView: TextView, ctx: Context, density: Float, delta: Float
    ) {
        // Reads the live pixel size back as sp, steps it, clamps it, then writes pixels, label and
        // setting. From 39 sp a +2 step clamps to 40. From 13 sp a -2 step clamps to 12.
        val currentSp = pixelToSp(lyricView.getCurrentLineTextSize(), density)
        val newSp = (currentSp + delta).coerceIn(minSp, maxSp)
        lyricView.setCurrentLineTextSize(spToPixel(newSp, density))
        textView.text = newSp.toInt().toString()
        LrcStyleManager.setCurrentTextSizeSp(ctx, newSp)
    }

    // 辅助函数：更新下一句歌词字体大小
    private fun updateNextLineSize(
        lyricView: LyricView, minSp: Float, maxSp: Float,
        textView: TextView, ctx: Context, density: Float, delta: Float
    ) {
        // Same steps as updateCurrentLineSize, applied to the next line's size and setting.
        val currentSp = pixelToSp(lyricView.getNextLineTextSize(), density)
        val newSp = (currentSp + delta).coerceIn(minSp, maxSp)
        lyricView.setNextLineTextSize(spToPixel(newSp, density))
        textView.text = newSp.toInt().toString()
        LrcStyleManager.setNextTextSizeSp(ctx, newSp)
    }

    // 像素转sp
    private fun pixelToSp(pixels: Float, density: Float): Float {
        return pixels / density
    }

    // sp转像素
    private fun spToPixel(sp: Float, density: Float): Float {
        return sp * density
    }

    // 设置图标显示
    private fun setSelectedIcon(icon: ImageView, isSelected: Boolean) {
        icon.setImageResource(if (isSelected) R.drawable.selected_24 else R.drawable.unselected_24)
    }

    // 设置文字颜色
    private fun setSelectedColor(text: TextView, selectedColor: Int, normalColor: Int, isSelected: Boolean) {
        text.setTextColor(if (isSelected) selectedColor else normalColor)
    }

    // 更新对齐方式UI - 同时更新图标和文字颜色
    private fun updateAlignmentUI(
        ivLeft: ImageView, ivCenter: ImageView, ivRight: ImageView,
        tvLeft: TextView, tvCenter: TextView, tvRight: TextView,
        primaryColor: Int, normalTextColor: Int,
        currentAlignment: LyricView.Alignment
    ) {
        // Exactly one of the three options is marked, by its icon and its text colour.
        setSelectedIcon(ivLeft, currentAlignment == LyricView.Alignment.LEFT)
        setSelectedIcon(ivCenter, currentAlignment == LyricView.Alignment.CENTER)
        setSelectedIcon(ivRight, currentAlignment == LyricView.Alignment.RIGHT)

        setSelectedColor(tvLeft, primaryColor, normalTextColor, currentAlignment == LyricView.Alignment.LEFT)
        setSelectedColor(tvCenter, primaryColor, normalTextColor, currentAlignment == LyricView.Alignment.CENTER)
        setSelectedColor(tvRight, primaryColor, normalTextColor, currentAlignment == LyricView.Alignment.RIGHT)
    }

    // 查找选中项
    private fun findSelectedIndex(savedColor: Int?, colors: List<LyricColorItem>): Int {
        // A null saved colour selects index 0.
        if (savedColor == null) return 0

        val index = colors.indexOfFirst { !it.isCustom && it.colorInt == savedColor }
        if (index >= 0) return index

        // The custom entry sits last in the lists built for the lyric sheet, so indexOfLast finds
        // it.
        val customIndex = colors.indexOfLast { it.isCustom }
        if (customIndex >= 0) return customIndex

        // Reached only when nothing matches and the list has no custom entry.
        return 0
    }

    // 显示颜色选择对话框
    fun showColorSelectionDialog(activity: FragmentActivity, isCurrent: Boolean) {
        // Picks any colour for the current line (isCurrent true) or the next line, using the
        // ColorPickerView and a hex field that follow each other. The confirm card saves and
        // applies whatever colour the picker holds at that moment.
        val ctx: Context = activity

        TipsDialogBuilder(ctx)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                val vs = rootView.findViewById<ViewStub>(R.id.vs)
                vs.layoutResource = R.layout.color_selection_dialog
                val colorSelectionRoot = vs.inflate()

                // 获取控件
                val colorPickerView = colorSelectionRoot.findViewById<ColorPickerView>(R.id.color_picker)
                val colorDisplay = colorSelectionRoot.findViewById<CardView>(R.id.color_display)
                val etColor = colorSelectionRoot.findViewById<EditText>(R.id.et_color)

                // 获取初始颜色
                val initialColor = if (isCurrent) {
                    LrcStyleManager.getCurrentColor(ctx)
                } else {
                    LrcStyleManager.getNextColor(ctx)
                }

                // 初始化颜色选择器
                colorPickerView.setColor(initialColor)
                colorDisplay.setCardBackgroundColor(initialColor)

                // 初始化输入框
                val currentHex = colorPickerView.getHexColor()!!.let {
                    // The field holds digits only, so a leading # from getHexColor is stripped.
                    if (it.startsWith("#")) it.substring(1) else it
                }
                etColor.setText(currentHex)
                etColor.setSelection(currentHex.length)

                // 设置颜色选中监听器
                colorPickerView.setOnColorSelectedListener { color ->
                    colorDisplay.setCardBackgroundColor(color)
                    // Alpha is masked off and six uppercase digits are printed: 0x80123456 gives
                    // "123456".
                    val hexString = String.format("%06X", 0xFFFFFF and color)
                    // The text is rewritten only when it names a different colour. Matching text
                    // raises no text event, so the field and picker stop updating each other.
                    if (!hexString.equals(etColor.text.toString(), ignoreCase = true)) {
                        etColor.setText(hexString)
                        etColor.setSelection(hexString.length)
                    }
                }

                // 信号量，避免循环更新
                var isUpdating = false

                // 解析颜色字符串的函数
                fun parseColor(colorStr: String): Int? {
                    // 移除所有非十六进制字符
                    val cleanStr = colorStr.filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

                    // Non-hex characters are dropped first. Six digits are used as they are, three
                    // are doubled per digit ("F0A" becomes "FF00AA"), and more than six keep the
                    // first six. Any other count returns null.
                    val hex = when {
                        cleanStr.length == 6 -> cleanStr
                        cleanStr.length == 3 -> {
                            // 转换3位十六进制为6位: FFF -> FFFFFF
                            cleanStr.map { it.toString().repeat(2) }.joinToString("")
                        }
                        cleanStr.length > 6 -> cleanStr.substring(0, 6)
                        else -> return null
                    }

                    // Prefixing FF makes the colour opaque, and toInt keeps the low 32 bits:
                    // "FF1A2B3C" becomes 0xFF1A2B3C, a negative Int.
                    return try {
                        "FF$hex".toLong(16).toInt()
                    } catch (e: Exception) {
                        null
                    }
                }

                // 设置输入框监听器
                etColor.addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: android.text.Editable?) {
                        // isUpdating blocks re-entry while this handler is running.
                        if (isUpdating) return
                        isUpdating = true

                        val input = s?.toString()?.trim().orEmpty()
                        val parsedColor = parseColor(input)

                        // Partial input, such as four digits, parses to null and changes nothing,
                        // so typing can pass through invalid text.
                        if (parsedColor != null) {
                            colorPickerView.setColor(parsedColor)
                            colorDisplay.setCardBackgroundColor(parsedColor)
                        }

                        isUpdating = false
                    }
                })

                // 获取root card并设置圆角
                val rootCard = rootView.findViewById<MaterialCardView>(R.id.card_main)
                val topLeftRadius = dpToPx(20f, rootView.context)
                val topRightRadius = dpToPx(20f, rootView.context)
                val bottomRightRadius = dpToPx(0f, rootView.context)
                val bottomLeftRadius = dpToPx(0f, rootView.context)

                rootCard?.let { card ->
                    val shapeModel = card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    card.shapeAppearanceModel = shapeModel
                }

                // 下一步按钮
                val cardNext = colorSelectionRoot.findViewById<CardView>(R.id.card_next)
                cardNext.setOnClickListener {
                    // The saved colour is the picker's selection, so typed text counts only once
                    // it has parsed and been pushed into the picker.
                    val selectedColor = colorPickerView.getSelectedColor()

                    if (isCurrent) {
                        LrcStyleManager.setCurrentColor(ctx, selectedColor)
                        // LyricView is looked up again at tap time, and applying is skipped if the
                        // activity has none. The setting is saved regardless.
                        activity.findViewById<LyricView>(R.id.lyric_view)?.setCurrentLineColor(selectedColor)
                    } else {
                        LrcStyleManager.setNextColor(ctx, selectedColor)
                        activity.findViewById<LyricView>(R.id.lyric_view)?.setNextLineColor(selectedColor)
                    }

                    TipsOverlayManager.dismiss()
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

}

/**
 * Converts dp to px with the display density: 20 dp at density 2.625 is 52.5 px. The result stays
 * a Float, as the shape corner sizes take it.
 */
internal fun dpToPx(dp: Float, context: Context): Float =
    dp * context.resources.displayMetrics.density
