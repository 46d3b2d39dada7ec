/*
 * Gives any view a springy press effect: it shrinks while touched and springs back on release, and
 * it can also fade in a shadow drawable layered into its background. attach installs one helper
 * per view as its touch listener and marks the view clickable. The constructor builds that view's
 * own springs and, when a shadow is given, two alpha animators for it. onTouch maps each touch
 * action to pressedState or toNormalState, and both first cancel every running animation before
 * setting new spring targets and starting them again.
 */
package com.seltanix.rongle.util

import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/**
 * ElasticTouchHelper
 *
 *  一行代码为任意 View 添加弹性点击动画 + 阴影
 *
 *  ElasticTouchHelper.attach(myCard)
 */
class ElasticTouchHelper private constructor(
    private val view: View,
    private val shadowDrawable: Drawable? = null
) : View.OnTouchListener {
    /* ---------- 共享常量 ---------- */
    companion object {
        /**
         * A scale of 0.9 shrinks the pressed view to 90% of its width and height.
         */
        private const val PRESSED_SCALE = 0.9f
        /**
         * The normal Z target in toNormalState is also 0, so the Z spring only moves a view whose
         * translationZ started away from 0.
         */
        private const val PRESSED_Z = 0f

        @JvmStatic
        fun attach(view: View) {
            attach(view, null)
        }

        @JvmStatic
        fun attach(view: View, shadowDrawable: Drawable?) {
            // This replaces any touch listener already set on the view, so clicks reach it only
            // through the performClick call in onTouch.
            view.setOnTouchListener(ElasticTouchHelper(view, shadowDrawable))
            if (!view.isClickable) view.isClickable = true
        }
    }

    /* ---------- 弹簧 & 阴影动画 ---------- */
    private val scaleXAnim: SpringAnimation
    private val scaleYAnim: SpringAnimation
    private val translationZAnim: SpringAnimation
    /**
     * Both shadow animators are null when no shadow drawable is given, and every use goes through
     * a null check or ?. so shadowless views skip the fades.
     */
    private val shadowShowAnim: ValueAnimator?
    private val shadowHideAnim: ValueAnimator?

    /**
     * 构造：每个宿主 View 独立一套动画实例
     */
    init {
        scaleXAnim = createSpringAnim(view, SpringAnimation.SCALE_X)
        scaleYAnim = createSpringAnim(view, SpringAnimation.SCALE_Y)
        translationZAnim = createSpringAnim(view, SpringAnimation.TRANSLATION_Z)

        // LayerDrawable draws its layers in array order, so the shadow is painted over the
        // existing background; a view with no background gets the shadow as its whole background.
        if (shadowDrawable != null) {
            // 把阴影作为background次级图层
            val pressed: Drawable? = view.background
            if (pressed != null) {
                val layer = LayerDrawable(arrayOf(pressed, shadowDrawable))
                view.background = layer
            } else {
                view.background = shadowDrawable
            }
            // 为阴影单独准备alpha动画
            shadowShowAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 200
                interpolator = AccelerateDecelerateInterpolator()
                // The animated 0..1 value is scaled to alpha 0..255 and truncated, so for example
                // 0.5 gives 127.5, stored as 127.
                addUpdateListener { a -> shadowDrawable.alpha = ((a.animatedValue as Float) * 255).toInt() }
            }
            shadowHideAnim = ValueAnimator.ofFloat(1f, 0f).apply {
                duration = 200
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { a -> shadowDrawable.alpha = ((a.animatedValue as Float) * 255).toInt() }
            }
        } else {
            shadowShowAnim = null
            shadowHideAnim = null
        }
    }

    /* ---------- 通用工厂 ---------- */
    private fun createSpringAnim(view: View, prop: FloatPropertyCompat<View>): SpringAnimation {
        // A damping ratio of 0.5 is underdamped, so the view overshoots its target and bounces
        // before it settles; 200 equals SpringForce.STIFFNESS_LOW.
        return SpringAnimation(view, prop).apply {
            spring = SpringForce().apply {
                dampingRatio = 0.5f
                stiffness = 200f
            }
        }
    }

    /* ---------- 触摸逻辑 ---------- */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // It returns true for down, up, cancel and move, so the view keeps getting the rest of the
        // gesture; any other action returns false.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressedState()
                v.parent.requestDisallowInterceptTouchEvent(true)  // 防止父容器抢走事件
                return true
            }

            MotionEvent.ACTION_UP -> {
                toNormalState()
                // A click fires only if the finger lifts inside the view's bounds; releasing
                // outside just animates back.
                if (isInsideView(v, event)) v.performClick()          // 触发无障碍事件 / 兼容
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                toNormalState(); return true
            }

            MotionEvent.ACTION_MOVE -> {
                // A target other than 1 means the view is still pressed, so leaving the bounds
                // releases it once; later moves skip this, and sliding back in does not press it
                // again.
                if (!isInsideView(v, event) && scaleXAnim.spring.finalPosition != 1f) toNormalState()
                return true
            }

            else -> return false
        }
    }

    /* ---------- 状态切换 ---------- */
    private fun cancelAll() {
        // A cancelled spring stops at its current value, so the next start continues from where
        // the view is now, with no jump.
        scaleXAnim.cancel(); scaleYAnim.cancel(); translationZAnim.cancel()
        shadowShowAnim?.cancel(); shadowHideAnim?.cancel()
    }

    private fun pressedState() {
        cancelAll()
        scaleXAnim.spring.finalPosition = PRESSED_SCALE
        scaleYAnim.spring.finalPosition = PRESSED_SCALE
        translationZAnim.spring.finalPosition = PRESSED_Z
        scaleXAnim.start(); scaleYAnim.start(); translationZAnim.start()
        // The hide fade is stopped before the show fade starts, so the two animators never write
        // the shadow's alpha at the same time.
        if (shadowShowAnim != null && shadowHideAnim != null) {
            shadowShowAnim.cancel(); shadowHideAnim.cancel(); shadowShowAnim.start()
        }
    }

    private fun toNormalState() {
        cancelAll()
        scaleXAnim.spring.finalPosition = 1f
        scaleYAnim.spring.finalPosition = 1f
        translationZAnim.spring.finalPosition = 0f
        scaleXAnim.start(); scaleYAnim.start(); translationZAnim.start()
        shadowHideAnim?.start()
    }

    private fun isInsideView(v: View, e: MotionEvent): Boolean {
        val x: Float = e.x
        val y: Float = e.y
        // These are local coordinates, and the edges count as inside, e.g. x == width passes.
        return x >= 0 && x <= v.width && y >= 0 && y <= v.height
    }
}
