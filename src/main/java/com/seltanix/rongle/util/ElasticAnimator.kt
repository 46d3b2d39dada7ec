/*
 * Plays a one-shot bounce on a view's scaleX and scaleY together, driven by keyframes over 800 ms.
 */
package com.seltanix.rongle.util

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.OvershootInterpolator

object ElasticAnimator {
    fun start(view: View) {
        val scaleX0 = Keyframe.ofFloat(0f, 1f)
        // Fractions map to time: 0.3, 0.5 and 0.7 of 800 ms are 240, 400 and 560 ms, giving scale
        // 1, 1.3, 0.9 and 1.1, then back to 1.
        val scaleX1 = Keyframe.ofFloat(0.3f, 1.3f)
        val scaleX2 = Keyframe.ofFloat(0.5f, 0.9f)
        val scaleX3 = Keyframe.ofFloat(0.7f, 1.1f)
        val scaleX4 = Keyframe.ofFloat(1f, 1f)

        val scaleY0 = Keyframe.ofFloat(0f, 1f)
        val scaleY1 = Keyframe.ofFloat(0.3f, 1.3f)
        val scaleY2 = Keyframe.ofFloat(0.5f, 0.9f)
        val scaleY3 = Keyframe.ofFloat(0.7f, 1.1f)
        val scaleY4 = Keyframe.ofFloat(1f, 1f)

        // A keyframe's interpolator shapes the interval leading up to it. Each segment therefore
        // swings past 1.3, 0.9 or 1.1 before settling, with less overshoot in later segments.
        scaleX1.interpolator = OvershootInterpolator(2.0f)
        scaleX2.interpolator = OvershootInterpolator(1.5f)
        scaleX3.interpolator = OvershootInterpolator(1.2f)

        scaleY1.interpolator = OvershootInterpolator(2.0f)
        scaleY2.interpolator = OvershootInterpolator(1.5f)
        scaleY3.interpolator = OvershootInterpolator(1.2f)

        val pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", scaleX0, scaleX1, scaleX2, scaleX3, scaleX4)
        val pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", scaleY0, scaleY1, scaleY2, scaleY3, scaleY4)

        // The animation starts from scale 1 whatever the view's current scale is, and it ends at
        // 1.
        val animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY)
        animator.duration = 800
        animator.start()
    }
}
