/*
 * A ruler view for choosing a minute count: the value under the fixed centre line is
 * currentMinutes, and ticks slide under it as the user drags. A drag is measured from the
 * touch-down point and the minutes held then, so each move recomputes the value instead of adding
 * up small steps. Every change, from touch or from code, goes through setCurrentMinutes, which
 * clamps the value, ignores repeats, redraws and notifies the listener. onDraw only draws the
 * ticks that fit across the width around the current value.
 */
package com.seltanix.rongle.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * 睡眠定时器的分钟刻度尺：中线指向当前分钟，左右拖动刻度改变时长（1–120 分钟，默认 30）。
 */
class TimeScaleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /** Pixels between two minute ticks. */
    private val tickSpacingPx = 12f * density
    /**
     * Kept within MIN_MINUTES..MAX_MINUTES by setCurrentMinutes.
     */
    private var currentMinutes = DEFAULT_MINUTES
    private var listener: ((Int) -> Unit)? = null

    /**
     * The touch-down anchor: the x position and the value at ACTION_DOWN, which every later move
     * is measured from.
     */
    private var downX = 0f
    private var downMinutes = currentMinutes

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeWidth = density
    }
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x1D, 0xB9, 0x54)
        strokeWidth = 3f * density
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 12f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    /**
     * Copies labelPaint, so it inherits centred alignment, then gets larger, bold and green.
     */
    private val valuePaint = Paint(labelPaint).apply {
        textSize = 20f * resources.displayMetrics.scaledDensity
        isFakeBoldText = true
        color = Color.rgb(0x1D, 0xB9, 0x54)
    }

    fun getCurrentMinutes(): Int = currentMinutes

    /**
     * A programmatic call also fires the listener, but only when the clamped value actually
     * differs.
     */
    fun setCurrentMinutes(minutes: Int) {
        val clamped = minutes.coerceIn(MIN_MINUTES, MAX_MINUTES)
        if (clamped == currentMinutes) return
        currentMinutes = clamped
        invalidate()
        listener?.invoke(clamped)
    }

    fun setOnTimeChangedListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    /** Dragging the scale left by one tick spacing moves the centre to the next minute. */
    private fun minutesAfterDrag(startMinutes: Int, dx: Float): Int =
        (startMinutes - (dx / tickSpacingPx).roundToInt()).coerceIn(MIN_MINUTES, MAX_MINUTES)

    /**
     * Takes whatever width the spec gives, in any mode, and asks for 72 dp of height, limited by
     * the height spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, resolveSize((72f * density).toInt(), heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downMinutes = currentMinutes
                // Stops a scrolling parent from taking over the horizontal drag until the finger
                // lifts or the gesture is cancelled.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> setCurrentMinutes(minutesAfterDrag(downMinutes, event.x - downX))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Returning true for every event, including DOWN, keeps the following MOVE events coming
        // to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val baseY = height - 4f * density
        // Half the width in ticks, plus one. For example, a 360 px width with a 12 px spacing
        // gives 16, so minutes current-16..current+16 are drawn, and the outermost sit just past
        // each edge.
        val visible = (width / tickSpacingPx / 2).toInt() + 1
        for (m in (currentMinutes - visible)..(currentMinutes + visible)) {
            if (m < MIN_MINUTES || m > MAX_MINUTES) continue
            val x = centerX + (m - currentMinutes) * tickSpacingPx
            // Every tenth minute gets a 20 dp tick and a number label, every fifth a 14 dp tick,
            // and the rest 8 dp.
            val tall = m % 10 == 0
            val tickHeight = (if (tall) 20f else if (m % 5 == 0) 14f else 8f) * density
            canvas.drawLine(x, baseY, x, baseY - tickHeight, tickPaint)
            if (tall) canvas.drawText(m.toString(), x, baseY - 24f * density, labelPaint)
        }
        // At 28 dp, the centre line stands taller than any tick, including the labelled ones.
        canvas.drawLine(centerX, baseY, centerX, baseY - 28f * density, indicatorPaint)
        canvas.drawText("$currentMinutes 分钟", centerX, 22f * density, valuePaint)
    }

    private companion object {
        const val MIN_MINUTES = 1
        const val MAX_MINUTES = 120
        const val DEFAULT_MINUTES = 30
    }
}
