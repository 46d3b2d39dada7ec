/*
 * Paints the card background with a color looked up by a configured key in
 * DynamicColorManager.colors, falling back to the card's existing color. Attaching to a window
 * launches the collection in the view tree's lifecycle scope, and detaching cancels it along with
 * any running color animation. Each new distinct color goes to applyCardBackgroundColor, which
 * sets it at once or animates to it.
 */
package bm.dynamic

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 动态包裹 MaterialCardView：
 *
 * - 监听 [DynamicColorManager.colors]
 * - 按 key 从拓展色映射中取值（未命中回退原色），应用 cardBackgroundColor
 * - 不改 XML 的 cardViewStyle/style，不改变 CardView/MaterialCardView 语义，仅额外应用动态颜色。
 *
 * 生命周期：
 * - attach 启动 Flow 收集，detach 取消收集并停止颜色动画
 */
class DynamicColorMaterialCardView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = com.google.android.material.R.attr.materialCardViewStyle,
) : MaterialCardView(context, attrs, defStyleAttr) {

  private var dynamicCardBackgroundColorKey: String? = null
  private var animateEnabled: Boolean = false
  private var animateDurationMs: Long = 250L
  private var colorAnimator: ValueAnimator? = null
  private var collectJob: Job? = null

  /**
   * Without attributes the key stays null, so the card never collects and keeps its styled color.
   */
  init {
    if (attrs != null) {
      val a = context.obtainStyledAttributes(attrs, R.styleable.DynamicColorMaterialCardView)
      dynamicCardBackgroundColorKey =
        a.getString(R.styleable.DynamicColorMaterialCardView_dynamicCardBackgroundColorKey)
      animateEnabled =
        a.getBoolean(R.styleable.DynamicColorMaterialCardView_dynamicAnimate, false)
      animateDurationMs =
        a.getInt(R.styleable.DynamicColorMaterialCardView_dynamicAnimateDuration, 250).toLong()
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
    // Guards against a second collector; detach resets the job to null so a later attach can start
    // again.
    if (collectJob != null) return

    val key = dynamicCardBackgroundColorKey?.takeIf { it.isNotBlank() } ?: return
    val lifecycleOwner = findViewTreeLifecycleOwner() ?: return

    // The fallback for keys missing from the map is read at launch. After a detach and re-attach,
    // it is whatever color the card showed then.
    val initial = cardBackgroundColor?.defaultColor ?: Color.TRANSPARENT

    collectJob = lifecycleOwner.lifecycleScope.launch {
      DynamicColorManager.colors
        .map { map -> map[key] ?: initial }
        .distinctUntilChanged()
        .collect { color ->
          applyCardBackgroundColor(color)
        }
    }
  }

  internal fun applyCardBackgroundColor(color: Int) {
    if (!animateEnabled) {
      setCardBackgroundColor(color)
      return
    }

    val current = cardBackgroundColor?.defaultColor
    // With no current color, or no change, the color is set directly without animating.
    if (current == null || current == color) {
      setCardBackgroundColor(color)
      return
    }

    // Cancelling first means a new color animates from the value the previous animation had
    // reached, since current is read from the card.
    colorAnimator?.cancel()
    colorAnimator = ValueAnimator.ofArgb(current, color).apply {
      duration = animateDurationMs
      addUpdateListener { va ->
        val c = va.animatedValue as Int
        setCardBackgroundColor(c)
      }
      start()
    }
  }
}
