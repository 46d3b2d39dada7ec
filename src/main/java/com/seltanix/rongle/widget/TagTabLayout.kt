/*
 * A horizontally scrolling row of icon-and-text tabs, with a card drawn behind the selected tab
 * that can slide and resize between tabs. The card and the tab row share one FrameLayout, and the
 * card is added first so it paints beneath the tabs. Everything that places the card goes through
 * moveIndicator, which reads the laid-out left, top, width and height of the tab views, so
 * placement only takes effect after the row has a layout. setTabs therefore leaves the first
 * placement to the row's layout listener. The shared selectedIndex decides both which tab gets the
 * selected colours and where that listener puts the card.
 */
package com.seltanix.rongle.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.R

/**
 * 标签栏：图标 + 文字的标签，选中项背后有一张卡片指示器，随 ViewPager2 的滑动平移。
 * 点击标签会选中并回调监听器；selectTab / onPageScrolled 只移动指示器，不回调。
 */
class TagTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    data class TabItem(val iconRes: Int, val title: String)

    enum class Alignment { LEFT, RIGHT }

    private val density = resources.displayMetrics.density
    /**
     * Holds the indicator card at its own origin and the tab row above it, so the card's
     * translation is measured in the same coordinates as the tabs' positions plus the row's
     * offset.
     */
    private val content = FrameLayout(context)
    private val tabRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val indicator = MaterialCardView(context)
    /**
     * Parallel to tabRow's children: entry i is the view for tab i, and both updateColors and
     * moveIndicator index into it by tab position.
     */
    private val tabViews = ArrayList<LinearLayout>()
    private var listener: ((Int) -> Unit)? = null
    /**
     * Read by the layout listener, so after any relayout the card snaps back to this tab with no
     * drag offset.
     */
    private var selectedIndex = 0

    private var selectedTextColor = Color.BLACK
    private var unselectedTextColor = Color.GRAY
    private var selectedIconColor = Color.BLACK
    private var unselectedIconColor = Color.GRAY

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TagTabLayout, defStyleAttr, 0)
        indicator.setCardBackgroundColor(a.getColor(R.styleable.TagTabLayout_tabCardColor, Color.WHITE))
        indicator.cardElevation = a.getDimension(R.styleable.TagTabLayout_tabCardElevation, 0f)
        // Without the attribute the corner radius is 12 dp turned into pixels, e.g. 36 px at
        // density 3.
        indicator.radius = a.getDimension(R.styleable.TagTabLayout_tabCardRadius, 12f * density)
        indicator.strokeWidth = a.getDimensionPixelSize(R.styleable.TagTabLayout_tabCardStrokeWidth, 0)
        selectedTextColor = a.getColor(R.styleable.TagTabLayout_tabSelectedTextColor, selectedTextColor)
        unselectedTextColor = a.getColor(R.styleable.TagTabLayout_tabUnselectedTextColor, unselectedTextColor)
        selectedIconColor = a.getColor(R.styleable.TagTabLayout_tabSelectedIconColor, selectedIconColor)
        unselectedIconColor = a.getColor(R.styleable.TagTabLayout_tabUnselectedIconColor, unselectedIconColor)
        a.recycle()

        isHorizontalScrollBarEnabled = false
        // Stretches content to at least the scroll view's width, so Gravity.END from setAlignment
        // can push a short row to the right edge.
        isFillViewport = true
        overScrollMode = View.OVER_SCROLL_NEVER
        // Starts at 0 x 0; moveIndicator gives the card the size of the tab under it.
        content.addView(indicator, FrameLayout.LayoutParams(0, 0))
        content.addView(tabRow, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START
        ))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Kept hidden until setTabs receives at least one tab.
        indicator.visibility = View.INVISIBLE
        // The row is laid out again when tabs or alignment change; the card then follows the
        // selected tab. Moving the card itself never relays out the row.
        tabRow.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> moveIndicator(selectedIndex, 0f) }
    }

    /**
     * Only changes where the row sits when content is wider than the row; the relayout that
     * follows also moves the card through the layout listener.
     */
    fun setAlignment(alignment: Alignment) {
        (tabRow.layoutParams as FrameLayout.LayoutParams).gravity =
            if (alignment == Alignment.RIGHT) Gravity.END else Gravity.START
        tabRow.requestLayout()
    }

    /**
     * Rebuilds every tab view. Each tab's children are the icon at index 0 and the title at index
     * 1, which is the order updateColors depends on.
     */
    fun setTabs(tabs: List<TabItem>, selectedIndex: Int = 0) {
        tabRow.removeAllViews()
        tabViews.clear()
        val padH = (14f * density).toInt()
        val padV = (8f * density).toInt()
        tabs.forEachIndexed { index, item ->
            val tab = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padH, padV, padH, padV)
                addView(ImageView(context).apply { setImageResource(item.iconRes) },
                    LinearLayout.LayoutParams((18f * density).toInt(), (18f * density).toInt()))
                addView(TextView(context).apply {
                    text = item.title
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    setPadding((6f * density).toInt(), 0, 0, 0)
                })
                // The index captured here is the tab's position in the list passed in, so it
                // matches tabViews.
                setOnClickListener {
                    selectTab(index, true)
                    listener?.invoke(index)
                }
            }
            tabRow.addView(tab)
            tabViews.add(tab)
        }
        // Clamps the requested index into range, e.g. 5 with three tabs becomes 2; an empty list
        // gives 0, and moveIndicator then returns early because tabViews is empty.
        this.selectedIndex = selectedIndex.coerceIn(0, (tabs.size - 1).coerceAtLeast(0))
        updateColors()
        indicator.visibility = if (tabs.isEmpty()) View.INVISIBLE else View.VISIBLE
    }

    fun setOnTabSelectedListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    /** Follows a pager drag: [positionOffset] of the way from tab [position] to the next. */
    fun onPageScrolled(position: Int, positionOffset: Float) {
        moveIndicator(position, positionOffset)
    }

    /**
     * Out-of-range positions do nothing. With smooth set, the card slides over 200 ms and takes
     * its new size at once, and the row scrolls to centre the tab.
     */
    fun selectTab(position: Int, smooth: Boolean) {
        if (position !in tabViews.indices) return
        selectedIndex = position
        updateColors()
        val tab = tabViews[position]
        if (smooth) {
            indicator.animate().translationX(tab.left + tabRow.left.toFloat()).setDuration(200).start()
            indicator.layoutParams = indicator.layoutParams.apply { width = tab.width; height = tab.height }
            // Centres the tab in the visible area. For example, with tab.left 300, row left 0,
            // view width 400 and tab width 100, it scrolls to 300 - 150 = 150, so the tab shows at
            // 150..250. HorizontalScrollView clamps negative or too-large targets.
            smoothScrollTo(tab.left + tabRow.left - (width - tab.width) / 2, 0)
        } else {
            moveIndicator(position, 0f)
        }
    }

    /**
     * Interpolates the card between tab position and the next tab by offset. From left 0, width
     * 100 toward left 100, width 140 at offset 0.5, it gives x = row.left + 50 and width 120. On
     * the last tab, to equals from, so the offset has no effect.
     */
    private fun moveIndicator(position: Int, offset: Float) {
        val from = tabViews.getOrNull(position) ?: return
        val to = tabViews.getOrNull(position + 1) ?: from
        // Stops any slide started by selectTab, so a drag or relayout is not overridden by an
        // animation still running.
        indicator.animate().cancel()
        indicator.translationX = tabRow.left + from.left + (to.left - from.left) * offset
        val w = (from.width + (to.width - from.width) * offset).toInt()
        // The card is sized to the tab under it; a match_parent height would stay 0 in the
        // wrap_content row.
        if (indicator.layoutParams.width != w || indicator.layoutParams.height != from.height) {
            indicator.layoutParams = indicator.layoutParams.apply { width = w; height = from.height }
        }
        // The card's layout origin is the top of content, so this translation alone lines its top
        // up with the tab's.
        indicator.translationY = tabRow.top + from.top.toFloat()
    }

    /**
     * Gives the tab at selectedIndex the selected text and icon colours and every other tab the
     * unselected ones.
     */
    private fun updateColors() {
        tabViews.forEachIndexed { i, tab ->
            val selected = i == selectedIndex
            (tab.getChildAt(1) as TextView).setTextColor(if (selected) selectedTextColor else unselectedTextColor)
            ImageViewCompat.setImageTintList(
                tab.getChildAt(0) as ImageView,
                ColorStateList.valueOf(if (selected) selectedIconColor else unselectedIconColor)
            )
        }
    }
}
