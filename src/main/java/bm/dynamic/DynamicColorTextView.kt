/*
 * Keeps a TextView's text color in step with a key in the shared DynamicColorManager color map,
 * reading the key and animation settings from XML once at construction. On attach it launches one
 * coroutine in the view tree's lifecycle scope that maps each map to the key's color, drops
 * repeats and applies the result. Detach cancels both that collection and any running transition,
 * so the next attach starts again.
 */
package bm.dynamic

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * TextView that binds its text color to a [DynamicColorManager] key.
 *
 * XML attrs:
 *  - `dynamicTextColorKey` — the color key to follow; without it nothing is collected
 *  - `dynamicAnimate` — optional transition on change (default false)
 *  - `dynamicAnimateDuration` — ms (default 250)
 */
class DynamicColorTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var dynamicTextColorKey: String? = null
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L

    /**
     * Non-null means a collection is running, which blocks a second start until detach clears it.
     */
    private var collectJob: Job? = null
    private var colorAnimator: ValueAnimator? = null

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.DynamicColorTextView)
            dynamicTextColorKey = a.getString(R.styleable.DynamicColorTextView_dynamicTextColorKey)
            animateEnabled = a.getBoolean(R.styleable.DynamicColorTextView_dynamicAnimate, false)
            // Read as an int of milliseconds and widened to Long for the animator's duration.
            animateDurationMs = a.getInt(
                R.styleable.DynamicColorTextView_dynamicAnimateDuration,
                250,
            ).toLong()
            a.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        collectJob?.cancel()
        collectJob = null
        colorAnimator?.cancel()
        colorAnimator = null
        super.onDetachedFromWindow()
    }

    private fun startCollectIfPossible() {
        if (collectJob != null) return
        val key = dynamicTextColorKey ?: return
        if (key.isBlank()) return
        // Without a lifecycle owner nothing is collected, and there is no retry until the next
        // attach.
        val owner = findViewTreeLifecycleOwner() ?: return
        // The current color is used as fallback while the key is missing from the map.
        val initial = currentTextColor
        collectJob = owner.lifecycleScope.launch {
            DynamicColorManager.colors
                .map { it[key] ?: initial }
                .distinctUntilChanged()
                .collect { applyTextColor(it) }
        }
    }

    private fun applyTextColor(target: Int) {
        if (!animateEnabled) {
            setTextColor(target)
            return
        }
        // Reading the live color means a change that arrives mid-transition cancels the old
        // animator and continues from the color it reached, not from its target.
        val from = currentTextColor
        if (from == target) return
        colorAnimator?.cancel()
        // For example, 250 ms from red to blue passes through interpolated ARGB values on each
        // frame.
        colorAnimator = android.animation.ValueAnimator.ofArgb(from, target).apply {
            duration = animateDurationMs
            addUpdateListener { setTextColor(it.animatedValue as Int) }
            start()
        }
    }
}
