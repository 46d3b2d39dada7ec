/*
 * Makes a CardView whose background color follows a shared color map, using a key read from XML
 * attributes. While the card is attached to a window that has a lifecycle owner, it collects
 * DynamicColorManager.colors and looks up its key, falling back to the color it had when
 * collection began. It skips repeated values and applies each new color either directly or through
 * an ARGB animation. Detaching cancels both the collector and any running animator, so the next
 * attach starts a fresh collection.
 */
package bm.dynamic

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class DynamicColorCardView : CardView {

    /**
     * Without a non-blank key the card never subscribes and keeps its XML background.
     */
    private var dynamicCardBackgroundColorKey: String? = null
    private var animateEnabled: Boolean = false
    /**
     * The XML value is read as an Int and widened to Long, defaulting to 250 ms.
     */
    private var animateDurationMs: Long = 250L

    private var collectJob: Job? = null
    private var colorAnimator: ValueAnimator? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DynamicColorCardView)
            dynamicCardBackgroundColorKey = typedArray.getString(R.styleable.DynamicColorCardView_dynamicCardBackgroundColorKey)
            animateEnabled = typedArray.getBoolean(R.styleable.DynamicColorCardView_dynamicAnimate, false)
            animateDurationMs = typedArray.getInt(R.styleable.DynamicColorCardView_dynamicAnimateDuration, 250).toLong()
            typedArray.recycle()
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
        // Stops a second collector from launching if attach runs again before detach clears the
        // job.
        if (collectJob != null) return
        val key = dynamicCardBackgroundColorKey
        if (key.isNullOrBlank()) return
        val lifecycleOwner = findViewTreeLifecycleOwner() ?: return
        // This is captured at each start, so a reattached card falls back to whatever color was
        // last applied rather than its XML color.
        val defaultColor = cardBackgroundColor.defaultColor
        collectJob = lifecycleOwner.lifecycleScope.launch {
            // Falls back to the card's initial color when the key has no entry
            DynamicColorManager.colors
                .map { it[key] ?: defaultColor }
                .distinctUntilChanged()
                .collect { color ->
                    applyCardBackgroundColor(color)
                }
        }
    }

    private fun applyCardBackgroundColor(color: Int) {
        if (!animateEnabled) {
            setCardBackgroundColor(color)
            return
        }

        // During an animation this is the part-blended color, so the new animation continues from
        // where the old one stopped.
        val current = cardBackgroundColor.defaultColor
        if (current == color) return

        // Cancelling first keeps two animators from writing the background in turn.
        colorAnimator?.cancel()
        colorAnimator = ValueAnimator.ofArgb(current, color).apply {
            duration = animateDurationMs
            addUpdateListener { animator ->
                setCardBackgroundColor(animator.animatedValue as Int)
            }
            start()
        }
    }
}
