/*
 * Draws a ring chart of storage usage: six amounts share one circle, each taking an arc in
 * proportion to its share of their sum, drawn clockwise from the top over a full background ring.
 * Attributes read at construction fix the stroke thickness and the background color. setUsage
 * stores clamped amounts and invalidates, and onDraw recomputes all geometry from the current size
 * on every pass.
 */
package com.seltanix.rongle.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.seltanix.rongle.R

class CacheUsageStatsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barRect = RectF()
    private val clipPath = Path()

    private val defaultBarHeightDp = 16f
    /**
     * Holds -1 when the attribute is absent; any non-positive value makes both init and onDraw
     * fall back to 16dp.
     */
    private var barHeightPxFromAttr = -1f
    private var cornerRadiusPxFromAttr = -1f

    private var cacheImageUsage = 0f
    private var cacheMusicUsage = 0f
    private var musicDownloadUsage = 0f
    private var lyricFileUsage = 0f
    private var otherUsage = 0f
    private var freeSpace = 0f

    init {
        if (attrs != null) {
            val typed = context.obtainStyledAttributes(
                attrs,
                R.styleable.CacheUsageStatsView,
                defStyleAttr,
                0
            )
            try {
                barHeightPxFromAttr = typed.getDimension(R.styleable.CacheUsageStatsView_cus_barHeight, -1f)
                cornerRadiusPxFromAttr = typed.getDimension(R.styleable.CacheUsageStatsView_cus_barCornerRadius, -1f)
                backgroundPaint.color = typed.getColor(
                    R.styleable.CacheUsageStatsView_cus_barBackgroundColor,
                    0xFF2B2B2B.toInt()
                )
            } finally {
                typed.recycle()
            }
        } else {
            backgroundPaint.color = 0xFF2B2B2B.toInt()
        }
        val barHeightPx = if (barHeightPxFromAttr > 0f) barHeightPxFromAttr else dp(defaultBarHeightDp)
        // The minimum height is four stroke widths. With the default 16dp stroke, a 64dp-high view
        // gets a ring radius of 32 - 8 - 8 = 16dp.
        minimumHeight = (4f * barHeightPx).toInt()
        segmentPaint.style = Paint.Style.STROKE
        backgroundPaint.style = Paint.Style.STROKE
    }

    private fun dp(value: Float) = value * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val total = cacheImageUsage + cacheMusicUsage + musicDownloadUsage + lyricFileUsage + otherUsage + freeSpace
        // setUsage clamps all six amounts to zero or more, so a zero total means there is nothing
        // to show; returning here also skips the background ring.
        if (total <= 0f) return

        val margin = dp(8f)
        val barHeightPx = if (barHeightPxFromAttr > 0f) barHeightPxFromAttr else dp(defaultBarHeightDp)
        val strokeWidth = barHeightPx.coerceAtLeast(1f)
        // Strokes straddle the path, so subtracting half the stroke keeps the outer edge inside
        // the margin. A view too small for this collapses to radius 0.
        val radius = (minOf(width, height) / 2f - margin - strokeWidth / 2f).coerceAtLeast(0f)
        val cx = width / 2f
        val cy = height / 2f
        barRect.set(cx - radius, cy - radius, cx + radius, cy + radius)

        backgroundPaint.strokeWidth = strokeWidth
        segmentPaint.strokeWidth = strokeWidth

        canvas.drawArc(barRect, 0f, 360f, false, backgroundPaint)

        // -90 degrees is the top of the circle. Each drawn segment advances this shared angle, so
        // list order sets the clockwise order of the arcs.
        var startAngle = -90f

        fun drawSegment(value: Float, color: Int) {
            if (value <= 0f) return
            // Example: amounts 1, 1, 0, 0, 0, 2 give a total of 4, so arcs of 90, 90 and 180
            // degrees cover -90..0, 0..90 and 90..270; zero amounts draw nothing and leave the
            // angle unchanged.
            val sweep = (value / total) * 360f
            if (sweep <= 0f) return
            segmentPaint.color = color
            canvas.drawArc(barRect, startAngle, sweep, false, segmentPaint)
            startAngle += sweep
        }

        val segments = listOf(
            cacheImageUsage to 0xFF2979FF.toInt(),
            cacheMusicUsage to 0xFF00BCD4.toInt(),
            musicDownloadUsage to 0xFF9C27B0.toInt(),
            lyricFileUsage to 0xFFFFC107.toInt(),
            otherUsage to 0xFFB0BEC5.toInt(),
            freeSpace to 0xFF424242.toInt()
        )

        segments.forEach { (value, color) ->
            if (value > 0f) {
                drawSegment(value, color)
            }
        }
    }

    fun setUsage(
        cacheImage: Float,
        cacheMusic: Float,
        download: Float,
        lyric: Float,
        other: Float,
        free: Float
    ) {
        // Negative inputs become 0, which keeps every sweep and the total at zero or above.
        this.cacheImageUsage = cacheImage.coerceAtLeast(0f)
        this.cacheMusicUsage = cacheMusic.coerceAtLeast(0f)
        this.musicDownloadUsage = download.coerceAtLeast(0f)
        this.lyricFileUsage = lyric.coerceAtLeast(0f)
        this.otherUsage = other.coerceAtLeast(0f)
        this.freeSpace = free.coerceAtLeast(0f)
        invalidate()
    }
}
