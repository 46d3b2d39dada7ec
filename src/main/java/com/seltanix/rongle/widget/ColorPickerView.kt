package com.seltanix.rongle.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 颜色选择器：上方为饱和度/亮度面板，下方为色相条。触摸任一区域即选中颜色并回调。
 */
class ColorPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val hsv = floatArrayOf(0f, 1f, 1f)
    private var selectedColor = Color.RED
    private var listener: ((Int) -> Unit)? = null

    private val panelRect = RectF()
    private val hueRect = RectF()
    private val gap = 12f * density
    private val hueHeight = 24f * density
    private val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = Color.WHITE
    }
    private var touchingHue = false

    /** Selects [color] (alpha dropped) and reports it to the listener. */
    fun setColor(color: Int) {
        selectedColor = color or 0xFF000000.toInt()
        Color.colorToHSV(selectedColor, hsv)
        updatePanelShader()
        invalidate()
        listener?.invoke(selectedColor)
    }

    fun getSelectedColor(): Int = selectedColor

    /** "#RRGGBB" of the selected colour. */
    fun getHexColor(): String? = String.format("#%06X", 0xFFFFFF and selectedColor)

    fun setOnColorSelectedListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, resolveSize((220f * density).toInt(), heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        panelRect.set(0f, 0f, w.toFloat(), (h - hueHeight - gap).coerceAtLeast(1f))
        hueRect.set(0f, h - hueHeight, w.toFloat(), h.toFloat())
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        huePaint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, hues, null, Shader.TileMode.CLAMP)
        updatePanelShader()
    }

    private fun updatePanelShader() {
        if (panelRect.isEmpty) return
        val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        val saturation = LinearGradient(0f, 0f, panelRect.right, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP)
        val value = LinearGradient(0f, 0f, 0f, panelRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
        panelPaint.shader = ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(panelRect, panelPaint)
        canvas.drawRect(hueRect, huePaint)
        val markerRadius = 8f * density
        canvas.drawCircle(
            panelRect.left + hsv[1] * panelRect.width(),
            panelRect.top + (1f - hsv[2]) * panelRect.height(),
            markerRadius, markerPaint
        )
        canvas.drawCircle(hueRect.left + hsv[0] / 360f * hueRect.width(), hueRect.centerY(), markerRadius, markerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            touchingHue = event.y >= hueRect.top - gap / 2
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        if (width == 0) return true
        val fx = (event.x / width).coerceIn(0f, 1f)
        if (touchingHue) {
            hsv[0] = (fx * 360f).coerceAtMost(359.9f)
            updatePanelShader()
        } else {
            hsv[1] = fx
            hsv[2] = 1f - ((event.y - panelRect.top) / panelRect.height()).coerceIn(0f, 1f)
        }
        selectedColor = Color.HSVToColor(hsv)
        invalidate()
        listener?.invoke(selectedColor)
        return true
    }
}
