/*
 * Gives a RelativeLayout a background color that tracks one entry of DynamicColorManager.colors,
 * chosen by a key set in XML. The styled attributes are read once at construction. Attaching
 * starts one collector in the view tree lifecycle owner's scope, and detaching cancels it and any
 * running animation. Each distinct color is either set at once or animated from the current
 * ColorDrawable color.
 */
package bm.dynamic

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 基于 DynamicColorManager 的 RelativeLayout，实现动态背景色。
 * XML 可配置：
 * - dynamicBackgroundColorKey: 对应 DynamicColorManager 的键
 * - dynamicAnimate: 是否动态颜色动画
 * - dynamicAnimateDuration: 动画时长（毫秒）
 */
class DynamicColorRelativeLayout @kotlin.jvm.JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var dynamicBackgroundColorKey: String? = null
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L
    /**
     * Non-null while collecting, so a repeated attach does not start a second collector.
     */
    private var collectJob: Job? = null
    private var colorAnimator: ValueAnimator? = null

    init {
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.DynamicColorRelativeLayout)
            dynamicBackgroundColorKey = ta.getString(R.styleable.DynamicColorRelativeLayout_dynamicBackgroundColorKey)
            animateEnabled = ta.getBoolean(R.styleable.DynamicColorRelativeLayout_dynamicAnimate, false)
            // With no attrs the field default of 250 ms applies as well.
            animateDurationMs = ta.getInt(R.styleable.DynamicColorRelativeLayout_dynamicAnimateDuration, 250).toLong()
            ta.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        // Both are cleared so the next attach can start a fresh collector and no leftover animator
        // keeps setting the background.
        collectJob?.cancel()
        collectJob = null
        colorAnimator?.cancel()
        colorAnimator = null
        super.onDetachedFromWindow()
    }

    private fun startCollectIfPossible() {
        if (collectJob != null) return
        val key = dynamicBackgroundColorKey
        if (key.isNullOrBlank()) return
        // Without a lifecycle owner at attach time nothing is collected until a later attach.
        val lifecycleOwner = findViewTreeLifecycleOwner() ?: return
        collectJob = lifecycleOwner.lifecycleScope.launch {
            // A missing key yields transparent, and distinctUntilChanged drops repeated colors so
            // they cause no redraw or restarted animation.
            DynamicColorManager.colors
                .map { map -> map[key] ?: Color.TRANSPARENT }
                .distinctUntilChanged()
                .collect { color ->
                    applyBackgroundColor(color)
                }
        }
    }

    private fun applyBackgroundColor(color: Int) {
        if (!animateEnabled) {
            setBackgroundColor(color)
            return
        }
        val current = (background as? ColorDrawable)?.color
        // With no ColorDrawable background there is no start color, so the color is set directly.
        val from = current ?: return run { setBackgroundColor(color) }
        val to = color
        if (from == to) return setBackgroundColor(to)

        // The new animation starts from the color the cancelled one last set, so a mid-transition
        // change continues smoothly.
        colorAnimator?.cancel()
        colorAnimator = ValueAnimator.ofArgb(from, to).apply {
            duration = animateDurationMs
            addUpdateListener {
                setBackgroundColor(it.animatedValue as Int)
            }
            start()
        }
    }
}
