/*
 * Builds the settings screen, where each toggle row mirrors a value persisted through
 * AppSettingsManager, other rows open panels or bottom tips dialogs, and two quality pickers store
 * a choice per source. onViewCreated wires every switch; each setup assigns the stored value
 * before attaching its listener, so that first assignment never writes back. The floating-lyrics
 * switch depends on the overlay permission. On devices that isColorOsAndroid16 matches, the
 * permission dialog sets a pending flag before leaving for system settings, and onResume uses it
 * to finish enabling lyrics on return. All view access goes through binding, which is only valid
 * between onCreateView and onDestroyView.
 */
package com.seltanix.rongle.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.transition.platform.MaterialSharedAxis
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.QualityOption
import com.seltanix.rongle.adapter.QualityPage
import com.seltanix.rongle.adapter.QualityPagerAdapter
import com.seltanix.rongle.container.AboutPanel
import com.seltanix.rongle.container.AccountPanel
import com.seltanix.rongle.container.AnimatorPanel
import com.seltanix.rongle.container.CachePanel
import com.seltanix.rongle.container.LogPanel
import com.seltanix.rongle.container.ThemePanel
import com.seltanix.rongle.databinding.ActivitySettingBinding
import com.seltanix.rongle.fragment.profile.ProfileFragment
import com.seltanix.rongle.service.MusicNotification.LYRICS_STATE_ACTIVE
import com.seltanix.rongle.service.MusicNotification.LYRICS_STATE_LOCKED
import com.seltanix.rongle.toolkit.BatteryOptimizationUtil
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.InsetsApplyUtil
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.widget.PrettySwitch
import com.seltanix.rongle.widget.TagTabLayout

/**
 * The host activity is expected to forward back presses to onHostBackPressed so that open dialogs
 * and panels close before the screen is popped.
 */
class SettingFragment : Fragment() {
    private var _binding: ActivitySettingBinding? = null
    /**
     * Any view access after onDestroyView, such as a late dialog callback touching binding, throws
     * IllegalStateException from checkNotNull instead of touching a stale view.
     */
    private val binding get() = checkNotNull(_binding)
    private val floatingLyricsLogTag = "FloatingLyrics"
    /**
     * Set only from the permission dialog's positive button on matched devices, and cleared in
     * onResume once the overlay permission is seen as granted.
     */
    private var pendingEnableFloatingLyricsAfterOverlayPermission = false
    /**
     * Kept so setFloatingLyricsSwitchCheckedSilently can detach the listener and attach the same
     * instance again after a programmatic change.
     */
    private var floatingLyricsCheckedChangeListener: PrettySwitch.OnCheckedChangeListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = ActivitySettingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads Control_view by the system bar bottom inset so the last rows are not hidden under
        // the navigation bar.
        InsetsApplyUtil.applySystemBarsBottomInsetToPaddingBottomById(binding.root, R.id.Control_view)

        // Each setup reads its stored value first and only then attaches its listener, so these
        // calls cannot persist anything during startup.
        setupMusicCacheSwitcher()
        setupSkipStartSwitcher()
        setupVibrationSwitcher()
        setupCoverCacheSwitcher()
        setupFloatingLyricsSwitcher()
        setupConcurrentPlaybackSwitcher()
        setupMobilePlayWarningSwitcher()
        setupQualitySizeInfoSwitcher()

        binding.ivEnd.setOnClickListener {
            val mainActivity = activity as? MainActivity
            // Only the activity's top-level fragment list is searched; if no ProfileFragment is
            // there, the safe calls skip onSearchClosed and the back stack is still popped.
            val profileFragment = mainActivity?.supportFragmentManager?.fragments?.find { it is ProfileFragment } as? ProfileFragment

            profileFragment?.onSearchClosed()
            // This matches step 3 of onHostBackPressed, so the close button and the back key leave
            // the screen the same way.
            parentFragmentManager.popBackStack()
        }

        binding.qualityLayout.setOnClickListener {
            showQualityChoose(requireContext())
        }
        binding.themeLayout.setOnClickListener {
            ThemePanel.showPanel(requireActivity())
        }
        binding.animatorLayout.setOnClickListener {
            AnimatorPanel.showPanel(requireActivity())
        }
        binding.accountLayout.setOnClickListener {
            AccountPanel.showPanel(requireActivity())
        }
        binding.aboutLayout.setOnClickListener {
            AboutPanel.showPanel(requireActivity())
        }
        binding.logLayout.setOnClickListener {
            LogPanel.showPanel(requireActivity())
        }
        binding.cacheLayout.setOnClickListener {
            CachePanel.showPanel(requireActivity())
        }
        binding.opinionLayout.setOnClickListener {
            val activity = requireActivity()
            TipsDialogBuilder(activity)
                .setTitle("提示")
                .setMessage("请复制下方群号打开QQ加入：\n123456789")
                .setIconVisible(true)
                .setCancelTextColor(ContextCompat.getColor(activity, R.color.t_0))
                .setConfirmBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_confirm))
                .setNegativeButton("关闭") { TipsOverlayManager.dismiss() }
                .setPositiveButton("复制") {
                    // The same text as the dialog message is placed on the clipboard as plain
                    // text; the dialog is dismissed only after the toast is shown.
                    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("QQ群号", "123456789"))
                    android.widget.Toast.makeText(activity, "群号已复制到剪贴板", android.widget.Toast.LENGTH_SHORT).show()
                    TipsOverlayManager.dismiss()
                }
                .setPosition(TipsDialogPosition.BOTTOM)
                .show()
        }
        // 电池优化入口
        binding.root.findViewById<View?>(R.id.battery_layout)?.setOnClickListener {
            val ctx = requireContext()
            // hasPermission being true means the app already ignores battery optimization, so the
            // system page is opened to review it; otherwise the exemption request is started.
            if (BatteryOptimizationUtil.hasPermission(ctx)) {
                BatteryOptimizationUtil.openSettings(ctx)
            } else {
                BatteryOptimizationUtil.requestOptimization(ctx)
            }
        }
        // Initialize dynamic type text based on current permission state
        val typeText = binding.root.findViewById<TextView?>(R.id.tv_type)
        val ctx = requireContext()
        val ignoring = BatteryOptimizationUtil.hasPermission(ctx)
        // onResume sets the same text again, so the label stays current after returning from the
        // battery settings page.
        typeText?.text = if (ignoring) "已忽略电池优化" else "受电池优化限制"
    }

    override fun onResume() {
        super.onResume()
        // 当从电池优化设置页返回时，更新类型文本
        val ctx = context ?: return
        val isTarget = isColorOsAndroid16()
        // Read once here so the pending check and the sanitizing below use the same permission
        // result.
        val overlayGranted = canDrawOverlaysCompat()
        if (isTarget) {
            // 如果之前因为缺少悬浮窗权限被拒绝而从设置页返回，这里自动开启并更新开关
            if (pendingEnableFloatingLyricsAfterOverlayPermission && overlayGranted) {
                pendingEnableFloatingLyricsAfterOverlayPermission = false
                AppSettingsManager.setFloatingLyricsEnabled(ctx, true)
                Log.d(floatingLyricsLogTag, "Auto enabled floating lyrics after overlay permission")
                // 自动重新开启后回到 ACTIVE（1）
                MusicPlayerManager.setLyricsState(LYRICS_STATE_ACTIVE)
                Log.d(floatingLyricsLogTag, "Auto set lyricsState=ACTIVE after overlay permission")
            }

            // Sanitize stored floating lyrics switch state to avoid inconsistent UI
            val storedEnabled = AppSettingsManager.isFloatingLyricsEnabled(ctx)
            // For example, stored true with overlay false gives effective false and clears the
            // stored value; stored true with overlay true keeps both on.
            val effective = storedEnabled && overlayGranted
            // 存储为开但缺少悬浮窗权限时，强制关闭存储值
            if (storedEnabled && !overlayGranted) {
                AppSettingsManager.setFloatingLyricsEnabled(ctx, false)
                Log.d(floatingLyricsLogTag, "Stored enabled but overlay missing -> force disable")
            }
            // Set silently because firing the listener here would open the permission dialog or
            // write settings again. On other devices the switch keeps the value set in
            // setupFloatingLyricsSwitcher.
            setFloatingLyricsSwitchCheckedSilently(effective)
        }

        // 更新类型文本：根据当前电池优化状态改变提示
        view?.findViewById<TextView?>(R.id.tv_type)?.let { tv ->
            val ignoring = BatteryOptimizationUtil.hasPermission(ctx)
            tv.text = if (ignoring) "已忽略电池优化" else "受电池优化限制"
        }
    }

    /**
     * Detaches the listener, sets the state and reattaches the saved listener. If the field is
     * still null, the switch is simply left without a listener.
     */
    private fun setFloatingLyricsSwitchCheckedSilently(checked: Boolean) {
        val listener = floatingLyricsCheckedChangeListener
        binding.floatingLyricsSwitch.setOnCheckedChangeListener(null)
        binding.floatingLyricsSwitch.isChecked = checked
        listener?.let { binding.floatingLyricsSwitch.setOnCheckedChangeListener(it) }
    }

    /** 供宿主 Activity 在返回键时回调， 以优先关闭本 Fragment 内的悬浮面板/弹窗。 返回 true 表示已消费，不再继续 super.onBackPressed()。 */
    fun onHostBackPressed(): Boolean {
        // 1. 若有模态弹窗先关闭
        if (TipsOverlayManager.isShowing()) {
            // Dismisses whichever tips dialog is open, not only the concurrent-playback one.
            TipsOverlayManager.dismiss()
            // 并行播放确认未完成时，恢复开关为未选中
            if (binding.togetherSwitch.isChecked && !AppSettingsManager.isAllowConcurrentPlayback(requireContext())) {
                binding.togetherSwitch.isChecked = false
            }
            return true
        }
        // 2. 若面板打开先关闭
        if (binding.opinionContainer.visibility == View.VISIBLE) { toggleOpinionPanel(false); return true }
        // 3. 否则执行默认的 返回上一层 行为
        val mainActivity = activity as? MainActivity
        val profileFragment = mainActivity?.supportFragmentManager?.fragments?.find { it is ProfileFragment } as? ProfileFragment
        profileFragment?.onSearchClosed()
        // Always returns true, so the host never falls through to its own back handling while this
        // fragment is shown.
        parentFragmentManager.popBackStack()
        return true
    }

    /** 显示 / 隐藏 意见反馈面板（覆盖整体布局） */
    private fun toggleOpinionPanel(show: Boolean) {
        val container = binding.opinionContainer
        val root = container.parent as? ViewGroup ?: return
        // A forward Z shared-axis transition when showing and a backward one when hiding. It
        // animates the visibility change in the container's parent, so nothing animates if the
        // container has no ViewGroup parent.
        val axis = MaterialSharedAxis(MaterialSharedAxis.Z, show)
        axis.duration = 350
        TransitionManager.beginDelayedTransition(root, axis)
        container.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // The close listener is attached again on every show; it looks up iv_end inside the
            // container, separate from the toolbar iv_end bound in onViewCreated.
            container.findViewById<View?>(R.id.iv_end)?.setOnClickListener { toggleOpinionPanel(false) }
        } else {
            // 关闭时做一个“缩放回弹”动效增强恢复感
            val baseScale = 1.10f
            // The scroll view jumps to 110% and then eases back to 100% over 280 ms as the panel
            // disappears.
            binding.settingsScroll.scaleX = baseScale
            binding.settingsScroll.scaleY = baseScale
            binding.settingsScroll.animate().scaleX(1f).scaleY(1f).setDuration(280).start()
        }
    }

    /**
     * 初始化“跳过启动界面”开关：
     * - 读取持久化值并回显
     * - 整行点击切换开关
     * - 变化时写入持久化
     */
    private fun setupSkipStartSwitcher() {
        val ctx = requireContext()
        val switch = binding.startSwitch
        fun apply(value: Boolean) { AppSettingsManager.setSkipStartScreen(ctx, value) }
        // The stored value is assigned before the listener exists, so this initial state is not
        // written back.
        switch.isChecked = AppSettingsManager.isSkipStartScreen(ctx)
        binding.startOpen.setOnClickListener {
            // Tapping the row only flips the switch; persisting happens in the checked-change
            // listener below.
            val newChecked = !binding.startSwitch.isChecked
            binding.startSwitch.isChecked = newChecked
        }
        binding.startSwitch.setOnCheckedChangeListener { _, isChecked -> apply(isChecked) }
    }

    /**
     * 初始化“允许多应用并行播放”开关：
     * - 开启时弹出确认提示
     * - 持久化用户选择
     */
    private fun setupConcurrentPlaybackSwitcher() {
        val ctx = requireContext()
        val switch = binding.togetherSwitch

        fun apply(value: Boolean) { AppSettingsManager.setAllowConcurrentPlayback(ctx, value) }

        // Only a confirmed choice is stored, so a checked value here means the user accepted the
        // dialog earlier.
        switch.isChecked = AppSettingsManager.isAllowConcurrentPlayback(ctx)

        // 整行点击切换
        binding.musicTogether.setOnClickListener {
            // Turning on checks the switch, whose listener asks for confirmation before storing.
            // Turning off checks and writes at once.
            val newChecked = !binding.togetherSwitch.isChecked
            if (newChecked) {
                // 需要显示提示（由开关回调弹出，只弹一次）
                binding.togetherSwitch.isChecked = true
            } else {
                // Unchecking also runs the listener, which stores false, so false ends up stored
                // twice.
                binding.togetherSwitch.isChecked = false
                apply(false)
            }
        }

        // 变化时持久化
        binding.togetherSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // A check reaches storage only through the confirm callback. Cancel unchecks the
                // switch, which runs this listener with false and stores false.
                showConcurrentPlaybackTips {
                    // 确认后才持久化
                    apply(true)
                }
            } else {
                apply(false)
            }
        }
    }

    /**
     * The dialog is dismissed before onConfirm runs. A null onConfirm just closes the dialog and
     * leaves storage unchanged.
     */
    private fun showConcurrentPlaybackTips(onConfirm: (() -> Unit)? = null) {
        val activity = requireActivity()
        TipsDialogBuilder(activity)
            .setTitle("确认开启")
            .setMessage("开启后，在其他应用播放音视频或进行音视频通话时，音乐不会自动暂停，可在通知栏中手动暂停")
            .setIconVisible(true)
            .setCancelTextColor(ContextCompat.getColor(activity, R.color.t_0))
            .setConfirmBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_confirm))
            .setNegativeButton("取消") {
                TipsOverlayManager.dismiss()
                // 取消则恢复为未选中状态
                binding.togetherSwitch.isChecked = false
            }
            .setPositiveButton("确定开启") {
                TipsOverlayManager.dismiss()
                onConfirm?.invoke()
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Picks cache quality per source: the same dialog as showQualityChoose, but with two options
     * per page and reading and writing the Q1 values instead of the Q0 ones.
     */
    private fun showCacheQualityChoose(context: android.content.Context) {
        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { view ->
                val vs = view.findViewById<ViewStub>(R.id.vs)
                // The layout resource must be set before inflate; each dialog builds a fresh view,
                // so the stub is inflated only once per view.
                vs.layoutResource = R.layout.quality_manager
                val inflated = vs.inflate()

                val card = view.findViewById<MaterialCardView?>(R.id.card_main)
                card?.let { cardView ->
                    val topLeftRadius = 20F.dpToPx(view.context)
                    val topRightRadius = 20F.dpToPx(view.context)
                    val bottomRightRadius = 0F.dpToPx(view.context)
                    val bottomLeftRadius = 0F.dpToPx(view.context)
                    val newShapeModel = cardView.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()

                    cardView.shapeAppearanceModel = newShapeModel
                }

                val tabLayout = inflated.findViewById<TagTabLayout>(R.id.tagTabLayout)
                val viewPager = inflated.findViewById<ViewPager2>(R.id.v_quality)

                tabLayout.setAlignment(TagTabLayout.Alignment.LEFT)
                // Tab order Cloud then CoolMe must match the page order below, because tab indexes
                // and ViewPager positions are used interchangeably; index 0 starts selected.
                tabLayout.setTabs(listOf(
                    TagTabLayout.TabItem(R.drawable.cloud_icon, "Cloud"),
                    TagTabLayout.TabItem(R.drawable.coolme_icon, "CoolMe")
                ), 0)

                // 读取已持久化选项用于默认值
                val coolmeQ1 = AppSettingsManager.getCoolmeQ1(context)
                // The stored values become each page's preselected option; how a value with no
                // matching option is shown is left to QualityPagerAdapter.
                val cloudQ1 = AppSettingsManager.getCloudQ1(context)
                val pages = listOf(
                    QualityPage("Cloud", listOf(
                        QualityOption("标准音质", "standard"),
                        QualityOption("较高音质", "exhigh")
                    ), cloudQ1),
                    QualityPage("CoolMe", listOf(
                        QualityOption("标准音质", "128kmp3"),
                        QualityOption("极高音质", "320kmp3")
                    ), coolmeQ1)
                )

                // The page name is lowercased to choose a setter, so "CoolMe" maps to "coolme". A
                // page name outside these two cases stores nothing.
                viewPager.adapter = QualityPagerAdapter(context, pages) { tabName, option ->
                    when (tabName.lowercase()) {
                        "coolme" -> AppSettingsManager.setCoolmeQ1(context, option.value)
                        "cloud"  -> AppSettingsManager.setCloudQ1(context, option.value)
                    }
                }
                // A limit equal to the page count (2) keeps both pages attached, so switching tabs
                // does not rebuild the other page's selection.
                viewPager.offscreenPageLimit = pages.size

                // Tabs and pager are synced both ways: a tapped tab moves the pager, and scrolling
                // or settling the pager updates the tab indicator and selection.
                tabLayout.setOnTabSelectedListener { index -> viewPager.currentItem = index }
                viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                        tabLayout.onPageScrolled(position, positionOffset)
                    }

                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        tabLayout.selectTab(position, true)
                    }
                })
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * 初始化“轻微震动关闭”开关：
     * - 读取持久化值并回显
     * - 整行点击切换开关
     * - 变化时写入持久化
     */
    private fun setupVibrationSwitcher() {
        val ctx = requireContext()
        val switch = binding.vibrationSwitch
        fun apply(value: Boolean) { AppSettingsManager.setVibrationDisabled(ctx, value) }
        // Checked means vibration is disabled, so the switch shows the stored disabled flag
        // directly.
        switch.isChecked = AppSettingsManager.isVibrationDisabled(ctx)
        binding.vibrationLayout.setOnClickListener {
            val newChecked = !binding.vibrationSwitch.isChecked
            binding.vibrationSwitch.isChecked = newChecked
            // Persisting is handled in OnCheckedChangeListener
        }
        binding.vibrationSwitch.setOnCheckedChangeListener { _, isChecked -> apply(isChecked) }
    }

    /**
     * 初始化“不缓存封面”开关：
     * - 读取持久化值并回显
     * - 整行点击切换开关
     * - 变化时写入持久化
     */
    private fun setupCoverCacheSwitcher() {
        val ctx = requireContext()
        val switch = binding.imgSwitch
        fun apply(enabled: Boolean) {
            // 1=启用 0=禁用
            AppSettingsManager.setCoverConfig(ctx, if (enabled) 1 else 0)
        }
        // Only a stored 1 shows checked; 0 or any other value shows unchecked. A later change
        // always writes back 1 or 0.
        switch.isChecked = AppSettingsManager.getCoverConfig(ctx) == 1
        // 点击整行切换开关
        binding.imgOpen.setOnClickListener {
            val newChecked = !binding.imgSwitch.isChecked
            binding.imgSwitch.isChecked = newChecked
        }
        // 变化回调
        binding.imgSwitch.setOnCheckedChangeListener { _, isChecked -> apply(isChecked) }
    }

    /** 递归计算目录大小（字节） */
    private fun dirSize(dir: java.io.File?): Long {
        if (dir == null || !dir.exists()) return 0
        if (dir.isFile) return dir.length()
        return dir.listFiles()?.sumOf { f -> runCatching { dirSize(f) }.getOrDefault(0L) } ?: 0L
    }

    /**
     * Scales by display density. For example, 20f with density 3.0 gives 60f px.
     */
    private fun Float.dpToPx(context: android.content.Context): Float {
        return this * context.resources.displayMetrics.density
    }

    /**
     * 初始化“音乐缓存”开关：
     * - 读取持久化值并回显
     * - 整行点击切换开关
     * - 变化时写入持久化
     */
    private fun setupMusicCacheSwitcher() {
        val context = requireContext()
    val switch = binding.musicSwitch
    val current = AppSettingsManager.getCacheConfig(context)
    // Only a stored 1 counts as enabled; any other value shows the switch off.
    switch.isChecked = current == 1
    Log.d("SettingFragment", "setupMusicCacheSwitcher init cacheConfig=$current checked=${binding.musicSwitch.isChecked}")

    fun apply(enabled: Boolean) {
        val value = if (enabled) 1 else 0
        AppSettingsManager.setCacheConfig(context, value)
        Log.d("SettingFragment", "applyCacheEnabled enabled=$enabled value=$value")
    }
    // 直接点击文字打开缓存音质弹窗
    binding.cacheStrategyText.setOnClickListener {
        // Opens the Q1 cache-quality picker. This listener is separate from the row click below,
        // which toggles the switch.
        showCacheQualityChoose(context)
    }
    // 点击整行切换开关
    binding.musicCache.setOnClickListener {
        // The row click flips the switch, and the listener below persists 1 or 0 and logs both
        // steps.
        val newChecked = !binding.musicSwitch.isChecked
        binding.musicSwitch.isChecked = newChecked
        Log.d("SettingFragment", "musicCache row clicked, newChecked=$newChecked")
    }
    // 变化回调
    binding.musicSwitch.setOnCheckedChangeListener { _, isChecked ->
        Log.d("SettingFragment", "musicSwitch checkedChanged, isChecked=$isChecked")
        apply(isChecked)
    }
    }

    /**
     * 初始化“播放歌曲提示”开关：
     * - 读取持久化值并回显
     * - 整行点击切换开关
     * - 变化时写入持久化
     */
    private fun setupMobilePlayWarningSwitcher() {
        val ctx = requireContext()
        val switch = binding.mobilePlaySwitch
        fun apply(value: Boolean) { AppSettingsManager.setMobilePlayWarningEnabled(ctx, value) }
        // The stored value is assigned before the listener is attached, so opening the screen does
        // not write it again.
        switch.isChecked = AppSettingsManager.isMobilePlayWarningEnabled(ctx)
        binding.mobilePlayLayout.setOnClickListener {
            val newChecked = !binding.mobilePlaySwitch.isChecked
            binding.mobilePlaySwitch.isChecked = newChecked
        }
        binding.mobilePlaySwitch.setOnCheckedChangeListener { _, isChecked -> apply(isChecked) }
    }

    /**
     * 初始化“品质速度显示”开关：
     * - 读取持久化值并回显
     * - 整行点击切换开关
     * - 变化时写入持久化
     */
    private fun setupQualitySizeInfoSwitcher() {
        val ctx = requireContext()
        val switch = binding.qualitySizeSwitch
        fun apply(value: Boolean) { AppSettingsManager.setQualitySizeInfoEnabled(ctx, value) }
        // The stored value is assigned before the listener is attached, so opening the screen does
        // not write it again.
        switch.isChecked = AppSettingsManager.isQualitySizeInfoEnabled(ctx)
        binding.qualitySizeLayout.setOnClickListener {
            val newChecked = !binding.qualitySizeSwitch.isChecked
            binding.qualitySizeSwitch.isChecked = newChecked
        }
        binding.qualitySizeSwitch.setOnCheckedChangeListener { _, isChecked -> apply(isChecked) }
    }

    /**
     * 初始化“悬浮歌词”开关：
     * - 读取持久化值并回显
     * - 整行点击切换开关
     * - 变化时写入持久化
     */
    private fun setupFloatingLyricsSwitcher() {
        val ctx = requireContext()
        val switch = binding.floatingLyricsSwitch
        // Read before the overlay check, because the stored value can be cleared a few lines
        // below.
        val storedEnabled = AppSettingsManager.isFloatingLyricsEnabled(ctx) // persisted user intent

        fun applyEnabled(value: Boolean) {
            AppSettingsManager.setFloatingLyricsEnabled(ctx, value)
        }

    // 初始化 UI 与存储对齐
    val overlayGranted = canDrawOverlaysCompat()
            // Effective = persisted + has overlay
            val effectiveEnabled = storedEnabled && overlayGranted

            // 若仅存在存储为开但缺少悬浮窗权限的脏状态，清除配置
            if (storedEnabled && !overlayGranted) {
                // Clears a stored "on" that cannot take effect without the permission, matching
                // what onResume does on matched devices.
                applyEnabled(false)
            }

            // Initialize switch visual
            switch.isChecked = effectiveEnabled

        // The log records stored, permission and effective values together so the three can be
        // compared when the switch looks wrong.
        Log.d(floatingLyricsLogTag, "setupFloatingLyricsSwitcher init storedEnabled=" + storedEnabled + " overlay=" + overlayGranted + " effective=" + effectiveEnabled + " sdk=" + Build.VERSION.SDK_INT)

        // 整行点击切换
        binding.floatingLyricsLayout.setOnClickListener {
            val newChecked = !binding.floatingLyricsSwitch.isChecked
            // A row tap goes through the same listener as a direct tap, including the permission
            // check and the unlock path.
            binding.floatingLyricsSwitch.isChecked = newChecked
        }

        // 开关回调（定义为具名监听，便于在恢复存储值时临时移除，避免触发业务逻辑）
        val listener = PrettySwitch.OnCheckedChangeListener { _, isChecked ->
            val tag = floatingLyricsLogTag
            // Each call to isColorOsAndroid16 here and below also writes its own detection log
            // line.
            Log.d(tag, "Switch changed isChecked=" + isChecked + " overlay=" + canDrawOverlaysCompat() + " isTarget=" + isColorOsAndroid16())
            if (isChecked) {
                // 用户尝试开启：优先判定悬浮窗权限；若拒绝则回滚并询问
                if (!canDrawOverlaysCompat()) {
                    // Undo visual silently
                    setFloatingLyricsSwitchCheckedSilently(false)
                    // Prompt dialog to ask for permission
                    TipsDialogBuilder(requireActivity())
                        .setTitle("需要悬浮窗权限")
                        .setMessage("开启悬浮歌词前，请先在系统设置中允许本应用显示悬浮窗")
                        .setIconVisible(true)
                        .setCancelTextColor(ContextCompat.getColor(requireActivity(), R.color.t_0))
                        .setConfirmBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.btn_confirm))
                        .setNegativeButton("取消") { TipsOverlayManager.dismiss() }
                        .setPositiveButton("开启") {
                            // 为系统设置页返回后自动继续创建相关设置
                            if (isColorOsAndroid16()) {
                                // The flag is set only on matched devices; on others the user must
                                // turn the switch on again after granting.
                                pendingEnableFloatingLyricsAfterOverlayPermission = true
                                Log.d(floatingLyricsLogTag, "Set pendingEnableFloatingLyricsAfterOverlayPermission=true and open settings")
                            }
                            // The intent is started before the dialog is dismissed; the dialog's
                            // text tells the user what to allow.
                            openOverlayPermissionSettings()
                            TipsOverlayManager.dismiss()
                        }
                        .setPosition(TipsDialogPosition.BOTTOM)
                        .show()
                    // Returns without storing anything, so the stored value stays off until
                    // permission exists.
                    return@OnCheckedChangeListener
                }
                // 已具备权限：保存并启动
                applyEnabled(true)
                // applyEnabled(true) runs on every device, but the state is set to ACTIVE only on
                // matched devices.
                Log.d(floatingLyricsLogTag, "Overlay already granted -> enable floating lyrics")
                // 启用时统一把 lyricsState 设置为 ACTIVE（1）
                if (isColorOsAndroid16()) {
                    MusicPlayerManager.setLyricsState(LYRICS_STATE_ACTIVE)
                    Log.d(floatingLyricsLogTag, "Set lyricsState=ACTIVE due to switch ON")
                }
            } else {
                // 用户尝试关闭：若为 LOCKED（2），则解锁而不关闭
                val currentContext = context
                val isTarget = isColorOsAndroid16()
                val lyricsState = MusicPlayerManager.getLyricsState()
                // Turning the switch off while lyrics are LOCKED on a matched device unlocks them
                // instead: the switch is forced back on, stored true, and the state returns to
                // ACTIVE. A null context skips this and disables instead.
                if (currentContext != null && isTarget && lyricsState == LYRICS_STATE_LOCKED) {
                    // 解锁：保持开关为开并保持存储为开；自动把状态切回 ACTIVE
                    setFloatingLyricsSwitchCheckedSilently(true)
                    AppSettingsManager.setFloatingLyricsEnabled(currentContext, true)
                    MusicPlayerManager.forceUnlockFloatingLyrics() // ensures ACTIVE
                    android.widget.Toast.makeText(currentContext, "悬浮歌词已解锁", android.widget.Toast.LENGTH_SHORT).show()
                    Log.d(floatingLyricsLogTag, "Switch OFF while LOCKED -> unlock (keep enabled, set ACTIVE)")
                } else {
                    // 默认：关闭并不改变锁定状态
                    applyEnabled(false)
                    // On the default path the lyrics state is left untouched; only the stored
                    // enable flag becomes false.
                    Log.d(floatingLyricsLogTag, "Disable floating lyrics by user")
                }
            }
        }
        // Stored before attaching, so every later silent update can attach this same listener
        // again. setup runs in onViewCreated, before onResume first needs it.
        floatingLyricsCheckedChangeListener = listener
        binding.floatingLyricsSwitch.setOnCheckedChangeListener(listener)
    }

    // ColorOS 16（Android 16）判定：通过 Android 大版本 + 厂商/品牌名 粗略识别
    private fun isColorOsAndroid16(): Boolean {
        // Matches only API level 36 exactly; any other level returns false before the vendor check
        // runs.
        val sdk = Build.VERSION.SDK_INT
        // Android 16 对应 SDK 36
        val androidLooksLike16 = sdk == 36
        if (!androidLooksLike16) return false
        // 设备型号特征：厂商/品牌为 oppo / oneplus / realme（ColorOS 系列常见）
        val m = (Build.MANUFACTURER ?: "").trim().lowercase()
        val b = (Build.BRAND ?: "").trim().lowercase()
        val targets = setOf("oppo", "oneplus", "realme")
        val isOppoFamily = targets.any { it == m || it == b }
        Log.d(floatingLyricsLogTag, "ColorOS target detect (simple): isOppoFamily=" + isOppoFamily + " manufacturer=" + m + " brand=" + b + " targets=" + targets + " sdk=" + Build.VERSION.SDK_INT)
        return isOppoFamily
    }

    private fun canDrawOverlaysCompat(): Boolean {
        // requireContext throws if the fragment is detached; onResume checks context first for
        // that reason.
        return Settings.canDrawOverlays(requireContext())
    }

    private fun openOverlayPermissionSettings() {
        val ctx = requireContext()
        // The package URI opens this app's own entry on the overlay-permission page rather than
        // the full app list.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the destroyed view hierarchy is not kept alive while the
        // fragment stays on the back stack.
        _binding = null
    }

    /**
     * Picks playback quality per source with the full option lists (seven for Cloud, four for
     * CoolMe), reading and writing the Q0 values.
     */
    private fun showQualityChoose(context: android.content.Context) {
        TipsDialogBuilder(context)
            .setTipsCardRadius( 25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { view ->
                val vs = view.findViewById<ViewStub>(R.id.vs)
                // As in showCacheQualityChoose, the stub's layout must be set before its one-time
                // inflate.
                vs.layoutResource = R.layout.quality_manager
                val inflated = vs.inflate()

                val card = view.findViewById<MaterialCardView?>(R.id.card_main)

                    // Same corner shape as the cache dialog: 20 dp rounded top corners and square
                    // bottom corners.
                    card?.let { cardView ->
                        val topLeftRadius = 20F.dpToPx(view.context)
                        val topRightRadius = 20F.dpToPx(view.context)
                        val bottomRightRadius = 0F.dpToPx(view.context)
                        val bottomLeftRadius = 0F.dpToPx(view.context)

                        val newShapeModel = cardView.shapeAppearanceModel.toBuilder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                            .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                            .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                            .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                            .build()

                        cardView.shapeAppearanceModel = newShapeModel
                    }

                val tabLayout = inflated.findViewById<TagTabLayout>(R.id.tagTabLayout)
                val viewPager = inflated.findViewById<ViewPager2>(R.id.v_quality)

                tabLayout.setAlignment(TagTabLayout.Alignment.LEFT)
                // Tab order must stay aligned with the pages list below, because tab indexes are
                // used as pager positions.
                tabLayout.setTabs(listOf(
                    TagTabLayout.TabItem(R.drawable.cloud_icon, "Cloud"),
                    TagTabLayout.TabItem(R.drawable.coolme_icon, "CoolMe")
                ), 0)

                // 读取已持久化选项用于默认值
                val coolmeQ0 = AppSettingsManager.getCoolmeQ0(context)
                // Each stored value becomes the preselected option on its page.
                val cloudQ0 = AppSettingsManager.getCloudQ0(context)
                val pages = listOf(
                    QualityPage("Cloud", listOf(
                        QualityOption("标准音质", "standard"),
                        QualityOption("较高音质", "exhigh"),
                        QualityOption("无损音质", "lossless"),
                        QualityOption("Hires音质", "hires"),
                        QualityOption("沉浸环绕声", "sky"),
                        QualityOption("高清环绕声", "jyeffect"),
                        QualityOption("超清母带", "jymaster")
                    ), cloudQ0),
                    QualityPage("CoolMe", listOf(
                        QualityOption("标准音质", "128kmp3"),
                        QualityOption("较高音质", "192kmp3"),
                        QualityOption("极高音质", "320kmp3"),
                        QualityOption("无损音质", "2000kflac")
                    ), coolmeQ0)
                )

                // Lowercasing maps the page names "Cloud" and "CoolMe" to the two cases. Any other
                // name writes nothing.
                viewPager.adapter = QualityPagerAdapter(context, pages) { tabName, option ->
                    when (tabName.lowercase()) {
                        "coolme" -> AppSettingsManager.setCoolmeQ0(context, option.value)
                        "cloud" -> AppSettingsManager.setCloudQ0(context, option.value)
                    }
                }
                // Keeps both pages attached so each one's selection survives tab switches.
                viewPager.offscreenPageLimit = pages.size

                // Tab taps drive the pager, and the page callback drives the tab indicator, so the
                // two stay in step whichever one the user touches.
                tabLayout.setOnTabSelectedListener { index -> viewPager.currentItem = index }
                viewPager.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                        tabLayout.onPageScrolled(position, positionOffset)
                    }

                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        tabLayout.selectTab(position, true)
                    }
                })
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }
}
