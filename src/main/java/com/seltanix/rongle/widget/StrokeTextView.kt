package com.seltanix.rongle.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 带描边的 TextView（悬浮歌词用）：先画描边，再画正文。
 */
class StrokeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var strokeWidthPx = 0f
    private var strokeShader: Shader? = null

    /** [widthDp] in dp; 0 draws no outline. */
    fun setStroke(widthDp: Float, color: Int) {
        strokeWidthPx = widthDp * resources.displayMetrics.density
        // TextView resets the paint colour on every draw, but a shader wins over the colour, so a
        // one-colour gradient paints the outline pass without touching the text colour.
        strokeShader = LinearGradient(0f, 0f, 0f, 1f, color, color, Shader.TileMode.CLAMP)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val shader = strokeShader
        if (strokeWidthPx > 0f && shader != null) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidthPx
            paint.strokeJoin = Paint.Join.ROUND
            paint.shader = shader
            super.onDraw(canvas)
            paint.shader = null
            paint.style = Paint.Style.FILL
        }
        super.onDraw(canvas)
    }
}
