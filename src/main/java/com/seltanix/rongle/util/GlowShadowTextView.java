/*
 * Custom view that paints a rounded rectangle with a colored glow around it and optional
 * single-line text centered inside. Paints are configured once in init and then changed by the
 * setters, which store the value, push it into the matching paint and invalidate. The rectangle
 * bounds live in rectF, set from the view size minus the shadow radius on each size change and
 * again by setGlowConfig. onDraw draws the shadow shape, the body over it, then the text.
 */
package com.seltanix.rongle.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class GlowShadowTextView extends View {

    /**
     * shadowPaint carries the glow, rectPaint the visible body and textPaint the label.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Shared bounds for both rounded rectangles and the text center.
     */
    private final RectF rectF = new RectF();

    // 默认属性
    private float shadowRadiusPx = 30f;
    private float cornerRadiusPx = 40f;

    /**
     * shadowColor and shadowRadiusPx affect drawing only through setShadowLayer; changing the
     * fields alone alters nothing.
     */
    private int shadowColor = Color.RED;
    private int rectColor = Color.WHITE;
    private String text = "";
    private int textColor = Color.BLACK;
    private float textSizePx = 42f;

    public GlowShadowTextView(Context context) {
        this(context, null);
    }

    public GlowShadowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlowShadowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 使用 SOFTWARE 渲染阴影
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        shadowPaint.setStyle(Paint.Style.FILL);
        // The black fill is drawn first and covered by the body; if rectColor is translucent, the
        // black shows through.
        shadowPaint.setColor(Color.BLACK); // 不透明填充（被主体矩形覆盖），阴影才可见
        shadowPaint.setShadowLayer(shadowRadiusPx, 0f, 0f, shadowColor);

        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(rectColor);

        // 设置文字画笔
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        // Size is in raw pixels, not scaled by screen density.
        textPaint.setTextSize(textSizePx);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);


        // The rectangle is inset by the shadow radius so the glow stays inside the view bounds.
        // The radius used is the one in effect at the last size change or glow config. A view smaller than twice
        // the radius gets an inverted rectangle: height 50 with radius 30 gives top 30 and bottom
        // 20.
        float padding = shadowRadiusPx;
        rectF.set(
                padding,
                padding,
                w - padding,
                h - padding
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 先绘制阴影
        canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, shadowPaint);

        // 再绘制主体矩形
        canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, rectPaint);

        // 如果有文本，则绘制文本
        if (!TextUtils.isEmpty(text)) {
            // 计算文本的基线位置，使文本垂直居中
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // ascent is negative and descent positive, so with ascent -40 and descent 10 the
            // baseline sits 15 px below the rectangle center, putting the glyph box's middle on
            // the center line.
            float baseline = rectF.centerY() - (fm.ascent + fm.descent) / 2f;
            // Align.CENTER from init makes x the horizontal middle of the text; long text is
            // neither wrapped nor clipped to the rectangle.
            canvas.drawText(text, rectF.centerX(), baseline, textPaint);
        }
    }

    /**
     * 从外部设置发光/阴影配置
     */
    public void setGlowConfig(float shadowRadiusPx, float cornerRadiusPx, int shadowColor) {
        // The rectangle is recomputed from the current size; before first layout getWidth() is 0,
        // giving a negative rectangle that onSizeChanged later replaces.
        this.shadowRadiusPx = shadowRadiusPx;
        this.cornerRadiusPx = cornerRadiusPx;
        this.shadowColor = shadowColor;

        shadowPaint.setShadowLayer(shadowRadiusPx, 0f, 0f, shadowColor);
        rectF.set(shadowRadiusPx, shadowRadiusPx,
                getWidth() - shadowRadiusPx, getHeight() - shadowRadiusPx);

        // 重新布局和绘制
        requestLayout();
        invalidate();
    }

    /**
     * 单独设置 View 圆角半径
     */
    public void setCornerRadiusPx(float cornerRadiusPx) {
        // Only the corner radius changes; the bounds and the glow stay as they are.
        this.cornerRadiusPx = cornerRadiusPx;
        invalidate();
    }

    /**
     * 设置主体矩形的填充颜色
     */
    public void setRectColor(int color) {
        this.rectColor = color;
        rectPaint.setColor(rectColor);
        invalidate();
    }

    /**
     * 设置主体矩形的填充颜色
     * @param colorHex 十六进制颜色字符串，如 #FFFFFF
     */
    public void setRectColor(String colorHex) {
        // Unparseable strings, such as FFFFFF without #, are ignored and the old color stays.
        try {
            int color = Color.parseColor(colorHex);
            setRectColor(color);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * 设置显示的文本内容
     * @param text 要显示的文本
     */
    public void setText(String text) {
        // Null is stored as empty, which onDraw treats as no text.
        this.text = text == null ? "" : text;
        invalidate(); // 请求重新绘制以显示更新后的文本
    }

    /**
     * 设置文本的颜色
     * @param color 要设置的颜色的整数值
     */
    public void setTextColor(int color) {
        this.textColor = color;
        textPaint.setColor(color);
        invalidate(); // 请求重新绘制以显示颜色更改
    }

    /**
     * 设置文本的颜色
     * @param colorHex 颜色的十六进制字符串，例如 "#FFFFFF" 代表白色
     */
    public void setTextColor(String colorHex) {
        // As with setRectColor, a string that won't parse leaves the current color in place.
        try {
            int color = Color.parseColor(colorHex);
            setTextColor(color);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * 设置文本的字体大小
     * @param size 要设置的文本大小（单位：像素）
     */
    public void setTextSizePx(float size) {
        this.textSizePx = size;
        // No requestLayout here, so the view size does not follow the text size.
        textPaint.setTextSize(size);
        invalidate(); // 请求重新绘制以显示大小更改
    }
}
