/*
 * Measures itself as a square and draws a full faint circle with an arc over it whose length
 * follows progress out of max. The progress property, setMax and the stroke and color setters only
 * change fields and paints, then invalidate. onDraw derives all geometry from the current size and
 * stroke width on each pass.
 */
package com.seltanix.rongle.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.seltanix.rongle.R
import kotlin.ranges.coerceIn

/**
 * Circular progress bar view
 *
 * Features:
 * - Configurable track and progress colors
 * - Stroke width, rounded line cap
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private var progressValue: Int = 0
    private var maxProgress: Int = 100
    private var strokeWidthPx: Float = dp(4f)

    init {
        val resolvedProgressColor  =  ContextCompat.getColor(context, R.color.translucent_0)
        trackPaint.color = 0x22000000
        progressPaint.color = resolvedProgressColor

        trackPaint.strokeWidth = strokeWidthPx
        progressPaint.strokeWidth = strokeWidthPx

        minimumWidth = dp(32f).toInt()
        minimumHeight = dp(32f).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Starts from the 32dp minimum, lets the parent's spec clamp each side, then uses the
        // smaller side for both. For example, at density 3 (a 96px default), an exact 200px width
        // and an at-most-80px height measure 80 by 80.
        val defaultSize = max(minimumWidth, minimumHeight)
        val width = resolveSize(defaultSize, widthMeasureSpec)
        val height = resolveSize(defaultSize, heightMeasureSpec)
        val minimumDimension = minOf(width, height)
        setMeasuredDimension(minimumDimension, minimumDimension)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = height / 2f
        // The stroke is centered on the circle, so taking its full width off the diameter keeps
        // the outer edge inside the view.
        val radius = (minOf(width, height) - strokeWidthPx) / 2f
        canvas.drawCircle(centerX, centerY, radius, trackPaint)

        if (progressValue > 0) {
            // Example: progress 25 of max 100 sweeps 90 degrees clockwise from the top (-90).
            val sweepAngle = (progressValue * 360f) / maxProgress
            canvas.drawArc(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius,
                -90f,
                sweepAngle,
                false,
                progressPaint
            )
        }
    }

    var progress: Int
        get() = progressValue
        set(value) {
            // Out-of-range values are clamped, so 150 with max 100 becomes 100; an unchanged value
            // skips the redraw.
            val newValue = value.coerceIn(0, maxProgress)
            if (newValue != progressValue) {
                progressValue = newValue
                invalidate()
            }
        }

    fun setMax(max: Int) {
        // Rejecting zero and negatives keeps maxProgress positive, so the division in onDraw never
        // divides by zero.
        if (max <= 0) return
        maxProgress = max
        if (progressValue > max) {
            progressValue = max
        }
        invalidate()
    }

    fun setStrokeWidth(widthPx: Float) {
        if (widthPx <= 0f) return
        strokeWidthPx = widthPx
        trackPaint.strokeWidth = widthPx
        progressPaint.strokeWidth = widthPx
        invalidate()
        requestLayout()
    }

    fun setTrackColor(color: Int) {
        trackPaint.color = color
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun getTrackColor(): Int = trackPaint.color
    fun getProgressColor(): Int = progressPaint.color

    private fun dp(value: Float): Float {
        return value * context.resources.displayMetrics.density
    }

    private fun max(a: Int, b: Int): Int {
        return if (a > b) a else b
    }
}
