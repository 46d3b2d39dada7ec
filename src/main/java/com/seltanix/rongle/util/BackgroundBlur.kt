/*
 * Animates a RenderEffect blur onto a view, usually a window's decor view, while an AlertDialog is
 * open, and animates it back off when the dialog is dismissed. The first overload ramps the radius
 * from 0 to 25 over 350ms. The second ramps from 0 to 50 over 300ms, runs a configure hook before
 * show, calls an onDismiss callback and adds BlurClearListener. setBlur and clearBlur apply or
 * remove a fixed blur directly. RenderEffect exists only from API level 31.
 */
package com.seltanix.rongle.util

import android.animation.ValueAnimator
import android.graphics.RenderEffect
import android.graphics.Shader
import android.view.View

import androidx.appcompat.app.AlertDialog

object BackgroundBlur {
    fun showWithBlurBackground(
        decorView: View,
        dialogBuilder: AlertDialog.Builder
    ) {
        // The blur starts animating before the dialog is even created, so the two appear together.
        ValueAnimator.ofFloat(0f, 25f).apply {
            duration = 350L
            addUpdateListener { anim ->
                val radius = anim.animatedValue as Float
                val blurEffect = RenderEffect.createBlurEffect(
                    radius,
                    radius,
                    Shader.TileMode.CLAMP
                )
                decorView.setRenderEffect(blurEffect)
            }
            start()
        }

        val dialog = dialogBuilder.create()

        // A Dialog holds a single dismiss listener, so this replaces one set through the builder's
        // setOnDismissListener.
        dialog.setOnDismissListener {
            ValueAnimator.ofFloat(25f, 0f).apply {
                duration = 350L
                addUpdateListener { anim ->
                    val radius = anim.animatedValue as Float
                    // ofFloat ends exactly on 0f, so the final frame removes the effect instead of
                    // building a zero-radius blur.
                    if (radius == 0f) {
                        decorView.setRenderEffect(null)
                    } else {
                        val blurEffect = RenderEffect.createBlurEffect(
                            radius,
                            radius,
                            Shader.TileMode.CLAMP
                        )
                        decorView.setRenderEffect(blurEffect)
                    }
                }
                start()
            }
        }

        dialog.show()
    }
    /**
     * The default of 25 matches the peak of the first overload.
     */
    fun setBlur(view: View, blurRadius: Float = 25f) {
        val blurEffect = RenderEffect.createBlurEffect(
            blurRadius,
            blurRadius,
            Shader.TileMode.CLAMP
        )
        view.setRenderEffect(blurEffect)
    }
    fun clearBlur(view: View) {
        view.setRenderEffect(null)
    }

    fun showWithBlurBackground(
        decorView: View,
        dialogBuilder: AlertDialog.Builder,
        configure: (dialog: AlertDialog) -> Unit,
        onDismiss: (() -> Unit)?
    ) {
        ValueAnimator.ofFloat(0f, 50f).apply {
            duration = 300L
            addUpdateListener { anim ->
                val radius = anim.animatedValue as Float
                val blurEffect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                decorView.setRenderEffect(blurEffect)
            }
            start()
        }

        val dialog = dialogBuilder.create()

        dialog.setOnDismissListener {
            // 模糊退场
            ValueAnimator.ofFloat(50f, 0f).apply {
                duration = 300L
                addUpdateListener { anim ->
                    val radius = anim.animatedValue as Float
                    if (radius == 0f) {
                        decorView.setRenderEffect(null)
                    } else {
                        val blurEffect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                        decorView.setRenderEffect(blurEffect)
                    }
                }
                // onAnimationEnd also fires when the animator is cancelled, so the blur is cleared
                // even if the fade-out is cut short.
                addListener(BlurClearListener(decorView))
                start()
            }
            // This fires as soon as the dialog is dismissed, while the blur is still fading out,
            // not after it finishes.
            onDismiss?.invoke()
        }

        // configure runs after the blur-out listener is set and before show. A dismiss listener
        // set here would replace that listener.
        configure.invoke(dialog)  // 回调
        dialog.show()
    }
}
