/*
 * Draws a horizontal slider as three rectangles tinted from one primary color and centered
 * vertically: a translucent full-width track, a half-transparent progress bar and a solid thumb.
 * Its state is a fraction, thumbPosition, in 0..1 and a value, currentValue, equal to that
 * fraction times maxValue, and every writer updates both. A press within 20dp of the thumb drags
 * it, while a press elsewhere animates the thumb to the touched point. Dragging also grows the
 * track and thumb, and releasing shrinks them again. Setters and the animators report changes
 * through two optional listeners, one taking the fraction and one taking the value with a fromUser
 * flag.
 */
package com.seltanix.rongle.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.seltanix.rongle.R;

public class SliderView extends View {

    // 默认尺寸（dp）
    private static final int DEFAULT_NORMAL_TRACK_HEIGHT_DP = 6;
    /**
     * Expanded sizes apply only while a thumb drag is in progress, and the normal sizes apply
     * otherwise; XML attributes override all four defaults.
     */
    private static final int DEFAULT_EXPANDED_TRACK_HEIGHT_DP = 8;
    private static final int DEFAULT_NORMAL_THUMB_SIZE_DP = 6;
    private static final int DEFAULT_EXPANDED_THUMB_SIZE_DP = 12;


    /**
     * Receives the thumb fraction in 0..1, not the scaled value.
     */
    public interface OnPositionChangeListener {
        void onPositionChanged(float position);
    }

    /**
     * onProgressChanged gets the value in 0..maxValue; fromUser is true only for drag moves, while
     * the setters and the position animation pass false.
     */
    public interface OnSliderChangeListener {
        void onProgressChanged(SliderView slider, float progress, boolean fromUser);
        void onStartTrackingTouch(SliderView slider);
        void onStopTrackingTouch(SliderView slider);
    }

    private Paint trackPaint;
    private Paint progressPaint;
    private Paint thumbPaint;
    /**
     * Fraction of the track, from 0 to 1, covered by the progress bar and used to place the thumb;
     * drawing reads only this, never currentValue.
     */
    private float thumbPosition = 0;
    private float trackHeight;
    private float thumbWidth;
    private float thumbHeight;
    private int primaryColor = Color.BLUE;
    private OnPositionChangeListener listener;
    private float maxValue = 100f;
    /**
     * Kept equal to thumbPosition times maxValue by each method that changes either one.
     */
    private float currentValue = 0f;
    private OnSliderChangeListener mOnSliderChangeListener;

    private ValueAnimator trackHeightAnimator;
    private ValueAnimator thumbSizeAnimator;
    /**
     * True only between an ACTION_DOWN that lands on the thumb and the next ACTION_UP or
     * ACTION_CANCEL; while it is set, animateToPosition does nothing.
     */
    private boolean isDragging = false;

    /**
     * Read once from attributes in the constructor; the size animators move between these pairs.
     */
    private final float normalTrackHeight;
    private final float expandedTrackHeight;
    private final float normalThumbSize;
    private final float expandedThumbSize;

    /**
     * Drives tap-to-seek and animateProgress; animateToPosition resets its start and end on each
     * run.
     */
    private ValueAnimator positionAnimator;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // 读取自定义属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderView);
        try {
            primaryColor = a.getColor(R.styleable.SliderView_primaryColor, Color.BLUE);
            normalTrackHeight = a.getDimension(R.styleable.SliderView_normalTrackHeight, dpToPx(DEFAULT_NORMAL_TRACK_HEIGHT_DP));
            expandedTrackHeight = a.getDimension(R.styleable.SliderView_expandedTrackHeight, dpToPx(DEFAULT_EXPANDED_TRACK_HEIGHT_DP));
            normalThumbSize = a.getDimension(R.styleable.SliderView_normalThumbSize, dpToPx(DEFAULT_NORMAL_THUMB_SIZE_DP));
            expandedThumbSize = a.getDimension(R.styleable.SliderView_expandedThumbSize, dpToPx(DEFAULT_EXPANDED_THUMB_SIZE_DP));

            // 初始化为普通状态的值
            trackHeight = normalTrackHeight;
            thumbHeight = normalThumbSize;
            thumbWidth = normalThumbSize;

            // Read after the sizes so that setProgress below clamps against the XML maximum;
            // setProgress runs before init(), so no listener is set yet and no callback fires.
            maxValue = a.getFloat(R.styleable.SliderView_maxValue, 100f);
            float initialProgress = a.getFloat(R.styleable.SliderView_progress, 0f);
            
            setProgress(initialProgress);
        } finally {
            a.recycle();
        }
        
        // Paints and animators are built only after the attributes are read, because updateColors
        // needs primaryColor and the animators need the final sizes.
        init();
    }

    private void init() {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 初始化颜色
        updateColors();

        // 初始化轨道高度动画
        trackHeightAnimator = ValueAnimator.ofFloat(normalTrackHeight, expandedTrackHeight);
        trackHeightAnimator.setDuration(200);
        trackHeightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        trackHeightAnimator.addUpdateListener(animation -> {
            trackHeight = (float) animation.getAnimatedValue();
            invalidate();
        });

        // 初始化滑块大小动画
        thumbSizeAnimator = ValueAnimator.ofFloat(normalThumbSize, expandedThumbSize);
        thumbSizeAnimator.setDuration(200);
        thumbSizeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        thumbSizeAnimator.addUpdateListener(animation -> {
            // The thumb is square, so one animated value sets both its width and its height.
            thumbWidth = thumbHeight = (float) animation.getAnimatedValue();
            invalidate();
        });

        // 初始化位置动画
        positionAnimator = ValueAnimator.ofFloat(0, 1);
        positionAnimator.setDuration(300);
        positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Each frame moves the thumb and recomputes the value from the fraction; for example, 0.25
        // with maxValue 200 gives 50.
        positionAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            thumbPosition = value;
            currentValue = value * maxValue;
            if (listener != null) {
                listener.onPositionChanged(value);
            }
            // Not from the user: a tap's own result reaches the listener with onStopTrackingTouch.
            if (mOnSliderChangeListener != null) {
                mOnSliderChangeListener.onProgressChanged(this, currentValue, false);
            }
            invalidate();
        });
    }

    /**
     * Alpha is scaled from the primary color's own alpha, so an opaque color gives 127 for the
     * progress bar and 76 for the track after truncation, while the thumb stays opaque.
     */
    private void updateColors() {
        // 更新所有相关颜色
        thumbPaint.setColor(primaryColor);
        
        // 进度条使用50%透明度
        int progressColor = Color.argb(
            (int)(Color.alpha(primaryColor) * 0.5f),
            Color.red(primaryColor),
            Color.green(primaryColor),
            Color.blue(primaryColor)
        );
        progressPaint.setColor(progressColor);
        
        // 轨道使用30%透明度
        int trackColor = Color.argb(
            (int)(Color.alpha(primaryColor) * 0.3f),
            Color.red(primaryColor),
            Color.green(primaryColor),
            Color.blue(primaryColor)
        );
        trackPaint.setColor(trackColor);
    }

    public void setPrimaryColor(int color) {
        this.primaryColor = color;
        updateColors();
        invalidate();
    }

    /**
     * Rounds to whole pixels; for example, 6dp at density 2.75 is 16.5, which rounds to 17.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired height is the larger of the current thumb and track sizes, so the 6dp defaults
        // ask for 6dp; resolveSize then fits that to the parent's spec.
        int desiredHeight = (int) Math.max(thumbHeight, trackHeight);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Track is centered vertically and spans the full view width.
        float trackTop = (getHeight() - trackHeight) / 2f;
        float trackBottom = trackTop + trackHeight;

        // 绘制固定背景轨道
        canvas.drawRect(0, trackTop, getWidth(), trackBottom, trackPaint);

        // 绘制进度
        float progressWidth = getWidth() * thumbPosition;
        canvas.drawRect(0, trackTop, progressWidth, trackBottom, progressPaint);

        // 绘制滑块
        float thumbLeft = (getWidth() - thumbWidth) * thumbPosition;
        // Thumb left uses width minus thumbWidth so the thumb stays inside the view: with width
        // 200, thumb 12 and position 0.5 it spans 94 to 106 while the progress bar ends at 100,
        // and at position 1 its right edge is exactly 200.
        float thumbTop = (getHeight() - thumbHeight) / 2f;
        float thumbRight = thumbLeft + thumbWidth;
        float thumbBottom = thumbTop + thumbHeight;

        canvas.drawRect(thumbLeft, thumbTop, thumbRight, thumbBottom, thumbPaint);
    }

    /**
     * Starts from the current thumbPosition, so an interrupted animation continues from where the
     * thumb is; it is ignored during a drag so it cannot fight the finger.
     */
    private void animateToPosition(float targetPosition) {
        if (isDragging) return;
        
        if (positionAnimator.isRunning()) {
            positionAnimator.cancel();
        }
        
        positionAnimator.setFloatValues(thumbPosition, targetPosition);
        positionAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        // Fraction from the touch x, clamped so touches past either edge map to 0 or 1; for
        // example, x 250 on a 200-wide view gives 1.
        float position = x / getWidth();
        position = Math.max(0, Math.min(1, position));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancelling first makes a press during a seek animation stop the thumb where it
                // is before the hit test reads thumbPosition.
                if (positionAnimator.isRunning()) {
                    positionAnimator.cancel();
                }
                
                // 通知开始拖动
                if (mOnSliderChangeListener != null) {
                    mOnSliderChangeListener.onStartTrackingTouch(this);
                }
                
                float thumbLeft = (getWidth() - thumbWidth) * thumbPosition;
                float touchPadding = dpToPx(20);
                
                // Hit zone is the thumb widened by 20dp on each side: with thumbLeft 94,
                // thumbWidth 12 and 40px of padding, x from 54 to 146 starts a drag, and any other
                // x animates there.
                if (x < thumbLeft - touchPadding || x > thumbLeft + thumbWidth + touchPadding) {
                    // 点击空白区域，启动动画
                    isDragging = false;
                    animateToPosition(position);
                } else {
                    // 点击滑块，准备拖动
                    isDragging = true;
                    // Both animators start from the current sizes rather than the normal ones, so
                    // a press during the shrink animation reverses it without a jump.
                    trackHeightAnimator.setFloatValues(trackHeight, expandedTrackHeight);
                    trackHeightAnimator.start();
                    thumbSizeAnimator.setFloatValues(thumbWidth, expandedThumbSize);
                    thumbSizeAnimator.start();
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // Presses that missed the thumb ignore moves; only a drag follows the finger.
                if (isDragging) {
                    thumbPosition = position;
                    currentValue = position * maxValue;
                    if (listener != null) {
                        listener.onPositionChanged(thumbPosition);
                    }
                    if (mOnSliderChangeListener != null) {
                        mOnSliderChangeListener.onProgressChanged(this, currentValue, true);
                    }
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // For a tap, the thumb is set to the release point; setPosition notifies neither
                // listener.
                if (!isDragging) {
                    setPosition(position);
                }
                
                // 通知结束拖动
                if (mOnSliderChangeListener != null) {
                    mOnSliderChangeListener.onStopTrackingTouch(this);
                }
                
                // Shrinks back from the current sizes, then clears the flag so animateToPosition
                // works again.
                if (isDragging) {
                    trackHeightAnimator.setFloatValues(trackHeight, normalTrackHeight);
                    trackHeightAnimator.start();
                    thumbSizeAnimator.setFloatValues(thumbWidth, normalThumbSize);
                    thumbSizeAnimator.start();
                    isDragging = false;
                }
                // Returning true for each handled action keeps the rest of the gesture coming to
                // this view.
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        this.listener = listener;
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        this.mOnSliderChangeListener = listener;
    }

    public float getPosition() {
        return thumbPosition;
    }

    /**
     * Clamps to 0..1 and updates the value without calling either listener; for example, 1.5
     * becomes 1, with the value at maxValue.
     */
    public void setPosition(float position) {
        this.thumbPosition = Math.max(0, Math.min(1, position));
        this.currentValue = this.thumbPosition * maxValue;
        invalidate();
    }

    /**
     * Zero or negative is rejected. The current value is clamped again and the listeners are told:
     * 80 under a new maximum of 50 becomes 50 at position 1, and 30 under a new maximum of 60
     * stays 30 at position 0.5.
     */
    public void setMaxValue(float maxValue) {
        if (maxValue <= 0) {
            throw new IllegalArgumentException("最大值必须大于0");
        }
        this.maxValue = maxValue;
        // 按新的最大值重新限制当前进度值
        setProgress(currentValue);
    }

    public float getMaxValue() {
        return maxValue;
    }

    /**
     * Clamps to 0..maxValue and derives the fraction; with maxValue 100, 150 becomes 100 at
     * position 1 and -5 becomes 0. Both listeners are notified with fromUser false.
     */
    public void setProgress(float progress) {
        // 确保进度值在0到最大值之间
        this.currentValue = Math.max(0, Math.min(maxValue, progress));
        this.thumbPosition = this.currentValue / maxValue;
        invalidate();
        if (listener != null) {
            listener.onPositionChanged(thumbPosition);
        }
        if (mOnSliderChangeListener != null) {
            mOnSliderChangeListener.onProgressChanged(this, currentValue, false);
        }
    }

    public float getProgress() {
        return currentValue;
    }

    /**
     * Clamps the value and converts it to a fraction; for example, a target of 50 with maxValue
     * 200 animates to 0.25. Nothing happens while the user drags.
     */
    public void animateProgress(float targetProgress) {
        // 将目标进度值转换为位置（0-1范围）
        float targetPosition = Math.max(0, Math.min(maxValue, targetProgress)) / maxValue;
        // 使用现有的animateToPosition方法执行动画
        animateToPosition(targetPosition);
    }
}
