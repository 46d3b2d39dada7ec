/*
 * An image view that tints itself from the shared DynamicColorManager color map, using a key read
 * from XML attributes. Attaching to a window launches one coroutine in the view tree's lifecycle
 * scope, which maps each emitted map to this key's color, drops repeats and applies the result.
 * Detaching cancels that coroutine and any running tint animation.
 */
package bm.dynamic

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class DynamicColorImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var dynamicTintColorKey: String? = null
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L

    private var collectJob: Job? = null
    private var tintAnimator: ValueAnimator? = null

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.DynamicColorImageView)
            dynamicTintColorKey = ta.getString(R.styleable.DynamicColorImageView_dynamicTintColorKey)
            animateEnabled = ta.getBoolean(R.styleable.DynamicColorImageView_dynamicAnimate, false)
            animateDurationMs = ta.getInt(R.styleable.DynamicColorImageView_dynamicAnimateDuration, 250).toLong()
            ta.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        collectJob?.cancel()
        collectJob = null
        tintAnimator?.cancel()
        tintAnimator = null
        super.onDetachedFromWindow()
    }

    private fun startCollectIfPossible() {
        // Prevents a second collector if the view is attached again while a job is still set.
        if (collectJob != null) return
        val key = dynamicTintColorKey
        if (key.isNullOrBlank()) return

        val lifecycleOwner = findViewTreeLifecycleOwner() ?: return
        // Captured once per launch, so a key missing from the map falls back to the tint present
        // when collection began.
        val fallbackColor = imageTintList?.defaultColor

        collectJob = lifecycleOwner.lifecycleScope.launch {
            DynamicColorManager.colors
                .map { map -> map[key] ?: fallbackColor }
                .distinctUntilChanged()
                .collect { targetColor ->
                    applyTintColor(targetColor)
                }
        }
    }

    private fun applyTintColor(targetColor: Int?) {
        val current = imageTintList?.defaultColor

        // Null means neither the map nor the fallback supplied a color, so the tint is cleared.
        if (targetColor == null) {
            tintAnimator?.cancel()
            tintAnimator = null
            imageTintList = null
            return
        }

        if (!animateEnabled) {
            imageTintList = ColorStateList.valueOf(targetColor)
            return
        }

        val animateFrom = current
        // With no starting tint, or no change in color, there is nothing to interpolate, so the
        // tint is set directly.
        if (animateFrom == null || animateFrom == targetColor) {
            imageTintList = ColorStateList.valueOf(targetColor)
            return
        }

        // Stops any earlier animation so two animators never write the tint at once. The new one
        // starts from the current tint, which may be a color partway through a previous fade.
        tintAnimator?.cancel()
        tintAnimator = ValueAnimator.ofArgb(animateFrom, targetColor).apply {
            duration = animateDurationMs
            addUpdateListener { va ->
                val c = va.animatedValue as Int
                imageTintList = ColorStateList.valueOf(c)
            }
            start()
        }
    }
}
