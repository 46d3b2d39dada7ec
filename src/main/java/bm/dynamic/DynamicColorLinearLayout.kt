/*
 * Keeps a LinearLayout's background in step with one entry of DynamicColorManager.colors, picked
 * by a key read from XML attributes. Collection starts on attach under the view tree's
 * lifecycleScope. On detach, both the collection job and any running animation are cancelled. Each
 * distinct color is either set directly or, if animation is enabled, animated from the current
 * color.
 */
package bm.dynamic

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class DynamicColorLinearLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  private var dynamicBackgroundColorKey: String? = null
  private var animateDurationMs: Long = 250L

  private var collectJob: Job? = null

  private var colorAnimator: ValueAnimator? = null
  private var animateEnabled: Boolean = false

  init {
    if (attrs != null) {
      val ta = context.obtainStyledAttributes(
        attrs,
        R.styleable.DynamicColorLinearLayout
      )

      dynamicBackgroundColorKey =
        ta.getString(R.styleable.DynamicColorLinearLayout_dynamicBackgroundColorKey)
      animateEnabled =
        ta.getBoolean(R.styleable.DynamicColorLinearLayout_dynamicAnimate, false)
      animateDurationMs =
        ta.getInt(R.styleable.DynamicColorLinearLayout_dynamicAnimateDuration, 250).toLong()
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
    colorAnimator?.cancel()
    colorAnimator = null
    super.onDetachedFromWindow()
  }

  private fun startCollectIfPossible() {
    // Only one collector runs at a time; detach clears the job so the next attach can start a
    // fresh one.
    if (collectJob != null) return
    val key = dynamicBackgroundColorKey
    if (key.isNullOrBlank()) return

    // With no lifecycle owner in the view tree, nothing is collected and the background stays as
    // it is.
    val lifecycleOwner = findViewTreeLifecycleOwner() ?: return

    collectJob = lifecycleOwner.lifecycleScope.launch {
      DynamicColorManager.colors
        .map { map -> map[key] ?: Color.TRANSPARENT }
        .distinctUntilChanged()
        .collect { targetColor ->
          applyBackgroundColor(targetColor)
        }
    }
  }

  private fun applyBackgroundColor(targetColor: Int) {
    if (!animateEnabled) {
      setBackgroundColor(targetColor)
      return
    }

    // Animation needs a known current color to start from
    val current = (background as? ColorDrawable)?.color
    // A background that is not a ColorDrawable, such as null, is set directly without animating.
    if (current == null || current == targetColor) {
      setBackgroundColor(targetColor)
      return
    }

    // The start color was read from the background, so a new transition continues from wherever
    // the cancelled one stopped.
    colorAnimator?.cancel()
    colorAnimator = ValueAnimator.ofArgb(current, targetColor).apply {
      duration = animateDurationMs
      addUpdateListener { anim ->
        val c = anim.animatedValue as Int
        setBackgroundColor(c)
      }
    }
    colorAnimator?.start()
  }
}
