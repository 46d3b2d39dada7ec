/*
 * Lays out a list of text chips left to right, wrapping to a new row when the next chip would pass
 * the right edge, and draws each one with an optional delete icon. With the built-in expand
 * control on, it also draws a full-width button that toggles between the first 20 chips and all of
 * them. The same row-wrapping arithmetic runs in onMeasure for the height, in onDraw for painting,
 * and in calculateTargetRects for the post-delete layout, so a change to one must be copied to the
 * others. onDraw records each visible chip's bounds in topicRects and the button's bounds in
 * expandCollapseButtonRect, and onTouchEvent hit-tests against those. A tap on a delete icon
 * shrinks that chip, then removes it and reports it to the listener.
 */
package com.seltanix.rongle.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import com.seltanix.rongle.R
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.Locale
import kotlin.math.min

/**
 * Custom view that owns the topic strings and all layout, drawing and touch state; it has no child
 * views.
 */
class FlowLayout : View {
    /**
     * Callback for chip taps: isDelete is false with the plain topic text for a tap on the chip
     * body, and true with a prefixed topic string after a delete animation ends.
     */
    interface OnTopicActionListener {
        fun onTopicAction(topic: String, isDelete: Boolean)
    }

    /**
     * Topic strings in display order; index 0 is drawn first, at the top-left.
     */
    private val topics: MutableList<String> = mutableListOf()
    /**
     * Bounds of each visible chip from the last onDraw, index-aligned with topics; touch handling
     * reads them, so they are only as fresh as the last draw.
     */
    private val topicRects: MutableList<RectF> = mutableListOf()
    /**
     * Layout computed after a deletion, index-aligned with topicRects while the move animation
     * runs.
     */
    private val targetRects: MutableList<RectF> = mutableListOf()
    private var chipPadding: Int = 20
    private var itemSpacing: Int = 20
    private var textSize: Int = 42
    private var cornerRadius: Float = 45f
    private var deletePadding: Int = 10
    private var deleteEnabled: Boolean = true
    /**
     * Index of the chip shrinking in the delete animation, or -1 when none is.
     */
    private var deleteIndex: Int = -1
    /**
     * Scale factor for the chip at deleteIndex: 1 is full size, and it falls to 0 as the delete
     * animation runs.
     */
    private var deleteProgress: Float = 1f
    private var outerPadding: Int = 0
    private var textLeftPadding: Int = 30
    private var backgroundColor: Int = 0
    private var textColor: Int = 0
    private var borderColor: Int = 0
    private var borderWidth: Float = 0f
    private lateinit var textPaint: Paint
    private lateinit var backgroundPaint: Paint
    private lateinit var borderPaint: Paint
    private lateinit var buttonPaint: Paint
    private lateinit var buttonTextPaint: Paint
    private lateinit var deleteIcon: Drawable
    /**
     * Set in onMeasure to the text line height, so it is 0 until the first measure pass; it sizes
     * both the icon and the delete hit area.
     */
    private var iconSize: Int = 0
    /**
     * Number of chips shown while collapsed; more topics than this also adds the expand/collapse
     * button row.
     */
    private val MAX_VISIBLE_TOPICS = 20
    private var isExpanded: Boolean = false
    /**
     * Filled in by onDraw and read by onTouchEvent, so it holds the button position from the last
     * frame.
     */
    private val expandCollapseButtonRect = RectF()
    private var topicActionListener: OnTopicActionListener? = null
    private lateinit var moveAnimator: ValueAnimator
    private lateinit var deleteAnimator: ValueAnimator
    /**
     * When false, every topic is shown and the button is neither drawn, measured nor hit-tested.
     */
    private var builtInExpandEnabled: Boolean = true
    /**
     * Gesture state set on ACTION_DOWN and read on ACTION_UP, so a tap acts only if the finger
     * goes down and up on the same target.
     */
    private var touchedTopicIndex: Int = -1
    private var isTouchingDeleteIcon: Boolean = false
    private var isTouchingExpandButton: Boolean = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    /**
     * Creates the paints, loads the delete icon, and builds two reusable animators. Both
     * constructors call this, so every field is set before any measure or draw.
     */
    private fun init(context: Context) {
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.setColor(Color.parseColor("#A4A4A4"))
        textPaint.setTextSize(textSize.toFloat())
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.setColor(Color.parseColor("#1C1C1C"))
        borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        borderPaint.setStyle(Paint.Style.STROKE)
        borderPaint.setStrokeWidth(borderWidth)
        borderPaint.setColor(borderColor)
        buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        buttonPaint.setColor(Color.parseColor("#1C1C1C"))
        buttonTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        buttonTextPaint.setColor(Color.parseColor("#A4A4A4"))
        buttonTextPaint.setTextSize(textSize.toFloat())
        // The non-null assertion throws if the drawable resource cannot be loaded.
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.close_24)!!
        // Runs from 1 to 0 over 300 ms; each frame writes deleteProgress and redraws, which
        // shrinks the chip at deleteIndex around its centre.
        deleteAnimator = ValueAnimator.ofFloat(1f, 0f)
        deleteAnimator.setDuration(300)
        deleteAnimator.setInterpolator(AccelerateDecelerateInterpolator())
        deleteAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator? ->
            deleteProgress = animation?.getAnimatedValue() as Float
            invalidate()
        })
        // Runs from 0 to 1 over 300 ms and passes the animated fraction to updateMoveAnimation on
        // every frame.
        moveAnimator = ValueAnimator.ofFloat(0f, 1f)
        moveAnimator.setDuration(300)
        moveAnimator.setInterpolator(AccelerateDecelerateInterpolator())
        moveAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator? ->
            updateMoveAnimation(animation?.getAnimatedFraction()!!)
            invalidate()
        })
    }

    fun setDeleteEnabled(enabled: Boolean) {
        this.deleteEnabled = enabled
        invalidate()
    }

    fun setBuiltInExpandEnabled(enabled: Boolean) {
        this.builtInExpandEnabled = enabled
        invalidate()
    }

    fun setBorderColor(color: Int) {
        this.borderColor = color
        this.borderPaint.setColor(color)
        invalidate()
    }

    fun setCardBackgroundColor(color: Int) {
        this.backgroundColor = color
        this.backgroundPaint.setColor(color)
        invalidate()
    }

    fun setTextColor(color: Int) {
        this.textColor = color
        this.textPaint.setColor(color)
        invalidate()
    }

    /**
     * Chip width and height both come from the text size, so this requests a new layout as well as
     * a redraw.
     */
    fun setTextSizePx(sizePx: Float) {
        this.textSize = sizePx.toInt()
        this.textPaint.setTextSize(sizePx)
        this.buttonTextPaint.setTextSize(sizePx)
        requestLayout()
        invalidate()
    }

    /**
     * Converts scaled pixels to pixels with the current display metrics, so the size follows the
     * user's font scale.
     */
    fun setTextSizeSp(sizeSp: Float) {
        val sizePx =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, getResources().displayMetrics)
        setTextSizePx(sizePx)
    }

    fun setTextSizeDp(sizeDp: Float) {
        val sizePx =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                sizeDp,
                getResources().displayMetrics
            )
        setTextSizePx(sizePx)
    }

    /**
     * Sets the inner chip padding, which appears on both sides and above and below the text; with
     * 20 px and a 50 px text line, a chip is 90 px tall.
     */
    fun setPaddingDp(paddingDp: Float) {
        this.chipPadding =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, getResources().displayMetrics)
                .toInt()
        requestLayout()
        invalidate()
    }

    fun setItemSpacingDp(spacingDp: Float) {
        this.itemSpacing =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, getResources().displayMetrics)
                .toInt()
        requestLayout()
        invalidate()
    }

    fun setOuterPaddingDp(paddingDp: Float) {
        this.outerPadding =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, getResources().displayMetrics)
                .toInt()
        requestLayout()
        invalidate()
    }

    fun setCornerRadiusDp(radiusDp: Float) {
        this.cornerRadius =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radiusDp,
                getResources().displayMetrics
            )
        requestLayout()
        invalidate()
    }

    /**
     * Tints the delete icon with a color string that Color.parseColor accepts. A string it cannot
     * parse throws IllegalArgumentException, which is caught, and the icon keeps its previous
     * tint.
     */
    fun setDeleteIconColor(color: String) {
        try {
            // mutate gives this drawable its own state, so the color filter does not reach other
            // drawables loaded from the same resource.
            deleteIcon.mutate()
            deleteIcon.setColorFilter(
                PorterDuffColorFilter(
                    Color.parseColor(color),
                    PorterDuff.Mode.SRC_IN
                )
            )
            invalidate()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Only changes drawing, because chip size ignores the border width; a width of 0 or less skips
     * the border stroke in onDraw.
     */
    fun setBorderWidth(width: Float) {
        this.borderWidth = width
        this.borderPaint.setStrokeWidth(width)
        invalidate()
    }

    /**
     * Only moves the text inside the chip and does not change chip width; onDraw uses it only when
     * delete is enabled.
     */
    fun setTextLeftPadding(padding: Int) {
        this.textLeftPadding = padding
        invalidate()
    }

    /**
     * Trims the input and inserts it at the front, so the newest topic shows first; blank input is
     * ignored and duplicates are kept.
     */
    fun addTopic(topic: String) {
        val t = topic.trim()
        if (t.isNotEmpty()) {
            topics.add(0, t)
            requestLayout()
            invalidate()
        }
    }

    /**
     * Appends a topic at the end, unless that would push past 10 distinct topics, and returns true
     * only when it refused to add. Any existing entry equal to the input, ignoring case and
     * whitespace, is removed first, so re-adding an existing topic moves it to the end. Example:
     * with "a" and "B" present, adding "b" removes "B", appends "b" and returns false. With 10
     * distinct topics, adding a new one changes nothing and returns true.
     */
    fun addTopic2(topic: String): Boolean {
        val trimmed = topic.trim()
        if (trimmed.isNotEmpty()) {
            // removeIf returns true when something was removed, which marks the input as already
            // present.
            val existsInList = topics.removeIf { t: String ->
                t.trim().equals(trimmed, ignoreCase = true)
            }
            // Counts distinct lowercase topics after the removal by splitting the bracketed,
            // comma-joined string; a topic containing a comma counts as several pieces.
            val arrayStrAfter = topicArrays
            val inner = arrayStrAfter.substring(1, arrayStrAfter.length - 1)
            val itemsAfter =
                if (inner.isEmpty()) arrayOf<String?>()
                else inner.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val uniqueTopics: MutableSet<String?> = mutableSetOf<String?>()
            for (s in itemsAfter) {
                val t = s?.trim()
                val normalized = t?.lowercase(Locale.getDefault())
                if (normalized?.isNotEmpty() == true) {
                    uniqueTopics.add(normalized)
                }
            }
            val currentUniqueCountAfter = uniqueTopics.size

            // The limit applies only to new topics; a topic that was already present is always put
            // back.
            if (!existsInList && currentUniqueCountAfter >= 10) {
                return true
            }
            topics.add(trimmed)
            requestLayout()
            invalidate()
        }
        return false
    }

    /**
     * Replaces all topics with the lines of a text file, keeping the file's order. Lines are
     * trimmed, and blank ones are skipped by addTopic.
     */
    fun loadTopicsFromFile(filePath: String) {
        var currentUniqueCount: MutableList<String?> = mutableListOf<String?>()
        topics.clear()
        topicRects.clear()
        targetRects.clear()
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(filePath))
            var line: String?
            while ((reader.readLine().also { line = it }) != null) {
                currentUniqueCount.add(line!!.trim())
            }
            // Walks the lines last to first because addTopic inserts at the front; lines a, b, c
            // are added as c, b, a and end up displayed as a, b, c.
            for (i in currentUniqueCount.indices.reversed()) {
                addTopic(currentUniqueCount[i]!!)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            requestLayout()
            invalidate()
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun getTopicsAsString(): String {
        return topics.joinToString(",")
    }

    /**
     * The topics joined with commas inside square brackets, for example "[a,b]", or "[]" when
     * there are none.
     */
    val topicArrays: String
        get() = "[" + topics.joinToString(",") + "]"

    /**
     * Counts the non-blank comma-separated pieces of the joined topics, so it returns 0 when the
     * list is empty.
     */
    fun countActivities(): Int {
        val result = getTopicsAsString()
        if (result.isEmpty()) {
            return 0
        }
        return result.split(",").count { it.trim().isNotEmpty() }
    }

    /**
     * Empties the list, drops any pending delete index, and leaves the view expanded, so later
     * additions all show until the user collapses the view.
     */
    fun clearTopics() {
        topics.clear()
        topicRects.clear()
        targetRects.clear()
        deleteIndex = -1
        isExpanded = true
        requestLayout()
        invalidate()
    }

    /**
     * Height is the bottom of the last chip row, plus one button row when collapsing applies, plus
     * outer padding; width is the given spec size. Example: text height 50, chipPadding 20 and
     * itemSpacing 20 give 90 px rows and 110 px per wrap. Two rows with no outer padding give 110
     * + 90 = 200, or 310 with more than 20 topics.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var currentX = outerPadding.toFloat()
        var currentY = outerPadding.toFloat()
        val fa: Paint.FontMetrics = textPaint.getFontMetrics()
        val textHeight = fa.bottom - fa.top
        // Also sets the icon size used by onDraw and touch handling, so a measure pass must run
        // before those.
        iconSize = textHeight.toInt()
        val totalHeight = textHeight + 2 * chipPadding
        // With no topics the view takes zero height, and onDraw draws nothing.
        if (topics.isEmpty()) {
            setMeasuredDimension(width, 0)
            return
        }
        // Collapsed means only the first MAX_VISIBLE_TOPICS chips take part in layout.
        val topicsToShow = if ((builtInExpandEnabled && !isExpanded)) min(topics.size.toDouble(), MAX_VISIBLE_TOPICS.toDouble())
            .toInt() else topics.size
        val deletePixelWith = if (deleteEnabled) (iconSize + deletePadding).toFloat() else 0f
        for (i in 0..<topicsToShow) {
            val topicText = topics.get(i)
            val chipWidth = textPaint.measureText(topicText) + deletePixelWith + 2 * chipPadding
            // A chip that does not fit in what is left of the row starts a new row; a chip wider
            // than the whole row still sits alone on its own row.
            if (currentX + chipWidth > width - outerPadding) {
                currentX = outerPadding.toFloat()
                currentY += itemSpacing + totalHeight
            }
            currentX += chipWidth + itemSpacing
        }
        currentY += totalHeight
        // The button row is reserved whenever there are more topics than the limit, both expanded
        // and collapsed.
        if ((builtInExpandEnabled && topics.size > MAX_VISIBLE_TOPICS)) {
            currentY += totalHeight + itemSpacing
        }
        currentY += outerPadding
        setMeasuredDimension(width, kotlin.math.ceil(currentY.toDouble()).toInt())
    }

    /**
     * Repeats the onMeasure layout using the actual view width, paints each chip, and stores its
     * bounds for hit testing; the button goes one row below the last chip row.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (topics.isEmpty()) return

        var currentX = outerPadding.toFloat()
        var currentY = outerPadding.toFloat()
        val fa: Paint.FontMetrics = textPaint.getFontMetrics()
        val textHeight = fa.bottom - fa.top
        val totalHeight = textHeight + 2 * chipPadding
        // Rebuilt from scratch each frame, so it matches the chips as they are drawn now.
        topicRects.clear()

        val topicsToShow = if ((builtInExpandEnabled && !isExpanded)) min(topics.size.toDouble(), MAX_VISIBLE_TOPICS.toDouble())
            .toInt() else topics.size
        val deletePixelWidth = if (deleteEnabled) (iconSize + deletePadding).toFloat() else 0f

        for (i in 0..<topicsToShow) {
            val topicText = topics.get(i)
            val textWidth = textPaint.measureText(topicText)
            val chipWidth = textWidth + deletePixelWidth + 2 * chipPadding

            if (currentX + chipWidth > getWidth() - outerPadding) {
                currentX = outerPadding.toFloat()
                currentY += itemSpacing + totalHeight
            }

            val rect = RectF(
                currentX,
                currentY,
                currentX + chipWidth,
                currentY + totalHeight
            )
            topicRects.add(rect)

            // Only the chip being deleted is scaled, between save and restore, so the rest of the
            // canvas is not affected.
            if (i == deleteIndex) {
                canvas.save()
                canvas.scale(deleteProgress, deleteProgress, rect.centerX(), rect.centerY())
            }

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint)

            if (borderWidth > 0) {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint)
            }

            // The text baseline works out to the chip top plus chipPadding minus fa.top; fa.top is
            // negative, so the whole line fits inside the chip.
            val textX = currentX + (if (deleteEnabled) textLeftPadding else chipPadding)
            canvas.drawText(
                topicText,
                textX,
                currentY + (totalHeight - textHeight) / 2 - fa.top,
                textPaint
            )

            // The icon sits deletePadding after the text. Its right edge is currentX + chipPadding
            // + textWidth + deletePadding + iconSize, which equals the chip's right edge minus
            // chipPadding, the same range onTouchEvent tests.
            if (deleteEnabled) {
                // -- 绘制删除图标 --
                val left = (currentX + chipPadding + textWidth + deletePadding).toInt()
                val top = (currentY + (totalHeight - iconSize) / 2).toInt()
                deleteIcon.setBounds(left, top, left + iconSize, top + iconSize)
                deleteIcon.draw(canvas)
            }

            if (i == deleteIndex) {
                canvas.restore()
            }

            currentX += chipWidth + itemSpacing
        }

        // The button spans the width inside the outer padding and sits one spacing below the last
        // chip row, matching the extra row in onMeasure.
        if ((builtInExpandEnabled && topics.size > MAX_VISIBLE_TOPICS)) {
            val buttonY = currentY + totalHeight + itemSpacing
            val buttonHeight = totalHeight
            val buttonWidth = (getWidth() - 2 * outerPadding).toFloat()
            expandCollapseButtonRect.set(
                outerPadding.toFloat(),
                buttonY,
                (outerPadding + buttonWidth),
                (buttonY + buttonHeight)
            )
            // -- 绘制可展开icon --
            canvas.drawRoundRect(
                expandCollapseButtonRect,
                cornerRadius,
                cornerRadius,
                buttonPaint
            )
            // The label depends on isExpanded and is centered both ways inside the button.
            val buttonText = if (isExpanded) "收起" else "展开"
            val buttonTextWidth = buttonTextPaint.measureText(buttonText)
            val buttonTextX = (expandCollapseButtonRect.left + (buttonWidth - buttonTextWidth) / 2)
            val buttonTextY = (buttonY + (buttonHeight - textHeight) / 2 - fa.top)
            canvas.drawText(buttonText, buttonTextX, buttonTextY, buttonTextPaint)
        }
    }

    /**
     * Runs a tap as DOWN, MOVE and UP against the bounds stored by the last onDraw. A tap acts on
     * UP only if the finger is still inside the target it went down on. A DOWN that hits nothing
     * falls through to the superclass, and a view that does not consume DOWN gets no more events
     * from that gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.getX()
        val y = event.getY()

        when (event.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                // 重置所有触摸状态
                touchedTopicIndex = -1
                isTouchingDeleteIcon = false
                isTouchingExpandButton = false

                // 检查是否点击了展开/收起按钮
                if (builtInExpandEnabled && topics.size > MAX_VISIBLE_TOPICS && expandCollapseButtonRect.contains(
                        x,
                        y
                    )
                ) {
                    // The button is tested before the chips, so it wins if the two ever overlap.
                    isTouchingExpandButton = true
                    return true
                }

                // 计算可见主题数量
                val topicsToShow = if ((builtInExpandEnabled && !isExpanded)) min(
                    topics.size.toDouble(),
                    MAX_VISIBLE_TOPICS.toDouble()
                ).toInt() else topics.size
                // Bounded by both counts, so a stale or short topicRects cannot be read past its
                // end.
                val maxIndex = min(topicRects.size.toDouble(), topicsToShow.toDouble()).toInt()

                // 检查触摸点
                for (i in 0..<maxIndex) {
                    val rect: RectF = topicRects.get(i)
                    if (rect.contains(x, y)) {
                        touchedTopicIndex = i

                        // 检查是否点到删除区域
                        val deleteIconLeft = rect.right - chipPadding - iconSize
                        // The delete hit range is the icon's horizontal span only; vertically the
                        // whole chip height counts.
                        val deleteIconRight = rect.right - chipPadding

                        if (deleteEnabled && x >= deleteIconLeft && x <= deleteIconRight) {
                            isTouchingDeleteIcon = true
                        }
                        return true
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // 如果在移动时离开了触摸区域，重置状态
                if (isTouchingExpandButton) {
                    // Leaving the button cancels it for this gesture; moving back in does not
                    // restore it.
                    if (!expandCollapseButtonRect.contains(x, y)) {
                        isTouchingExpandButton = false
                    }
                    return true
                }

                // Leaving the touched chip clears the selection, so a later UP does nothing.
                if (touchedTopicIndex >= 0 && touchedTopicIndex < topicRects.size) {
                    val rect: RectF = topicRects.get(touchedTopicIndex)
                    if (!rect.contains(x, y)) {
                        touchedTopicIndex = -1
                        isTouchingDeleteIcon = false
                    }
                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                // 处理展开按钮点击
                if (builtInExpandEnabled && isTouchingExpandButton && expandCollapseButtonRect.contains(x, y)) {
                    // Toggling changes which chips are laid out and the view height, so this
                    // requests layout as well as a redraw.
                    isExpanded = !isExpanded
                    requestLayout()
                    invalidate()
                    isTouchingExpandButton = false
                    return true
                }

                // 处理主题点击或删除
                if (touchedTopicIndex >= 0 && touchedTopicIndex < topicRects.size) {
                    // The index is checked against topicRects, which the last draw rebuilt.
                    val rect: RectF = topicRects.get(touchedTopicIndex)
                    if (rect.contains(x, y)) {
                        // A tap on the icon starts the delete animation and tells the listener
                        // only when it finishes; a tap elsewhere on the chip tells the listener at
                        // once.
                        if (deleteEnabled && isTouchingDeleteIcon) {
                            // 点击删除图标 - 启动删除动画
                            startDeleteAnimation(touchedTopicIndex)
                        } else {
                            // 点击主题文本 - 通知listener
                            if (topicActionListener != null) {
                                topicActionListener!!.onTopicAction(
                                    topics.get(touchedTopicIndex),
                                    false
                                )
                            }
                        }

                        // 重置状态并返回
                        touchedTopicIndex = -1
                        isTouchingDeleteIcon = false
                        return true
                    }
                }
                // An UP that hit no target clears all gesture state and falls through to the
                // superclass.
                touchedTopicIndex = -1
                isTouchingDeleteIcon = false
                isTouchingExpandButton = false
            }

            // A cancelled gesture never acts and only clears the state.
            MotionEvent.ACTION_CANCEL -> {
                touchedTopicIndex = -1
                isTouchingDeleteIcon = false
                isTouchingExpandButton = false
            }
        }

        // Reached for any event not handled above.
        return super.onTouchEvent(event)
    }

    /**
     * Removal happens in the end callback, not here, so the list keeps the topic while the chip
     * shrinks.
     */
    private fun startDeleteAnimation(index: Int) {
        if (index < 0 || index >= topics.size) {
            return
        }

        // deleteIndex must be set before start, because the update listener redraws with
        // deleteProgress applied to this index.
        deleteIndex = index
        deleteAnimator.start()

        // The listener is attached per call and removes itself on end, so each delete runs its
        // removal once.
        deleteAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // Re-checks the index, since topics may have changed during the 300 ms, then removes
            // the topic and its rect at the same index to keep the two lists aligned.
            override fun onAnimationEnd(animation: Animator) {
                animation.removeListener(this)
                if (deleteIndex >= 0 && deleteIndex < topics.size) {
                    // 删除主题
                    val deletedTopic = topics.removeAt(deleteIndex)
                    topicRects.removeAt(deleteIndex)

                    // 通知listener主题已删除
                    if (topicActionListener != null) {
                        topicActionListener!!.onTopicAction("删除:" + deletedTopic, true)
                    }
                    // Computes the layout of the remaining chips, then animates toward it.
                    calculateTargetRects()
                    moveAnimator.start()
                }
                deleteIndex = -1
                deleteProgress = 1f
                // The list is shorter now, so the height may change; the reset deleteProgress ends
                // the scaling.
                requestLayout()
                invalidate()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * Repeats the onDraw layout for the current topics without drawing, so the move animation has
     * a target rectangle for each visible chip.
     */
    private fun calculateTargetRects() {
        targetRects.clear()
        var currentX = outerPadding.toFloat()
        var currentY = outerPadding.toFloat()
        val fa: Paint.FontMetrics = textPaint.getFontMetrics()
        val textHeight = fa.bottom - fa.top
        val totalHeight = textHeight + 2 * chipPadding
        val topicsToShow = if ((builtInExpandEnabled && !isExpanded)) min(topics.size.toDouble(), MAX_VISIBLE_TOPICS.toDouble())
            .toInt() else topics.size
        val deletePixelWidth = if (deleteEnabled) (iconSize + deletePadding).toFloat() else 0f

        for (i in 0..<topicsToShow) {
            val topicText = topics.get(i)
            val textWidth = textPaint.measureText(topicText)
            val chipWidth = textWidth + deletePixelWidth + 2 * chipPadding

            if (currentX + chipWidth > getWidth() - outerPadding) {
                currentX = outerPadding.toFloat()
                currentY += itemSpacing + totalHeight
            }

            val targetRect = RectF(
                currentX,
                currentY,
                currentX + chipWidth,
                currentY + totalHeight
            )
            targetRects.add(targetRect)

            currentX += chipWidth + itemSpacing
        }
    }

    /**
     * Moves each stored chip rect toward its target by the given fraction of the remaining
     * distance; it needs a target at every index in topicRects.
     */
    private fun updateMoveAnimation(progress: Float) {
        for (i in topicRects.indices) {
            val currentRect: RectF = topicRects.get(i)
            val targetRect: RectF = targetRects.get(i)

            currentRect.left += (targetRect.left - currentRect.left) * progress
            currentRect.top += (targetRect.top - currentRect.top) * progress
            currentRect.right += (targetRect.right - currentRect.right) * progress
            currentRect.bottom += (targetRect.bottom - currentRect.bottom) * progress
        }
    }

    /**
     * Returns the topic at the index, or null when the index is out of range.
     */
    fun getClickedTopic(index: Int): String? {
        if (index >= 0 && index < topics.size) {
            return topics.get(index)
        }
        return null
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    fun setOnTopicActionListener(listener: OnTopicActionListener) {
        this.topicActionListener = listener
    }
}
