/*
 * Builds a rounded, translucent CardView that shows an icon followed by a short text, and
 * assembles its whole child tree in code during construction. The text comes from the countText
 * XML attribute when one is given. The icon and text views are kept in fields so that setCountText
 * and the getters can reach them afterwards.
 */
package com.seltanix.rongle.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.seltanix.rongle.R
import kotlin.math.roundToInt

class CardViewCreator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {
    private var iconImageView: ImageView? = null
    private var textView: TextView? = null

    init {
        init(context, attrs)
    }

    /**
     * Runs once from the init block and sets the card's own layout params, shape and background
     * before building the children. A parent that adds this view with explicit layout params
     * replaces the 23dp height and 8dp margins set here.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        // 设置卡片布局参数
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(23) // 设置高度为23dp
        ).apply {
            // 设置外边距
            val margin = dpToPx(8)
            setMargins(margin, margin, margin, margin)
        }

        // 设置圆角
        radius = dpToPx(15).toFloat()

        // 取消阴影
        cardElevation = dpToPx(0).toFloat()

        // 设置背景颜色
        setCardBackgroundColor(Color.parseColor("#69000000"))

        // 解析XML属性并应用
        var countText: String? = null
        context?.let {
            // A missing countText attribute leaves countText null, which later selects the fixed
            // placeholder text.
            val typedArray = it.obtainStyledAttributes(attrs, R.styleable.CardViewCreator)
            try {
                // 设置显示的文字
                countText = typedArray.getString(R.styleable.CardViewCreator_countText)

            } finally {
                // Recycling happens in finally so the TypedArray is returned even if reading
                // throws.
                typedArray.recycle()
            }
        }

        // 创建水平LinearLayout来放置图标和文字
        val linearLayout = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.HORIZONTAL
        }

        // 创建播放量图标
        iconImageView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(20),
                dpToPx(20)
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                setMargins(dpToPx(2), 0, 0, 0) // 图标左边距
            }
            setImageResource(R.drawable.round_play_circle)
            setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3))
            setColorFilter(Color.parseColor("#E8E8E8"))
        }

        // 创建文字View
        textView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                setMargins(0, 0, dpToPx(6), 0)
            }
            textSize = 11f
            text = countText ?: "播放量View"
            setTextColor(Color.parseColor("#E8E8E8"))
        }

        // 将图标和文字添加到LinearLayout中
        linearLayout.apply {
            // Adding the icon first places it to the left of the text in the horizontal row.
            addView(iconImageView)
            addView(textView)
        }

        // 将LinearLayout添加到卡片中
        addView(linearLayout)
    }

    /**
     * dp转px工具方法
     */
    private fun dpToPx(dp: Int): Int {
        val scale = resources.displayMetrics.density
        // Rounds to the nearest pixel; for example, 23dp at density 2.75 is 63.25 and becomes 63.
        return (dp * scale).roundToInt()
    }

    /**
     * 更新文字内容
     */
    fun setCountText(text: String) {
        textView?.text = text
    }

    /**
     * 获取图标ImageView
     */
    fun getIconImageView(): ImageView {
        // Both views are assigned during construction and never reset, so after the constructor
        // returns this getter and getTextView never throw.
        return iconImageView!!
    }

    /**
     * 获取文字TextView
     */
    fun getTextView(): TextView {
        return textView!!
    }
}
