/*
 * Shows the signed-in user's profile page: a collapsing header, profile fields read from locally
 * stored encrypted JSON, a daily check-in card, and a three-page library pager with a matching
 * tag-tab strip. An AppBar offset listener drives the header effects, and the collapse state it
 * records feeds the flags that collapse the AppBar when a secondary screen opens and re-expand it
 * on close. Profile fields are re-bound from storage after view creation, after a profile-updated
 * LiveData event, after a reload broadcast, and after network recovery. Pager scroll callbacks
 * report a per-page threshold flag that switches the title text and enables double-tap-to-top.
 * Async callbacks check `_binding` because the view can be destroyed while a request is in flight.
 */
package com.seltanix.rongle.fragment.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.shape.CornerFamily
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.container.EnergyLogPanel
import com.seltanix.rongle.container.FunctionsPanel
import com.seltanix.rongle.databinding.FragmentProfileBinding
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.toolkit.network.NetworkManager
import com.seltanix.rongle.toolkit.network.NetworkState
import com.seltanix.rongle.toolkit.qrtik.DimensionalActivity
import com.seltanix.rongle.toolkit.share.SharePlayHelper
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.WebDialogs
import com.seltanix.rongle.widget.TagTabLayout
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * As a back-press handler, it consumes the press only when its child fragment manager has a
 * secondary screen to pop.
 */
class ProfileFragment : Fragment(), MainActivity.BackPressHandler {
    // 作用：记录标题上次点击时间，用于双击回顶部
    private var lastTitleClickTime = 0L
    // 作用：记录当前能量总量
    private var currentTotalEnergy: Int = 0

    /**
     * Set when the editor panel opens with the AppBar expanded. Consumed by onEditorClosed so the
     * AppBar is re-expanded only if it was expanded before.
     */
    private var restoreAppBarOnEditorClose = false
    /**
     * Set by the search, settings and notify buttons to the AppBar state at click time. Read and
     * cleared by onSearchClosed.
     */
    private var restoreAppBarOnSearchClose = false

    // 分页管理
    private var pagerAdapter: ProfilePagerAdapter? = null

    //  用于判断各个分页滑动是否超过阈值
    private val pageOverTitleThreshold = mutableMapOf<Int, Boolean>()
    // 处理：二级界面返回事件
    override fun onBackPressed(): Boolean {
        // Pops one entry and returns true. When the child stack is empty it returns false, leaving
        // the press unhandled here.
        return if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            true
        } else false
    }

    /**
     * Non-null only between onCreateView and onDestroyView. The `binding` getter throws outside
     * that window, so deferred or async code checks `_binding` or `isAdded` first.
     */
    private var _binding: FragmentProfileBinding? = null
    private val binding get() = _binding!!
    /**
     * Held so onDestroyView can unregister it, and so registerProfileReloadReceiver can skip a
     * second registration.
     */
    private var profileReloadReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * A broadcast with this action makes the registered receiver re-read the stored profile
         * into the views.
         */
        const val ACTION_PROFILE_RELOAD = "com.seltanix.rongle.ACTION_PROFILE_RELOAD"
        private const val ARG_DATA_TYPE = "arg_data_type"
        private const val ARG_OPPONENT_USER_ID = "arg_opponent_user_id"
        private const val ARG_OPPONENT_TOKEN = "arg_opponent_token"

        //  工厂方法，创建ProfileFragment实例
        fun newInstance(
            dataType: ProfileDataType,
            opponentUserId: String? = null,
            opponentToken: String? = null
        ): ProfileFragment {
            // The profile type is stored by enum name; the opponent id and token may be null.
            val fragment = ProfileFragment()
            val args = Bundle().apply {
                putString(ARG_DATA_TYPE, dataType.name)
                putString(ARG_OPPONENT_USER_ID, opponentUserId)
                putString(ARG_OPPONENT_TOKEN, opponentToken)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Button listeners are wired first; the header, profile binding and pager setup below all
        // assume the binding exists.
        setupClickListeners()

        val appBarLayout = binding.rvAppBarLayout
        // 控制：缩放效果
        val headerImage = binding.ivHeader
        // 控制：工具层渐进效果
        val toolbarContainer = binding.topLayout
        val mainCard = binding.cardMain
        // 图标
        val tvTitle = binding.root.findViewById<TextView>(R.id.tv_profile_title)
        val ivSettings = binding.root.findViewById<ImageView>(R.id.iv_settings)
        val ivNotify = binding.root.findViewById<ImageView>(R.id.iv_notify)
        val ivSearch = binding.root.findViewById<ImageView>(R.id.iv_search)
        val ivInfo = binding.root.findViewById<ImageView>(R.id.iv_info)

        // 标题双击回顶部（仅在滑动超过阈值时生效）
        tvTitle?.setOnClickListener {
            // The threshold flag is looked up for the page visible at tap time. A page with no
            // recorded flag counts as not over the threshold.
            val currentPage = binding.vpProfileLibrary.currentItem
            // 检查是否向上滑动超过阈值
            val isOverThreshold = pageOverTitleThreshold[currentPage] == true
            
            // 只有当向上滑动超过阈值时才响应点击
            if (!isOverThreshold) {
                // Resetting the timestamp means a tap made below the threshold can never count as
                // the first half of a double-tap.
                lastTitleClickTime = 0L // 重置双击计时
                return@setOnClickListener
            }
            
            // Two taps less than 300 ms apart scroll the current page to the top and expand the
            // AppBar. Example: taps at t=1000 and t=1250 trigger it, while taps at 1000 and 1400
            // do not. The timestamp is updated after every accepted tap, so a third tap within 300
            // ms of the second triggers again.
            val now = System.currentTimeMillis()
            // 双击回顶部
            if (now - lastTitleClickTime < 300L) {
                pagerAdapter?.smoothScrollPageToTop(currentPage)
                // 双击回顶部时，同时展开AppBar
                expandAppBar()
            }
            lastTitleClickTime = now
        }

        // 1. 颜色准备：从主题属性解析颜色
        fun resolveColor(attr: Int): Int {
            // A theme attribute can point to a color resource, which is then looked up through its
            // id, or it can hold an inline color in `data`. If the attribute does not resolve, the
            // result is transparent.
            val typedValue = TypedValue()
            return if (requireContext().theme.resolveAttribute(attr, typedValue, true)) {
                if (typedValue.resourceId != 0) {
                    ContextCompat.getColor(requireContext(), typedValue.resourceId)
                } else {
                    typedValue.data
                }
            } else {
                android.graphics.Color.TRANSPARENT
            }
        }
        val isNightMode =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // 1. 容器背景取纯色
        val colorBgLevel1 = resolveColor(R.attr.backgrounds_level1)
        // These colors are resolved once per view creation and captured by the offset listener
        // below.
        val colorTextLevel1 = resolveColor(R.attr.text_level1)
        var colorIconLevel2 = resolveColor(R.attr.icon_level2)

        // 2. 监听 AppBar 滑动
        appBarLayout.addOnOffsetChangedListener { appBar, verticalOffset ->
            val totalScrollRange = appBar.totalScrollRange.takeIf { it > 0 } ?: return@addOnOffsetChangedListener
            // `fraction` runs from 0 when fully expanded to 1 when fully collapsed. Example: a
            // range of 300 px with an offset of -120 gives 0.4. A zero range returns early above,
            // which avoids dividing by zero.
            val absOffset = abs(verticalOffset)
            val fraction = absOffset.toFloat() / totalScrollRange.toFloat()

            // 更新AppBar展开状态
            this@ProfileFragment.isAppBarExpanded = verticalOffset == 0

            // 🌟 1. 图片缩放（当前缩放幅度为 0，保持原始大小）
            val scaleFactor = 0f
            // With a factor of 0 the result is 1 for every fraction.
            val scale = scaleFactor * (1.0f - fraction) + 1.0f
            headerImage.scaleX = scale
            headerImage.scaleY = scale

            // 🌟 2. 顶栏动画：背景透明度随滑动渐变
            val m3Alpha = (255 * fraction).toInt().coerceIn(0, 255)
            // Toolbar background alpha follows the fraction. Example: 0.4 gives (255×0.4).toInt()
            // = 102, and the ends of the range give fully transparent and fully opaque.
            val noAlphaBgColor = ColorUtils.setAlphaComponent(colorBgLevel1, m3Alpha)
            toolbarContainer.setBackgroundColor(noAlphaBgColor)

            // 🌟 3. 白天模式下的颜色插值控制
            // 标题和图标颜色渐变：从白色渐变成原来的颜色
            val titleColor =
                if (isNightMode) colorTextLevel1 else ColorUtils.blendARGB(Color.WHITE, colorTextLevel1, fraction) // 从白色渐变到原颜色
            // In day mode the title and icon colors blend from white toward the theme colors as
            // the header collapses. At fraction 0.5 they sit halfway between the two. In night
            // mode the theme colors are used unchanged.
            val iconColor =
                if (isNightMode) colorIconLevel2 else ColorUtils.blendARGB(Color.WHITE, colorIconLevel2, fraction) // 从白色渐变到原颜色
            tvTitle?.setTextColor(titleColor)
            ivSettings?.setColorFilter(iconColor)
            ivNotify?.setColorFilter(iconColor)
            ivSearch?.setColorFilter(iconColor)
            ivInfo?.setColorFilter(iconColor)

            // 系统状态栏图标反色处理（华为/鸿蒙设备上不调整）
            val manufacturer = android.os.Build.MANUFACTURER
            // Devices whose manufacturer or display build string matches these checks are excluded
            // from the status-bar icon change below.
            val isHuawei = manufacturer.equals("HUAWEI", ignoreCase = true)
            val displayName = android.os.Build.DISPLAY
            val isHarmonyOS = displayName.contains("Harmony", ignoreCase = true)
            // 检查 Android 版本（R = Android 11 = API 30）
            val isAndroidRorHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            
            // 白天模式、Android R+、非华为/鸿蒙系统：根据滚动进度调整状态栏图标颜色
            if (!isNightMode && isAndroidRorHigher && !isHuawei && !isHarmonyOS) {
                // 获取当前Activity的window
                val activity = activity ?: return@addOnOffsetChangedListener
                // isAppearanceLightStatusBars = true asks for dark status-bar icons. They switch
                // on once the toolbar background reaches alpha 102 or more (fraction ≥ 0.4) and
                // switch back below that.
                val window = activity.window
                
                // 使用WindowInsetsController设置状态栏图标颜色
                val windowInsetsController =
                    WindowInsetsControllerCompat(window, window.decorView)
                
                // 根据滚动进度决定状态栏图标颜色：fraction >= 0.4f设为暗色，否则设为亮色
                windowInsetsController.isAppearanceLightStatusBars = fraction >= 0.4f
            }
            // 暗色模式：不手动设置状态栏图标颜色

            // 🌟 4. 卡片动画：顶部圆角随折叠进度减小
            val currentRadius = 20f * (1f - fraction)

            // The top corners shrink from 20 dp to 0 as the header collapses. Example: fraction
            // 0.4 gives 12 dp, which is 36 px at density 3. The bottom corners stay square, and
            // the whole model is rebuilt and reassigned on every offset change.
            val shapeAppearanceModel = mainCard.shapeAppearanceModel.toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, currentRadius.dpToPx(mainCard.context))
                .setTopRightCorner(CornerFamily.ROUNDED, currentRadius.dpToPx(mainCard.context))
                .setBottomRightCorner(CornerFamily.ROUNDED, 0f.dpToPx(mainCard.context))
                .setBottomLeftCorner(CornerFamily.ROUNDED, 0f.dpToPx(mainCard.context))

            // 刷新卡片外貌
            mainCard.shapeAppearanceModel = shapeAppearanceModel.build()
        }

        // 加载本地个人信息
        bindLocalUserProfile()
        // 注册：本地更新本地信息生效
        registerProfileReloadReceiver()
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // callback only runs while the binding exists.
        ProfileUpdateCenter.profileUpdatedLiveData.observe(viewLifecycleOwner) {
            bindLocalUserProfile()
        }
        // 时长更新：取新值与当前显示值中的较大者
        ProfileUpdateCenter.listenDurationIncrementLiveData.observe(viewLifecycleOwner) { minutes ->
            val currentStr = binding.includeExtraView.listenDuration.text?.toString() ?: ""
            // The shown value is parsed back from its text by keeping only digits. Example:
            // "45min" gives 45, and an incoming 30 leaves 45 displayed because the larger value
            // wins. Empty text counts as 0, and a negative input is clamped to 0.
            val currentLong = currentStr.filter { it.isDigit() }.toLongOrNull() ?: 0L
            val newVal = minutes.coerceAtLeast(currentLong).coerceAtLeast(0L)
            binding.includeExtraView.listenDuration.setText("${newVal}min")
        }

        // 初始化/完成：ViewPager2，点击+滑动
        setupViewPagerProfile()
        // The tabs are set up after the adapter is attached, because their page-selected callback
        // loads data through pagerAdapter.
        setupTagTabsProfile()

        // 🔥 初始化时，设置标题文字
        updateProfileTitleForPage(binding.vpProfileLibrary.currentItem)
        
        // 🔥 处理挂起的 refresh
        if (pendingNetworkRecoveredRefresh) {
            // The flag is cleared before the refresh runs, so a refresh deferred before the view
            // existed runs exactly once.
            pendingNetworkRecoveredRefresh = false
            handleNetworkRecoveredRefresh()
        }
    }

    // 🔥 处理从离线恢复到在线的 refresh（供外部调用）
    private var pendingNetworkRecoveredRefresh = false
    
    /**
     * A call made while the fragment is not added is dropped. A call made while the fragment is
     * added but has no view is deferred to the end of onViewCreated.
     */
    fun requestRefreshOnNetworkRecovered() {
        if (!isAdded) return
        // 如果 view 还没创建，标记为 pending，稍后处理
        if (_binding == null) {
            pendingNetworkRecoveredRefresh = true
            return
        }
        handleNetworkRecoveredRefresh()
    }
    
    /**
     * Re-binds the stored profile, then reloads whichever pager page is current, showing that
     * page's loading overlay.
     */
    private fun handleNetworkRecoveredRefresh() {
        if (!isAdded || _binding == null) return
        // 刷新用户信息
        bindLocalUserProfile()
        // 刷新当前页（带菊花）
        context?.let {
            val currentPage = binding.vpProfileLibrary.currentItem
            pagerAdapter?.reloadPageWithOverlay(it, currentPage)
        }
    }

    // 🔥 二级页面关闭时恢复 AppBar 展开状态
    fun onSearchClosed() {
        // The flag is cleared after use, so a second close does not expand the AppBar again.
        if (restoreAppBarOnSearchClose) {
            expandAppBar()
            restoreAppBarOnSearchClose = false
        }
    }

    // 处理编辑面板打开和关闭事件
    private fun onEditorOpened() {
        // 保存当前AppBar展开状态
        restoreAppBarOnEditorClose = isAppBarExpanded
        
        // The AppBar is collapsed only when it was expanded, which gives the editor more room.
        // onEditorClosed undoes this.
        if (restoreAppBarOnEditorClose) {
            collapseAppBar()
        }
    }

    fun onEditorClosed() {
        // Nothing happens when the AppBar was already collapsed before the editor opened.
        if (restoreAppBarOnEditorClose) {
            expandAppBar()
            restoreAppBarOnEditorClose = false
        }
    }

    // 展开AppBar的辅助方法
    fun expandAppBar() {
        // The safe call makes this a no-op once the view is gone. The second argument animates the
        // change.
        _binding?.rvAppBarLayout?.setExpanded(true, true)
    }

    // 折叠AppBar的辅助方法
    fun collapseAppBar() {
        _binding?.rvAppBarLayout?.setExpanded(false, true)
    }

    // 定义 AppBar 是否展开状态
    private var isAppBarExpanded = true

    // 添加 dpToPx 扩展函数
    fun Float.dpToPx(context: Context): Float {
        // Converts dp to px using the display density. Example: 12f at density 3.0 gives 36f.
        return this * context.resources.displayMetrics.density
    }

    private fun setupClickListeners() {
        // 搜索按钮
        binding.ivSearch.setOnClickListener {
            // Search opens only when the host is MainActivity and a network connection exists.
            // With no network, a toast is shown and the AppBar is left untouched.
            val activity = activity as? MainActivity ?: return@setOnClickListener
            // 检查网络：
            if (NetworkManager.getInstance(requireContext()).getCurrentNetworkState() == NetworkState.NONE) {
                Toast.makeText(requireContext(), "当前无网络，稍后再试", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // 有网络：记录当前 AppBar 状态并收起
            restoreAppBarOnSearchClose = isAppBarExpanded
            // The pre-click state is stored before collapsing, so onSearchClosed can restore it
            // later.
            if (restoreAppBarOnSearchClose) collapseAppBar()
            // 执行打开动作
            activity.openSearchFragmentWithNetworkCheck()
        }

        // 设置按钮
        binding.ivSettings.setOnClickListener {
            // Settings and notify reuse the search restore flag, so onSearchClosed is also what
            // restores the AppBar after these screens.
            val activity = activity as? MainActivity ?: return@setOnClickListener
            restoreAppBarOnSearchClose = isAppBarExpanded
            if (restoreAppBarOnSearchClose) collapseAppBar()
            activity.openSettingFragment()
        }

        // 消息按钮
        binding.ivNotify.setOnClickListener {
            val activity = activity as? MainActivity ?: return@setOnClickListener
            restoreAppBarOnSearchClose = isAppBarExpanded
            if (restoreAppBarOnSearchClose) collapseAppBar()
            activity.openNotifyFragment()
        }

        // 信息按钮
        binding.ivInfo.setOnClickListener {
            // The panel's callbacks run later, from the panel. The scan action goes through
            // qrScanLauncher, whose result handler shows the share dialog.
            FunctionsPanel.showPanel(
                requireActivity(),
                FunctionsPanel.Callbacks(
                    onEditNickname = { ProfileDialogs.showNicknameDialog(this) },
                    onEditIntroduction = { ProfileDialogs.showIntroductionDialog(this) },
                    onScan = {
                        // QR 交互链路：打开扫码页面
                        val intent = Intent(requireContext(), DimensionalActivity::class.java)
                        qrScanLauncher.launch(intent)
                    }
                ),
            )
        }

        // 打卡按钮 CardFollows
        binding.cardFollows.setOnClickListener {
            // The card is disabled inside punchCard until the request finishes, which blocks
            // repeat taps.
            punchCard()
        }
    }

    // 执行打卡
    private fun punchCard() {
        val ctx = context ?: return

        // 显示 Loading，禁用点击
        binding.progressLoading.visibility = View.VISIBLE
        // The spinner and the disabled card stay in this state until the callback runs. If the
        // view is gone by then, the callback returns without touching any views.
        binding.cardFollows.isEnabled = false

        // The callback first checks `_binding`, because the view can be destroyed while the
        // request runs.
        ProfileApi.punchCard(ctx) { result ->
            if (_binding == null) return@punchCard
            // 关闭 Loading
            binding.progressLoading.visibility = View.GONE

            if (result.success) {
                // 打卡成功：累加能量 + 隐藏按钮
                currentTotalEnergy += result.energyValue
                binding.includeExtraView.happyMotion.setText(currentTotalEnergy.toString())

                // 隐藏打卡按钮
                binding.cardFollows.visibility = View.GONE

                // 连签天数 +1 并更新显示
                val redDaysStr = binding.includeExtraView.streakDays.text?.toString() ?: ""
                // The streak is parsed back from its label using only its digits. Example: "7天"
                // becomes 8, shown as "8天". If no digits are found, the label is left unchanged.
                val currentValue = redDaysStr.filter { it.isDigit() }.toIntOrNull()
                if (currentValue != null) {
                    val newValue = currentValue + 1
                    binding.includeExtraView.streakDays.setText("${newValue}天")
                }

                // 显示成功 Dialog
                ProfileDialogs.showSuccessDialog(this, result.energyValue)
            } else {
                // 打卡失败：重新启用按钮
                binding.cardFollows.isEnabled = true
                // On failure the card is re-enabled for another try. A toast appears only if the
                // server sent a message.
                if (!result.message.isNullOrEmpty()) {
                    Toast.makeText(ctx, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // 调用 UpdateNickname 接口更新昵称
    fun updateNickname(newName: String) {
        // Returns silently if the fragment has no context. On success, the name is shown
        // immediately and the profile-updated event is posted.
        val ctx = context ?: return

        ProfileApi.updateProfileField(ctx, ProfileApi.ProfileUpdateType.NICKNAME, newName) { result ->
            if (result.success) {
                // 更新成功：更新 UI + 广播刷新个人页
                _binding?.userName?.setText(newName)
                Toast.makeText(ctx, "昵称已更新", Toast.LENGTH_SHORT).show()
                ProfileUpdateCenter.notifyProfileUpdated()
            } else {
                // 显示错误信息，400 状态码只显示"该昵称已被其他用户使用，请换一个昵称"
                val errorMsg = when {
                    // Error text is chosen in order: a non-empty server message wins, then fixed
                    // texts for 401 and 400, then a generic text ending in the status. Example:
                    // status 500 with no message ends in "(500)".
                    result.status == 400 && result.message == "该昵称已被其他用户使用，请换一个昵称" -> result.message
                    !result.message.isNullOrEmpty() -> result.message
                    result.status == 401 -> "认证失败，请重新登录"
                    result.status == 400 -> "请求参数错误"
                    else -> "更新失败 (${result.status})"
                }
                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 调用 UpdateIntroduction 接口更新个人介绍
    fun updateIntroduction(newIntroduction: String) {
        // An empty introduction is a valid value. On success it hides the introduction view
        // instead of showing blank text.
        val ctx = context ?: return

        ProfileApi.updateProfileField(ctx, ProfileApi.ProfileUpdateType.INTRODUCTION, newIntroduction) { result ->
            if (result.success) {
                // 更新成功：更新 UI（非空显示/更新，空隐藏）+ 广播刷新
                if (newIntroduction.isNotEmpty()) {
                    _binding?.userIntroduction?.visibility = View.VISIBLE
                    _binding?.userIntroduction?.setText(newIntroduction)
                } else {
                    _binding?.userIntroduction?.visibility = View.GONE
                }
                Toast.makeText(ctx, "个人介绍已更新", Toast.LENGTH_SHORT).show()
                ProfileUpdateCenter.notifyProfileUpdated()
            } else {
                // 显示错误信息
                val errorMsg = when {
                    // Same fallback order as updateNickname, minus the special nickname-conflict
                    // case.
                    !result.message.isNullOrEmpty() -> result.message
                    result.status == 401 -> "认证失败，请重新登录"
                    result.status == 400 -> "请求参数错误"
                    else -> "更新失败 (${result.status})"
                }
                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 加载本地个人信息
    private fun bindLocalUserProfile() {
        // Any failure along this chain (missing context, no stored "raw" value, a decrypt or JSON
        // error, status other than 200, or a missing "daten" or "user" object) returns without
        // touching any view. The previously shown values then stay on screen.
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
        val saved = prefs.getString("raw", null) ?: return
        val decrypted = (try { EnigmaMage.decrypt(saved) } catch (e: Exception) { null }) ?: return
        val root = (try { JSONObject(decrypted) } catch (e: Exception) { null }) ?: return
        if (root.optInt("status", -1) != 200) return
        val data = root.optJSONObject("daten") ?: return
        val user = data.optJSONObject("user") ?: return
        // 提取扩展字段：Level + ListenDuration
        val extra = data.optJSONObject("extra")

        // Missing string fields default to empty, and empty values below leave their views
        // unchanged. A missing total energy becomes 0, and a missing punch_status object counts as
        // not checked in.
        val avatarUrl = user.optString("avatar_url", "")
        val backgroundUrl = user.optString("background_url", "")
        val nickname = user.optString("nickname", "")
        val gender = user.optString("gender", "")
        val introduction = user.optString("introduction", "")
        val streakDays = user.optString("streak_days", "")
        val totalEnergy = user.optInt("total_energy", 0)
        val punchStatusObj = user.optJSONObject("punch_status")
        val hasPunchedToday = punchStatusObj?.optInt("status", 0) == 1
        val registerTime = user.optString("register_time", "")
        val followCount = user.optString("follow_count", "")
        val fansCount = user.optString("fans_count", "")

        // 新字段：等级 和 听歌时长
        val levelText = extra?.optString("level", "") ?: ""
        val listenDurationStr = extra?.optString("listen_duration", "")
        // 加载头像
        if (avatarUrl.isNotEmpty()) {
            // Images load through Glide with a placeholder and error drawable. Passing the
            // fragment ties each request to the fragment's lifecycle.
            Glide.with(this)
                .load(ApiConfig.requestLink(avatarUrl))
                .placeholder(R.drawable.bm_zhan)
                .error(R.drawable.bm_zhan)
                .into(binding.userAvatar)
        }

        // 加载背景图
        if (backgroundUrl.isNotEmpty()) {
            Glide.with(this)
                .load(ApiConfig.requestLink(backgroundUrl))
                .placeholder(R.drawable.bm_zhan)
                .error(R.drawable.bm_zhan)
                .into(binding.ivHeader)
        }

        // 昵称
        if (nickname.isNotEmpty()) {
            binding.userName.setText(nickname)
        }

        // 关注数和粉丝数
        if (followCount.isNotEmpty()) {
            binding.followCount.setText(followCount)
        }
        if (fansCount.isNotEmpty()) {
            binding.fansCount.setText(fansCount)
        }

        // 注册时间：计算距今天数
        if (registerTime.isNotEmpty()) {
            // Days since registration are whole days with any fraction dropped. Example: 3.5 days
            // shows "3天". A future date shows 0, and an unparseable value also shows 0.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val daysSinceRegister = try {
                val registerDate = sdf.parse(registerTime)
                if (registerDate != null) {
                    val diffMillis = System.currentTimeMillis() - registerDate.time
                    TimeUnit.MILLISECONDS.toDays(diffMillis).coerceAtLeast(0L)
                } else {
                    0L
                }
            } catch (e: Exception) {
                0L
            }
            binding.includeExtraView.registerTime.setText("${daysSinceRegister}天")
        }

        // 级别：动态颜色渲染
        if (levelText.isNotEmpty()) {
            // The level is prefixed with "R" for display. Numeric levels 1–9 take colors from
            // getLevelColors, and 10 gets a gradient background. Any other text keeps the current
            // card colors.
            binding.includeExtraView.userLevel.setText("R$levelText")
            
            // 根据等级设置颜色
            val level = levelText.toIntOrNull()
            if (level != null && level in 1..9) {
                val (backgroundColor, textColor) = getLevelColors(level)
                binding.includeExtraView.cardLevel.setCardBackgroundColor(backgroundColor)
                binding.includeExtraView.userLevel.setTextColor(textColor)
            } else if (level == 10) {
                // Lv.10 特殊效果：渐变背景
                val colors = intArrayOf(
                    Color.parseColor("#FF00FF"), // 艳丽的紫色
                    Color.parseColor("#FFD700"), // 轻度黄色
                    Color.parseColor("#0022FF")  // 艳丽的蓝色
                )
                val gradientDrawable = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                    colors
                )
                // 继承圆角属性
                gradientDrawable.cornerRadius = binding.includeExtraView.cardLevel.radius
                // The gradient replaces the card's background drawable, with its corner radius
                // copied from the card so the shape stays the same.
                binding.includeExtraView.cardLevel.background = gradientDrawable
                binding.includeExtraView.userLevel.setTextColor(Color.parseColor("#000000")) // 纯黑字体
            }
            
            // 添加点击事件显示等级介绍
            binding.includeExtraView.cardLevel.setOnClickListener {
                // 添加防误触防抖保护
                if (!binding.includeExtraView.cardLevel.isEnabled) return@setOnClickListener
                // The card is disabled for 500 ms after a tap, so a fast second tap cannot open a
                // second web dialog. This listener is replaced on every bind.
                binding.includeExtraView.cardLevel.isEnabled = false
                binding.includeExtraView.cardLevel.postDelayed({ binding.includeExtraView.cardLevel.isEnabled = true }, 500)
                WebDialogs.showWebViewDialog(this, ApiConfig.requestLink("html/level.html"))
            }
        }

        // 听歌时长：显示数据，保持原格式
        if (!listenDurationStr.isNullOrEmpty()) {
            // The stored value is shown with "min" appended. The listen-duration observer later
            // parses that text back by its digits.
            binding.includeExtraView.listenDuration.setText("${listenDurationStr}min")
        }

        // 个人简介：有则显示，无则隐藏
        if (introduction.isNotEmpty()) {
            binding.userIntroduction.visibility = View.VISIBLE
            binding.userIntroduction.setText(introduction)
        } else {
            binding.userIntroduction.visibility = View.GONE
        }

        // 连签天数
        if (streakDays.isNotEmpty()) {
            binding.includeExtraView.streakDays.setText("${streakDays}天")
        }

        // 当日能量
        currentTotalEnergy = totalEnergy
        // This resets the local energy counter that punchCard adds to, so the stored total wins
        // after every rebind.
        binding.includeExtraView.happyMotion.setText(totalEnergy.toString())

        // 能量点击查看：打开计算变化日志面板
        binding.includeExtraView.energyLayout.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            EnergyLogPanel.showPanel(activity)
        }

        // 打卡卡片：根据打卡状态决定是否显示
        if (hasPunchedToday) {
            // A stored check-in status of 1 hides the card. Any other status re-shows the card
            // enabled, undoing the disabled state left by a failed or pending check-in.
            binding.cardFollows.visibility = View.GONE
        } else {
            binding.tvPunchStatus.setText("打卡")
            binding.cardFollows.isEnabled = true
            binding.cardFollows.visibility = View.VISIBLE
        }

        // 性别
        when (gender) {
            "0" -> binding.ivGender.setImageResource(R.drawable.block) // 保密图标初始设置
            "1" -> binding.ivGender.setImageResource(R.drawable.male)
            "2" -> binding.ivGender.setImageResource(R.drawable.female)

        }
    }

    // 根据等级获取对应的背景颜色和文字颜色
    private fun getLevelColors(level: Int): Pair<Int, Int> {
        // Maps a level to a (background, text) color pair. Entries also exist for 10 and for all
        // other values.
        return when (level) {
            1 -> Pair(Color.parseColor("#00FFFF"), Color.parseColor("#004444"))
            2 -> Pair(Color.parseColor("#CCFF00"), Color.parseColor("#334400"))
            3 -> Pair(Color.parseColor("#FF6B00"), Color.WHITE)
            4 -> Pair(Color.parseColor("#9D00FF"), Color.WHITE)
            5 -> Pair(Color.parseColor("#FF003C"), Color.WHITE)
            6 -> Pair(Color.parseColor("#00FF66"), Color.parseColor("#00441B"))
            7 -> Pair(Color.parseColor("#FF00FF"), Color.WHITE)
            8 -> Pair(Color.parseColor("#FFD700"), Color.parseColor("#443300"))
            9 -> Pair(Color.parseColor("#0022FF"), Color.WHITE)
            10 -> Pair(Color.BLACK, Color.parseColor("#00FFFF"))
            else -> Pair(Color.BLACK, Color.WHITE)
        }
    }

    fun refreshProfileLibrary() {
        // The page index is captured now, and its data loads 500 ms later with the overlay.
        // Indices outside 0–2 load nothing.
        val currentPage = binding.vpProfileLibrary.currentItem
        binding.root.postDelayed({
            // Reading the binding before posting means this must be called while the view exists.
            // The delayed block itself checks only isAdded.
            if (!isAdded) return@postDelayed
            context?.let { ctx ->
                when (currentPage) {
                    0 -> pagerAdapter?.loadPlayedWithOverlay(ctx)
                    1 -> pagerAdapter?.loadFavoritesWithOverlay(ctx)
                    2 -> pagerAdapter?.loadFavePlaylistsWithOverlay(ctx)
                }
            }
        }, 500)
    }

    // 扫码结果处理
    private val qrScanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // A result counts only with RESULT_OK and a non-empty raw QR string. Otherwise the
            // scan is ignored with no message.
            val qrResult = result.data?.getStringExtra("EXTRA_QR_RESULT")
            if (!qrResult.isNullOrEmpty()) {
                Log.d("ProfileFragmentQR", "qr result raw=<$qrResult>")
                val songName = result.data?.getStringExtra("EXTRA_SHARE_SONG_NAME")
                val artistName = result.data?.getStringExtra("EXTRA_SHARE_SONG_ARTIST")
                val sharerNickname = result.data?.getStringExtra("EXTRA_SHARE_SHARER_NICKNAME")
                val sharerAvatarUrl = result.data?.getStringExtra("EXTRA_SHARE_SHARER_AVATAR_URL")
                val coverUrl = result.data?.getStringExtra("EXTRA_SHARE_COVER_URL")
                val songId = result.data?.getStringExtra("EXTRA_SHARE_SONG_ID")
                val shareRoute = result.data?.getStringExtra("EXTRA_SHARE_ROUTE")

                // Share data is present if any of the five display fields is set. The song id and
                // route do not count toward this check.
                val hasShareData = !songName.isNullOrEmpty() ||
                    !artistName.isNullOrEmpty() ||
                    !sharerNickname.isNullOrEmpty() ||
                    !sharerAvatarUrl.isNullOrEmpty() ||
                    !coverUrl.isNullOrEmpty()
                if (!hasShareData) {
                    Toast.makeText(requireContext(), "未识别到分享码", Toast.LENGTH_SHORT).show()
                    return@registerForActivityResult
                }

                // Missing extras become empty strings so the dialog always receives non-null text.
                val safeSongName = songName ?: ""
                val safeArtistName = artistName ?: ""
                val safeSharerNickname = sharerNickname ?: ""
                val safeSharerAvatarUrl = sharerAvatarUrl ?: ""
                val safeCoverUrl = coverUrl ?: ""
                val safeSongId = songId ?: ""
                val safeShareRoute = shareRoute ?: ""

                // 延迟 500ms 显示分享对话框
                binding.root.postDelayed({
                    // The dialog is shown 500 ms later, and only if the fragment is still added
                    // then.
                    if (isAdded) {
                        SharePlayHelper.showShareDialog(
                            requireActivity(),
                            safeSongName,
                            safeArtistName,
                            safeSharerNickname,
                            safeSharerAvatarUrl,
                            safeCoverUrl,
                            safeSongId,
                            safeShareRoute
                        )
                    }
                }, 500)
            }
        }
    }

    // 🔥 更新各个分页标题的方法
    private fun updateProfileTitleForPage(pageIndex: Int) {
        if (_binding == null) return
        // Every unrecorded page counts as under the threshold. Over it, the title switches to the
        // double-tap hint at 18 sp; otherwise the default title shows at 24 sp.
        val tvTitle = binding.root.findViewById<TextView>(R.id.tv_profile_title) ?: return
        
        val isOverThreshold = pageOverTitleThreshold[pageIndex] == true
        tvTitle.text = if (isOverThreshold) "双击回顶部" else "PROFILE"
        
        // 标题字号随状态切换
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isOverThreshold) 18f else 24f)
    }

    private fun setupViewPagerProfile() {
        // 分页份数
        val titles = listOf("播放过的歌曲", "喜欢的音乐", "我收藏的歌单")

        // The adapter is built for the local user with no opponent. Playlist clicks open the
        // detail panel, and editor open/close events drive the AppBar restore logic.
        pagerAdapter = ProfilePagerAdapter(
            titles = titles,
            dataType = ProfileDataType.LocalMachine,
            opponentUserId = null,
            opponentToken = null,
            onFavePlaylistClick = { playlistItem ->
                openPlaylistDetailFromPlaylistItem(playlistItem)
            },
            onEditorOpen = { onEditorOpened() },
            onEditorClosed = { onEditorClosed() }
        )

        // 设置阈值变化回调
        pagerAdapter?.onScrollThresholdChanged = { page, isOverThreshold ->
            // 更新指定页面的阈值状态
            pageOverTitleThreshold[page] = isOverThreshold
            
            // 只有当当前页面是指定页面时，才更新标题
            if (_binding != null && binding.vpProfileLibrary.currentItem == page) {
                // Flags are stored for every page, but the title is updated only for the visible
                // page. A page that becomes visible later gets its title from onPageSelected.
                updateProfileTitleForPage(page)
            }
        }

        binding.vpProfileLibrary.adapter = pagerAdapter
        // Keeps one neighbouring page built on each side of the current one.
        binding.vpProfileLibrary.offscreenPageLimit = 1
    }

    private fun setupTagTabsProfile() {
        // 获取标签栏：
        val tagTabs = binding.tagTabLayoutProfile

        // 设置对齐模式：左对齐
        tagTabs.setAlignment(TagTabLayout.Alignment.LEFT)

        // 添加标签页：
        tagTabs.setTabs(
            listOf(
                TagTabLayout.TabItem(R.drawable.music_record, "播放记录"), // label-0 播放记录
                TagTabLayout.TabItem(R.drawable.bm_a6, "我的喜欢"), // label-1 我的喜欢
                TagTabLayout.TabItem(R.drawable.ic_collect, "收藏歌单") // label-2 收藏歌单

            ), selectedIndex = 0   // 表示: 默认是第一页。
        )

        // The pager's first child is its internal scrolling view. Over-scroll is turned off there,
        // since it cannot be set on the pager itself.
        binding.vpProfileLibrary.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
        // 添加事件回调：
        tagTabs.setOnTabSelectedListener { position ->
            binding.vpProfileLibrary.currentItem = position
        }
        // 添加更详细的监听：
        binding.vpProfileLibrary.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // The scroll position and offset are passed on so the tab strip can follow a swipe
            // while it is in progress.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                tagTabs.onPageScrolled(position, positionOffset)
            }
            // This fires both for swipes and for tab taps, because a tap sets currentItem. Each
            // selection re-selects the tab, reloads that page's data after 150 ms, and updates the
            // title.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // 焦点选择：
                tagTabs.selectTab(position, true)

                // 延迟 150ms 后加载当前页数据（带遮罩）
                binding.root.postDelayed({
                    // The 150 ms delay runs after selection. The isAdded check skips the load if
                    // the fragment left in the meantime.
                    if (!isAdded) return@postDelayed
                    context?.let { ctx ->
                        when (position) {
                            0 -> pagerAdapter?.loadPlayedWithOverlay(ctx)
                            1 -> pagerAdapter?.loadFavoritesWithOverlay(ctx)
                            2 -> pagerAdapter?.loadFavePlaylistsWithOverlay(ctx)
                        }
                    }
                }, 150)

                updateProfileTitleForPage(position)
            }
        })
    }

    /**
     * Only id, name and cover are carried into the panel's item type, with the listen count set to
     * null. The panel is opened with the favourited playlist level and the item's source as its
     * route.
     */
    private fun openPlaylistDetailFromPlaylistItem(item: PlaylistItem) {
        // PlaylistItem 转 RecommendPlaylistItem
        val recommendPlaylistItem = com.seltanix.rongle.fragment.home.RecommendPlaylistItem(
            id       = item.playlistId,
            name     = item.name,
            img      = item.cover,
            listencnt = null
        )
        // The detail container is hidden before the panel is shown.
        binding.detailContainer.visibility = android.view.View.GONE
        com.seltanix.rongle.container.PlaylistDetailPanel.showPanel(
            host = this,
            item = recommendPlaylistItem,
            route = item.source,
            playlistLevel = com.seltanix.rongle.model.PlaylistLevel.FAVORITED
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering an unregistered receiver throws IllegalArgumentException, which is
        // swallowed here. The field is then cleared so a new view can register again.
        profileReloadReceiver?.let {
            try {
                requireContext().unregisterReceiver(it)
            } catch (_: IllegalArgumentException) { }
        }
        profileReloadReceiver = null
        // The binding is cleared last, after the receiver that rebinds views has been removed.
        _binding = null
    }
    // 广播注册&初始化
    private fun registerProfileReloadReceiver() {
        // Guards against a second registration, which would rebind the profile twice per
        // broadcast.
        if (profileReloadReceiver != null) return
        val ctx = context ?: return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == ACTION_PROFILE_RELOAD) {
                    bindLocalUserProfile()
                }
            }
        }
        val filter = IntentFilter(ACTION_PROFILE_RELOAD)
        // 兼容 Android 13+（API 33）：显式导出标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the receiver must declare its export state. Not-exported means only this
            // app can deliver the reload action.
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(receiver, filter)
        }
        profileReloadReceiver = receiver
    }
}
