package com.seltanix.rongle.ui.behavior

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.animation.OvershootInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.seltanix.rongle.R

/**
 * When the bar is fully expanded, lets the AppBar and its sibling be pulled down by translationY,
 * stretches ivHeader, and springs back on release.
 */
class OverScrollAppBarBehavior @JvmOverloads constructor(
    context: Context? = null,
    attrs: AttributeSet? = null,
) : AppBarLayout.Behavior(context, attrs) {

    /** 过度滚动拉动幅度（越大弹性越大） */
    private val maxDragOffset = 300f

    /** 回弹动画 */
    private var bounceAnimator: ValueAnimator? = null

    /** 拉伸缩放基准值（进入过滚时记录 ivHeader 当前 scale） */
    private var overScrollBaseScale = 1f

    /** ivHeader 当前是否处于拉伸状态 */
    private var isStretched = false

    /** Puts ivHeader back to the base scale if it is currently stretched. */
    private fun restoreBaseScale(imageView: View) {
        if (!isStretched) return
        imageView.scaleX = overScrollBaseScale
        imageView.scaleY = overScrollBaseScale
        isStretched = false
    }

    /**
     * Takes the first child that is not the AppBar, so child order decides which view moves with
     * it.
     */
    private fun findScrollingSibling(coordinatorLayout: CoordinatorLayout, appBar: AppBarLayout): View? {
        for (i in 0 until coordinatorLayout.childCount) {
            val child = coordinatorLayout.getChildAt(i)
            if (child !== appBar) return child
        }
        return null
    }

    /**
     * 向上找到最外层 ViewGroup，并在其中查找 ivHeader
     */
    private fun findHeaderImage(appBar: AppBarLayout): View? {
        // Walks up to the topmost ViewGroup, so ivHeader can sit outside the CoordinatorLayout.
        var rootGroup: ViewGroup? = null
        var parent: ViewParent? = appBar.parent
        while (parent is ViewGroup) {
            rootGroup = parent
            parent = parent.parent
        }
        return rootGroup?.findViewById(R.id.ivHeader)
    }

    /**
     * 根据 AppBar 下拉距离拉伸 ivHeader
     */
    private fun applyOverScrollScale(appBar: AppBarLayout) {
        val imageView = findHeaderImage(appBar) ?: return
        val tsBar = appBar

        val offset = tsBar.translationY

        if (offset <= 0f) {
            restoreBaseScale(imageView)
            overScrollBaseScale = imageView.scaleX
            return
        }

        // Below 20 px there is no stretch, and the image's current scale is recorded as the base.
        if (offset < 20f) {
            restoreBaseScale(imageView)
            overScrollBaseScale = imageView.scaleX
            return
        }

        if (overScrollBaseScale <= 0f) {
            overScrollBaseScale = imageView.scaleX
        }

        // Offset 160 gives progress 140/280 = 0.5 and a scale of 1.15; offset 300 or more gives
        // 1.3.
        val progress = ((offset - 20f) / (maxDragOffset - 20f)).coerceIn(0f, 1f)
        val scale = 1f + progress * 0.3f
        val finalScale = overScrollBaseScale * scale

        imageView.scaleX = finalScale
        imageView.scaleY = finalScale
        isStretched = true
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int,
    ) {
        // Upward drag while pulled first removes the translation. The whole dy is consumed even
        // past zero, so the list does not scroll in that step.
        if (type == ViewCompat.TYPE_TOUCH && dy > 0 && child.translationY > 0) {
            val newTranslation = (child.translationY - dy).coerceAtLeast(0f)
            child.translationY = newTranslation
            findScrollingSibling(coordinatorLayout, child)?.translationY = newTranslation
            applyOverScrollScale(child)
            consumed[1] = dy
            return
        }
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray,
    ) {
        // Only touch scrolls, pulling down, with the bar fully expanded.
        if (type == ViewCompat.TYPE_TOUCH && dyUnconsumed < 0 && topAndBottomOffset == 0) {
            // A new pull takes over from any running spring-back.
            cancelBounce()
            // Halving gives resistance: dyUnconsumed -40 moves the bar 20 px, capped at
            // maxDragOffset.
            val newTranslation = (child.translationY - dyUnconsumed / 2f).coerceAtMost(maxDragOffset)
            if (newTranslation > 0f) {
                child.translationY = newTranslation
                findScrollingSibling(coordinatorLayout, child)?.translationY = newTranslation
                applyOverScrollScale(child)
                consumed[1] = consumed[1] + dyUnconsumed
                return
            }
        }
        super.onNestedScroll(
            coordinatorLayout, child, target,
            dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed
        )
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        target: View,
        type: Int,
    ) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type)
        if (child.translationY > 0f) {
            startBounceBack(child)
        }
    }

    private fun startBounceBack(child: AppBarLayout) {
        cancelBounce()
        val currentOffset = child.translationY
        if (currentOffset == 0f) return

        bounceAnimator = ValueAnimator.ofFloat(currentOffset, 0f).apply {
            duration = 380L
            // Overshoot briefly takes translationY below 0; applyOverScrollScale treats that as no
            // stretch.
            interpolator = OvershootInterpolator(2f)
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                child.translationY = value
                (child.parent as? CoordinatorLayout)?.let { findScrollingSibling(it, child) }?.translationY = value
                applyOverScrollScale(child)
            }
            start()
        }
    }

    private fun cancelBounce() {
        bounceAnimator?.cancel()
        bounceAnimator = null
    }
}
