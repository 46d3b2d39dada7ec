/*
 * Removes the view's render effect once an animation ends or is cancelled, so no blur stays after
 * the last frame.
 */
package com.seltanix.rongle.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class BlurClearListener(
    private val decorView: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // 动画结束后清除模糊效果
        decorView.setRenderEffect(null)
    }
}
