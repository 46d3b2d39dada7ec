/*
 * Gives any view a press effect. bind installs a touch listener that shrinks the view to 90% on
 * press and restores it on release or cancel, with one short eased scale animation per event.
 */
package com.seltanix.rongle.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.fragment.app.Fragment

class CornerAnimator {
    private val SCALE_FACTOR = 0.9f
    private val ANIMATION_DURATION = 180L

    // 绑定动画到指定的任意View（核心方法）
    fun bind(target: View) {
        // These values are captured at bind time, so release returns the view to the scale it had
        // when bound.
        val originalScaleX = target.scaleX
        val originalScaleY = target.scaleY

        // 长按不消费事件
        target.setOnLongClickListener { false }

        // 绑定触摸事件
        target.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> animateScale(target, SCALE_FACTOR, SCALE_FACTOR)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                    animateScale(target, originalScaleX, originalScaleY)
                }
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return@setOnTouchListener false
        }
    }

    // 为Fragment扩展函数：一键绑定动画（推荐使用）
    fun Fragment.bindCardCornerRadiusAnimator(target: View)  {
        // 直接传入目标View，而非Fragment的View
        bind(target)
    }

    // 动画实现
    private fun animateScale(view: View, scaleX: Float, scaleY: Float) {
        // With only an end value, each animator starts from the current scale, so a release during
        // the shrink reverses from wherever the shrink reached.
        val animatorX = ObjectAnimator.ofFloat(view, "scaleX", scaleX)
        val animatorY = ObjectAnimator.ofFloat(view, "scaleY", scaleY)
        val animatorSet = AnimatorSet().apply {
            playTogether(animatorX, animatorY)
            duration = ANIMATION_DURATION
            interpolator = AccelerateDecelerateInterpolator()
        }
        animatorSet.start()
    }
}
