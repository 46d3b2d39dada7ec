/*
 * Builds a bottom navigation bar in code. It is a vertical LinearLayout holding one horizontal row
 * of four equal-weight tabs, each an icon above a label, except the second tab, which stacks its
 * icon over a CircleProgressView and shows no label. XML attributes are read in init before
 * createTabs runs, so their sizes and colors are applied as the views are created. Icon resource,
 * scale, alpha, tint, label size and color, and ring visibility are all recomputed by
 * updateTabStates from selectedIndex, the color overrides and the two player flags, and the
 * setters call it after changing any of these. Clicks only report an index to the listener; the
 * selection itself moves only through setSelectedIndex.
 */
package com.seltanix.rongle.widget

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.seltanix.rongle.R

/**
 * 底部标签导航栏组件
 *
 * 提供四个底部标签（音乐、播放器、资料库、个人资料），支持图标/文字颜色自定义，
 * 并可为播放器标签叠加圆形进度环显示当前播放进度。
 *
 * @param context 上下文
 * @param attrs XML 属性集合
 * @param defStyleAttr 默认样式属性
 */
class BottomTabBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** 标签选中回调接口 */
    interface OnTabSelectedListener { fun onTabSelected(index: Int) }

    /**
     * 单个标签的持有者，封装图标和文字容器及引用。
     *
     * @property container 标签内容布局
     * @property icon 图标 ImageView
     * @property label 文字 TextView
     * @property progress 进度环视图（仅播放器标签存在）
     */
    private data class TabHolder(
        val container: LinearLayout,
        val icon: ImageView,
        val label: TextView,
        val progress: View? = null
    )

    // 标签文字列表
    private val tabTitles = arrayOf("Music", "Player", "资料库", "个人资料")
    // 各标签未选中状态图标资源
    private val tabIconsNormal = intArrayOf(
        R.drawable.bm_home, R.drawable.bm_player, R.drawable.okonomiyaki, R.drawable.sticker
    )
    // 各标签选中状态图标资源
    private val tabIconsSelected = intArrayOf(
        R.drawable.bm_home_1, R.drawable.bm_player, R.drawable.okonomiyaki_1, R.drawable.sticker_1
    )

    // 所有标签持有者列表
    private val tabHolders = ArrayList<TabHolder>(tabTitles.size)
    // 当前选中标签索引
    var selectedIndex = 0; private set
    // 原始底部内边距
    private var basePaddingBottom = 0

    // 各标签原始测量宽度
    private val labelOriginalWidths = IntArray(tabTitles.size)
    // 各标签原始测量高度
    private val labelOriginalHeights = IntArray(tabTitles.size)
    // 各标签默认文字颜色
    private val labelDefaultColors = IntArray(tabTitles.size)

    // 播放器标签是否正在显示封面
    private var isPlayerCoverEnabled = false
    // 播放器进度环是否启用
    private var isPlayerProgressEnabled = false
    // 播放器进度环最大值
    private var playerProgressMax: Int = 100
    // 播放器进度环当前值
    private var playerProgressValue: Int = 20

    // 自定义颜色覆盖
    private var unselectedTextColor: Int? = null
    /**
     * Each of these stays null until set by XML or a setter; null means no override, so
     * updateTabStates clears the icon tint and falls back to labelDefaultColors for text.
     */
    private var unselectedIconColor: Int? = null
    private var selectedTextColor: Int? = null
    private var selectedIconColor: Int? = null
    // 图标尺寸（像素）
    private var iconSizePx: Int = 0
    // 文字尺寸（像素）
    private var textSizePx: Float = 0f
    // 控件高度（像素）
    private var barHeightPx: Int = 0

    // 容器布局
    private lateinit var barContainer: LinearLayout

    /**
     * Called from onTabClick on every click, and from setSelectedIndex only when notify is true;
     * updateTabStates never calls it.
     */
    private var tabSelectedListener: OnTabSelectedListener? = null

    // 进度环样式参数
    private var playerProgressStrokePx: Float = 0f
    /**
     * Zero means unset: the ring then uses WRAP_CONTENT, and getPlayerIconView falls back to
     * iconSizePx.
     */
    private var playerProgressSizePx: Int = 0
    /**
     * Both stay null unless btb_progressColor is given, and trackColor is only ever derived from
     * it, so a track color is never set on its own.
     */
    private var trackColor: Int? = null
    private var progressColor: Int? = null
    // 进度环当前显示/隐藏动画
    private var ringAnimator: ValueAnimator? = null

    /**
     * The order matters: the padding is captured before the insets listener can change it, and
     * attributes are parsed before the row and tabs are built because both read the parsed sizes.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.BOTTOM
        // 记录初始基础内边距
        basePaddingBottom = paddingBottom
        // 注册 WindowInsets 监听器，动态调整底部内边距以避开导航栏区域
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            val root = ViewCompat.getRootWindowInsets(v) ?: insets
            // The bottom inset is chosen in three steps: the system-bar inset if positive, else 0
            // when the navigation bar is hidden, else the platform's navigation_bar_height
            // dimension.
            val bars = root.getInsets(WindowInsetsCompat.Type.systemBars())
            val stable = if (bars.bottom > 0) bars.bottom
            else if (!root.isVisible(WindowInsetsCompat.Type.navigationBars())) 0
            else {
                val res = v.resources
                runCatching {
                    // A missing identifier (id 0) or any exception inside runCatching yields 0
                    // rather than failing inset handling.
                    val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (id != 0) res.getDimensionPixelSize(id) else 0
                }.getOrDefault(0)
            }
            // Padding is always recomputed from the saved base, so repeated inset dispatches don't
            // stack; for example, base 8px plus a 48px inset gives 56px every time.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, basePaddingBottom + stable)
            // The original insets are returned unconsumed, so child views still receive them.
            insets
        }

        // 解析自定义 XML 属性
        if (attrs != null) {
            // The TypedArray is recycled in finally, so it is released even if a lookup throws.
            context.obtainStyledAttributes(attrs, R.styleable.BottomTabBar).apply {
                try {
                    // hasValue is checked first so an absent attribute leaves the field null
                    // instead of storing 0, which would be a transparent override.
                    if (hasValue(R.styleable.BottomTabBar_btb_unselectedTextColor)) unselectedTextColor = getColor(R.styleable.BottomTabBar_btb_unselectedTextColor, 0)
                    if (hasValue(R.styleable.BottomTabBar_btb_unselectedIconColor)) unselectedIconColor = getColor(R.styleable.BottomTabBar_btb_unselectedIconColor, 0)
                    if (hasValue(R.styleable.BottomTabBar_btb_selectedTextColor)) selectedTextColor = getColor(R.styleable.BottomTabBar_btb_selectedTextColor, 0)
                    if (hasValue(R.styleable.BottomTabBar_btb_selectedIconColor)) selectedIconColor = getColor(R.styleable.BottomTabBar_btb_selectedIconColor, 0)
                    // A zero default here means "not set"; later code checks for values above 0
                    // before using these sizes.
                    iconSizePx = getDimensionPixelSize(R.styleable.BottomTabBar_btb_iconSize, 0)
                    textSizePx = getDimension(R.styleable.BottomTabBar_btb_textSize, 0f)
                    barHeightPx = getDimensionPixelSize(R.styleable.BottomTabBar_btb_barHeight, 0)
                    // When absent, the field's own value (100 and 20) is passed back as the
                    // default, so it is kept.
                    playerProgressMax = getInt(R.styleable.BottomTabBar_btb_maxProgress, playerProgressMax)
                    playerProgressValue = getInt(R.styleable.BottomTabBar_btb_progress, playerProgressValue)
                    playerProgressStrokePx = getDimension(R.styleable.BottomTabBar_btb_trackWidth, 0f)
                    playerProgressSizePx = getDimensionPixelSize(R.styleable.BottomTabBar_btb_progressSize, 0)
                    if (hasValue(R.styleable.BottomTabBar_btb_progressColor)) {
                        // The track keeps the progress color's RGB and replaces its alpha with
                        // 0x4C; for example, 0xFF2196F3 becomes 0x4C2196F3.
                        val c = getColor(R.styleable.BottomTabBar_btb_progressColor, 0)
                        progressColor = c
                        // 进度色与底色：底色使用 30% 透明度
                        trackColor = (0x4C shl 24) or (c and 0x00FFFFFF)
                    }
                } finally {
                    recycle()
                }
            }
        }

        // 若未指定控件高度，使用默认 60dp
        if (barHeightPx == 0) {
            // For example, at density 2.75 this gives (60 × 2.75).toInt() = 165px.
            barHeightPx = (60 * resources.displayMetrics.density).toInt()
        }

        // 创建标签图标与文字行容器
        barContainer = LinearLayout(context).apply {
            // The row has a fixed height; any bottom padding added for insets sits below it in the
            // outer layout.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, barHeightPx)
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
        }
        addView(barContainer)

        // createTabs needs barContainer to exist; the unanimated update then applies the initial
        // selected and unselected state straight away.
        createTabs()
        selectedIndex = 0
        updateTabStates(animate = false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Insets are requested once on attach and again after the first posted frame, so the
        // padding is recomputed once layout has started.
        ViewCompat.requestApplyInsets(this)
        post { ViewCompat.requestApplyInsets(this) }
    }

    /**
     * 创建所有标签视图并添加到容器中。
     */
    private fun createTabs() {
        // One LayoutParams instance with weight 1 is shared by all four tabs, splitting the row
        // width equally among them.
        val lp = LayoutParams(0, LayoutParams.MATCH_PARENT).apply { weight = 1f }
        tabTitles.forEachIndexed { index, title ->
            val tab = LinearLayout(context).apply {
                layoutParams = lp
                orientation = VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                // The borderless selectable background is read from the current theme and the
                // TypedArray recycled immediately.
                val ta = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
                background = ta.getDrawable(0)
                ta.recycle()
                setOnClickListener { onTabClick(index) }
            }
            val icon = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    if (iconSizePx > 0) iconSizePx else LayoutParams.WRAP_CONTENT,
                    if (iconSizePx > 0) iconSizePx else LayoutParams.WRAP_CONTENT
                )
                setImageResource(tabIconsNormal[index])
            }
            // 播放器标签的进度环视图
            var pc: View? = null
            val label = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
                )
                text = title
                if (textSizePx > 0f) setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx) else setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                isAllCaps = false
                // The theme's text color is captured before any override is applied, so it stays
                // available as the fallback when a color override is set back to null.
                labelDefaultColors[index] = currentTextColor
                // An UNSPECIFIED measure gives the text's natural size, which is stored as the
                // full size used when the label is shown.
                measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                labelOriginalWidths[index] = measuredWidth
                labelOriginalHeights[index] = measuredHeight
                val params = layoutParams as LinearLayout.LayoutParams
                // selectedIndex is still 0 here, so only the first label starts at full size and
                // the others start collapsed to 0×0.
                if (index != selectedIndex) { params.width = 0; params.height = 0 }
                else { params.width = labelOriginalWidths[index]; params.height = labelOriginalHeights[index] }
                layoutParams = params
            }
            // The player tab gets a RelativeLayout stack; its label is still created and tracked
            // in the holder but never added to the tab.
            if (index == 1) {
                // 播放器标签：进度环与图标叠放居中，无文字
                val stack = RelativeLayout(context).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) }
                pc = CircleProgressView(context).apply {
                    id = View.generateViewId()
                    layoutParams = RelativeLayout.LayoutParams(
                        if (playerProgressSizePx > 0) playerProgressSizePx else LayoutParams.WRAP_CONTENT,
                        if (playerProgressSizePx > 0) playerProgressSizePx else LayoutParams.WRAP_CONTENT
                    ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
                    // The ring takes the max and progress parsed from XML, or the defaults 100 and
                    // 20.
                    setMax(playerProgressMax)
                    progress = playerProgressValue
                    // The track color is applied only inside the progress-color branch, matching
                    // how both are set together in init.
                    progressColor?.let { setProgressColor(it); trackColor?.let { t -> setTrackColor(t) } }
                    if (playerProgressStrokePx > 0f) setStrokeWidth(playerProgressStrokePx)
                }
                // The icon's LinearLayout params are replaced because its parent is now a
                // RelativeLayout; centering it matches the ring.
                icon.layoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                // The ring is added first so the icon is drawn above it.
                stack.addView(pc)
                stack.addView(icon)
                tab.addView(stack)
            } else {
                // 其他标签：图标在上，文字在下
                tab.addView(icon)
                tab.addView(label)
            }
            barContainer.addView(tab)
            // Holder positions match tab indices, and progress is non-null only for index 1, which
            // is what the updateTabStates ring branch keys on.
            tabHolders.add(TabHolder(tab, icon, label, pc as? View))
        }
    }

    /**
     * 处理标签点击事件。
     * @param index 被点击的标签索引
     */
    private fun onTabClick(index: Int) { tabSelectedListener?.onTabSelected(index) }

    /**
     * 设置标签选中监听器。
     * @param listener 回调接口实例，传 null 则移除
     */
    fun setOnTabSelectedListener(listener: OnTabSelectedListener?) { tabSelectedListener = listener }

    /**
     * 获取播放器标签的图标 ImageView 引用（用于外部覆盖为封面图）。
     * @return 播放器标签图标View，标签不存在时返回 null
     */
    fun getPlayerIconView(): ImageView? = tabHolders.getOrNull(1)?.icon?.also { img ->
        // 根据配置为封面预留统一尺寸：若未配置则回退到图标大小
        val size = if (playerProgressSizePx > 0) (playerProgressSizePx * 0.8f).toInt() else iconSizePx.coerceAtLeast(0)
        // The cover gets a square size; for example, a 50px ring gives (50 × 0.8).toInt() = 40px,
        // while with no ring size and iconSizePx 0 the current size is kept.
        if (size > 0) img.layoutParams = img.layoutParams.apply { width = size; height = size }
        // 封面为彩色图，清除着色并使用居中裁剪，避免形变
        img.imageTintList = null
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        isPlayerCoverEnabled = true
    }

    /**
     * 重置播放器标签图标为默认图标资源。
     */
    fun resetPlayerIconToDefault() {
        // Undoes getPlayerIconView: clears the cover flag, restores FIT_CENTER and WRAP_CONTENT,
        // then lets the unanimated update reload the tab's icon resource and tint.
        tabHolders.getOrNull(1)?.also {
            isPlayerCoverEnabled = false
            it.icon.scaleType = ImageView.ScaleType.FIT_CENTER
            it.icon.layoutParams = it.icon.layoutParams.apply { width = LayoutParams.WRAP_CONTENT; height = LayoutParams.WRAP_CONTENT }
            updateTabStates(animate = false)
        }
    }

    /**
     * Out-of-range indices are ignored; notify defaults to false, so programmatic selection does
     * not call the listener unless asked.
     */
    fun setSelectedIndex(index: Int, notify: Boolean = false, animate: Boolean = true) {
        if (index in tabHolders.indices) {
            selectedIndex = index
            updateTabStates(animate)
            if (notify) tabSelectedListener?.onTabSelected(index)
        }
    }

    /**
     * Each color setter stores its value (null removes the override) and reapplies all tabs
     * without animation.
     */
    fun setUnselectedTextColor(color: Int?) { unselectedTextColor = color; updateTabStates(animate = false) }
    fun setUnselectedIconColor(color: Int?) { unselectedIconColor = color; updateTabStates(animate = false) }
    fun setUnselectedColors(textColor: Int?, iconColor: Int?) { unselectedTextColor = textColor; unselectedIconColor = iconColor; updateTabStates(animate = false) }
    fun setSelectedTextColor(color: Int?) { selectedTextColor = color; updateTabStates(animate = false) }
    fun setSelectedIconColor(color: Int?) { selectedIconColor = color; updateTabStates(animate = false) }
    fun setSelectedColors(textColor: Int?, iconColor: Int?) { selectedTextColor = textColor; selectedIconColor = iconColor; updateTabStates(animate = false) }

    /**
     * Applies the full visual state for every tab; with animate true each property runs a 250ms
     * decelerating animation, otherwise values are set directly.
     */
    private fun updateTabStates(animate: Boolean = true) {
        tabHolders.forEachIndexed { index, holder ->
            val isSelected = index == selectedIndex
            // Only tab 1 can be in cover mode, where its image and tint are left as the caller set
            // them.
            val isCover = index == 1 && isPlayerCoverEnabled
            if (!isCover) {
                // Tab 1 uses the same drawable in both states, so for it only scale, alpha and
                // tint change.
                holder.icon.setImageResource(if (isSelected) tabIconsSelected[index] else tabIconsNormal[index])
            }

            // 目标缩放与透明度（封面或选中保持1.0，未选中0.6）
            val targetScale = if (isSelected) 1.0f else 0.8f
            // Selected icons end at scale 1.0 and alpha 1.0; unselected ones end at 0.8 and 0.6,
            // except the cover, which stays fully opaque.
            val targetAlpha = if (isCover || isSelected) 1.0f else 0.6f

            if (!animate) {
                holder.icon.scaleX = targetScale
                holder.icon.scaleY = targetScale
                holder.icon.alpha = targetAlpha
            } else {
                // 从当前属性值开始动画，避免中断后跳变
                val startScale = if (holder.icon.scaleX > 0f) holder.icon.scaleX else if (isSelected) 0.8f else 1.0f
                val startAlpha = if (isCover) 1.0f else (if (holder.icon.alpha > 0f) holder.icon.alpha else if (isSelected) 0.6f else 1.0f)
                val scaleAnimator = ValueAnimator.ofFloat(startScale, targetScale)
                val alphaAnimator = ValueAnimator.ofFloat(startAlpha, targetAlpha)
                scaleAnimator.addUpdateListener { holder.icon.scaleX = it.animatedValue as Float; holder.icon.scaleY = it.animatedValue as Float }
                alphaAnimator.addUpdateListener { holder.icon.alpha = it.animatedValue as Float }
                scaleAnimator.interpolator = DecelerateInterpolator()
                alphaAnimator.interpolator = DecelerateInterpolator()
                scaleAnimator.duration = 250; alphaAnimator.duration = 250
                scaleAnimator.start(); alphaAnimator.start()
            }

            // 仅非封面状态下应用有效颜色
            if (!isCover) {
                // The selected or unselected override applies per state; null clears the tint so
                // the drawable's own colors show.
                val effectiveIconColor = if (isSelected) selectedIconColor else unselectedIconColor
                if (effectiveIconColor != null) {
                    holder.icon.imageTintList = ColorStateList.valueOf(effectiveIconColor)
                } else {
                    holder.icon.imageTintList = null
                }
            }

            // 进度环显示/隐藏动画
            holder.progress?.let { view ->
                val baseShow = isPlayerProgressEnabled && !isSelected
                if (index == 1) android.util.Log.d("BottomBar", "updateTabStates: playerTab selected=$isSelected, isPlayerProgressEnabled=$isPlayerProgressEnabled, showCircle=$baseShow")
                // Any running ring fade is cancelled first so two animators never write the ring's
                // alpha at once.
                ringAnimator?.cancel()
                if (!animate) {
                    // The ring is shown only while progress is enabled and the player tab is not
                    // selected; when hidden it becomes INVISIBLE, so the tab keeps its size.
                    view.alpha = if (baseShow) 1f else 0f
                    view.visibility = if (baseShow) View.VISIBLE else View.INVISIBLE
                } else {
                    // The fade starts from the ring's current alpha, so a toggle mid-fade reverses
                    // from where it stopped.
                    val start = if (view.alpha in 0f..1f) view.alpha else if (baseShow) 0f else 1f
                    val end = if (baseShow) 1f else 0f
                    // When showing, the ring is made visible before the fade so the rising alpha
                    // can be seen.
                    if (baseShow) view.visibility = View.VISIBLE
                    ringAnimator = ValueAnimator.ofFloat(start, end).apply {
                        addUpdateListener { view.alpha = it.animatedValue as Float }
                        interpolator = DecelerateInterpolator()
                        duration = 250
                        start()
                    }.also { anim ->
                        if (!baseShow) {
                            // When hiding, a second listener turns the ring INVISIBLE once alpha
                            // reaches 0, after the fade is complete.
                            anim.addUpdateListener {
                                view.alpha = it.animatedValue as Float
                                if (view.alpha <= 0f) view.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }

            // Only the selected label gets its stored height; widths always return to the stored
            // natural width, so unselected labels collapse vertically only.
            val targetHeight = if (isSelected) labelOriginalHeights[index] else 0
            val targetWidth = labelOriginalWidths[index]

            // 使用当前布局参数作为动画起点，避免读取未测量的高度
            val lp = holder.label.layoutParams as LinearLayout.LayoutParams
            if (!animate) {
                lp.width = targetWidth
                lp.height = targetHeight
                holder.label.layoutParams = lp
            } else {
                // The label height animates from its current layout height, which is 0 for
                // collapsed labels.
                val start = if (lp.height > 0) lp.height else 0
                val end = targetHeight
                // 初始化宽度，确保测量正确
                lp.width = targetWidth
                holder.label.layoutParams = lp
                val animator = ValueAnimator.ofInt(start, end)
                animator.addUpdateListener {
                    lp.height = it.animatedValue as Int
                    holder.label.layoutParams = lp
                }
                animator.interpolator = DecelerateInterpolator()
                animator.duration = 250
                animator.start()
            }

            // Each state uses its override if set, else the color captured in createTabs; the
            // selected label is also drawn fake-bold.
            val textColor = if (isSelected) (selectedTextColor ?: labelDefaultColors[index]) else (unselectedTextColor ?: labelDefaultColors[index])
            holder.label.setTextColor(textColor)
            holder.label.paint.isFakeBoldText = isSelected
        }
    }

    /**
     * 动态修改指定标签的标题文字。
     * @param index 标签索引
     * @param title 新标题文本
     */
    fun setTabTitle(index: Int, title: String) {
        // Out-of-range indices are ignored; the label is remeasured so the stored natural size
        // fits the new text before the state is reapplied.
        if (index in tabHolders.indices) {
            val label = tabHolders[index].label
            label.text = title
            label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            labelOriginalWidths[index] = label.measuredWidth
            labelOriginalHeights[index] = label.measuredHeight
            updateTabStates(animate = false)
        }
    }

    /**
     * 设置播放器进度环的启用状态及参数。
     *
     * @param enabled 是否启用进度环
     * @param max 进度最大值（为 null 则不修改）
     * @param progress 当前进度值（为 null 则不修改）
     */
    fun setPlayerProgressEnabled(enabled: Boolean, max: Int? = null, progress: Int? = null) {
        // The flag is stored even if no ring exists; max and progress are changed only when
        // non-null.
        isPlayerProgressEnabled = enabled
        tabHolders.getOrNull(1)?.let { h ->
            (h.progress as? CircleProgressView)?.let { pc ->
                android.util.Log.d("BottomBar", "setPlayerProgressEnabled: enabled=$enabled, max=$max, progress=$progress, selectedIndex=$selectedIndex")
                max?.let { pc.setMax(it) }
                progress?.let { pc.progress = it }
                // The animated update fades the ring in or out according to the new flag and the
                // current selection.
                updateTabStates(animate = true)
                // 保险：当未选中播放器时，强制让其可见以避免动画时序导致的不可见
                if (enabled && selectedIndex != 1) {
                    (h.progress as? CircleProgressView)?.let {
                        // When enabled and the player tab is not selected, the ring is made
                        // visible at full opacity right away, without waiting for the fade.
                        it.visibility = View.VISIBLE
                        it.alpha = 1f
                    }
                }
            }
        }
    }

    /**
     * 更新播放器进度环的当前进度值。
     * @param progress 新进度值
     */
    fun updatePlayerProgress(progress: Int) {
        // Only the ring's progress is changed; selection, icons and labels are left as they are.
        tabHolders.getOrNull(1)?.let { h ->
            (h.progress as? CircleProgressView)?.let { pc ->
                pc.progress = progress
                // 更新进度时，如未选中播放器且应显示进度环，确保其可见
                if (isPlayerProgressEnabled && selectedIndex != 1) {
                    (h.progress as? CircleProgressView)?.let {
                        // The ring is made visible while progress is enabled and the player tab is
                        // unselected; alpha is raised to 1 only from 0, so an alpha of any other
                        // value is left alone.
                        it.visibility = View.VISIBLE
                        if (it.alpha == 0f) it.alpha = 1f
                    }
                }
            }
        }
    }
}
