/*
 * Fades the top and bottom edges of content already drawn on a canvas by erasing them with
 * gradients. onSizeChanged stores the size and builds one LinearGradient per edge, the setters
 * rebuild them from that stored size, and apply paints them in DST_OUT mode. Gradients exist only
 * after a positive size has been given, so onSizeChanged must come before apply.
 */
package com.seltanix.rongle.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

class EdgeFadeMask(
    private var maskColor: Int = Color.BLACK,
    private var topFadeHeightPx: Float = 0f,
    private var bottomFadeHeightPx: Float = 0f
) {
    private val topPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The last size is kept so the setters can rebuild gradients without a new size; while it is 0
     * the rebuild is skipped.
     */
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0

    fun setMaskColor(color: Int) {
        maskColor = color
        invalidateShaders(lastWidth, lastHeight)
    }

    fun setFadeHeights(topPx: Float, bottomPx: Float) {
        topFadeHeightPx = topPx
        bottomFadeHeightPx = bottomPx
        invalidateShaders(lastWidth, lastHeight)
    }

    fun onSizeChanged(w: Int, h: Int) {
        lastWidth = w
        lastHeight = h
        invalidateShaders(w, h)
    }

    /**
     * 只关心“尺寸 + 上下渐变高度”，按当前尺寸重建上下两段渐变。
     */
    private fun invalidateShaders(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return

        // 顶部渐变
        if (topFadeHeightPx > 0f) {
            topPaint.shader = LinearGradient(
                0f, 0f,
                0f, topFadeHeightPx,
                maskColor, Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
        } else {
            topPaint.shader = null
        }

        // 底部渐变（从下往上透明）
        if (bottomFadeHeightPx > 0f) {
            // With h 100 and a fade of 40 the gradient spans 60 to 100; a fade of 150 starts at 0
            // instead of -50.
            val startY = (h.toFloat() - bottomFadeHeightPx).coerceAtLeast(0f)
            bottomPaint.shader = LinearGradient(
                0f, startY,
                0f, h.toFloat(),
                Color.TRANSPARENT, maskColor,
                Shader.TileMode.CLAMP
            )
        } else {
            bottomPaint.shader = null
        }
    }

    /**
     * 在指定 Canvas 上绘制渐变遮罩（通过 DST_OUT 把上下边缘变透明）。
     * 这个 mask 作用在 canvas 上已有的 draw 结果上，
     * 所以应在内容画完之后调用它。
     */
    fun apply(canvas: Canvas, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return

        // DST_OUT keeps existing pixels scaled by one minus the paint's alpha, so only maskColor's
        // alpha matters. The opaque edge erases fully, and the transparent inner end leaves
        // content untouched.
        val xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

        // 顶部
        if (topFadeHeightPx > 0f && topPaint.shader != null) {
            topPaint.xfermode = xfermode
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                topFadeHeightPx.coerceAtMost(height.toFloat()),
                topPaint
            )
            topPaint.xfermode = null
        }

        // 底部
        if (bottomFadeHeightPx > 0f && bottomPaint.shader != null) {
            // The bottom gradient's positions come from the size given to onSizeChanged, so apply
            // must receive the same height or the fade no longer lines up with this rectangle.
            val startY = (height.toFloat() - bottomFadeHeightPx).coerceAtLeast(0f)
            bottomPaint.xfermode = xfermode
            canvas.drawRect(
                0f,
                startY,
                width.toFloat(),
                height.toFloat(),
                bottomPaint
            )
            bottomPaint.xfermode = null
        }
    }
}
