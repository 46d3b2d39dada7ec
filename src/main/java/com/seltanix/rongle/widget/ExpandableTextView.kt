/*
 * A TextView that keeps the full text and shows it either cut to two lines ending in a " 展开"
 * suffix, or whole with a " 收起" suffix. Every external setText stores the text as originalText,
 * resets to collapsed and posts updateTextForState. That method measures with StaticLayout at the
 * content width and writes the display string through super.setText. Clicks flip the state only
 * when the last measurement found more than two lines.
 */
package com.seltanix.rongle.widget

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnNextLayout
import com.seltanix.rongle.R

class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var originalText: CharSequence = ""
    private var isExpanded = false
    private var canExpand = false
    /**
     * True only while the view writes its own display string; the setText override then passes the
     * text straight through instead of storing the suffixed text as originalText and posting
     * another update.
     */
    private var internalChange = false

    private val collapsedMaxLines = 2
    private val suffixExpand = " 展开"
    private val suffixCollapse = " 收起"

    init {
        // Takes text from XML android:text; a non-empty etv_text attribute replaces it below.
        originalText = text ?: ""
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.ExpandableTextView, defStyleAttr, 0)
            val custom = ta.getString(R.styleable.ExpandableTextView_etv_text)
            ta.recycle()
            if (!custom.isNullOrEmpty()) setExpandableText(custom)
        }

        setOnClickListener {
            // canExpand is set only by updateTextForState, so clicks do nothing until the text has
            // been measured.
            if (originalText.isNotEmpty() && canExpand) toggle()
        }
    }

    /**
     * 对外暴露：设置完整文字，组件内部管理展开/收起
     */
    fun setExpandableText(text: CharSequence?) {
        originalText = text ?: ""
        isExpanded = false
        internalChange = true
        super.setText(originalText, BufferType.NORMAL)
        internalChange = false
        // Measuring is deferred to a posted call; if width is still 0 then, it waits further for
        // the next layout.
        post { updateTextForState() }
    }

    /** 拦截外部 setText，将其作为完整文字处理 */
    override fun setText(text: CharSequence?, type: BufferType?) {
        // Display strings written by this view itself skip the reset of state.
        if (internalChange) {
            super.setText(text, type)
            return
        }
        originalText = text ?: ""
        isExpanded = false
        internalChange = true
        super.setText(originalText, type ?: BufferType.NORMAL)
        internalChange = false
        post { updateTextForState() }
    }

    /** 获取完整原始文字（不含展开/收起后缀） */
    fun getExpandableText(): CharSequence = originalText

    /** 切换展开/收起 */
    private fun toggle() {
        isExpanded = !isExpanded
        updateTextForState()
    }

    private fun updateTextForState() {
        // Before the first layout the width is 0, so the update waits for the view's next layout
        // (a hidden view is not laid out until it shows).
        if (width <= 0) {
            doOnNextLayout { updateTextForState() }
            return
        }
        if (originalText.isEmpty()) {
            internalChange = true
            super.setText("", BufferType.NORMAL)
            internalChange = false
            return
        }

        // Padding is subtracted so line breaks match what the view actually draws.
        val availableWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        if (availableWidth <= 0) {
            canExpand = false
            internalChange = true
            super.setText(originalText, BufferType.NORMAL)
            internalChange = false
            return
        }

        val textPaint: TextPaint = paint
        val layout = StaticLayout.Builder
            .obtain(originalText.toString(), 0, originalText.length, textPaint, availableWidth)
            .build()

        // Text that fits in two lines is shown plain, with no suffix, and clicking does nothing.
        if (layout.lineCount <= collapsedMaxLines) {
            canExpand = false
            internalChange = true
            super.setText(originalText, BufferType.NORMAL)
            internalChange = false
            return
        }

        canExpand = true
        val displayString = if (isExpanded) {
            originalText.toString() + suffixCollapse
        } else {
            buildCollapsedText(originalText.toString(), textPaint, availableWidth)
        }

        val spannable = SpannableString(displayString)
        val suffix = if (isExpanded) suffixCollapse else suffixExpand
        // 把展开/收起后缀单独着色，视觉上区分；上色范围为 " 展开" 或 " 收起"
        if (displayString.endsWith(suffix)) {
            val start = displayString.length - suffix.length
            val end = displayString.length
            val accent = ContextCompat.getColor(context, R.color.translucent_0)
            spannable.setSpan(ForegroundColorSpan(accent), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        internalChange = true
        super.setText(spannable, BufferType.SPANNABLE)
        internalChange = false
    }

    /**
     * 构造收起态文本：截取到第 collapsedMaxLines 行，末行回退到能容下 " 展开" 为止，去掉末尾空白后追加 "展开"
     * 若无法定位行末，则原样返回完整文字
     */
    private fun buildCollapsedText(source: String, textPaint: TextPaint, availableWidth: Int): String {
        val layout = StaticLayout.Builder
            .obtain(source, 0, source.length, textPaint, availableWidth)
            .build()

        if (layout.lineCount > collapsedMaxLines) {
            // Index 1, the second line, is the last line kept in collapsed mode.
            val lastLine = collapsedMaxLines - 1
            val lineEnd = layout.getLineEnd(lastLine)
            if (lineEnd > 0) {
                val lineStart = layout.getLineStart(lastLine)
                var cut = source.substring(0, lineEnd).trimEnd()
                val suffixWidth = textPaint.measureText(suffixExpand)
                // Drops one character at a time until the kept part of the second line plus the
                // suffix fits. For example, with a 320px width, a 40px suffix and a 300px line,
                // characters are removed until the line measures at most 280px. The loop never
                // cuts into the first line.
                while (cut.length > lineStart &&
                    textPaint.measureText(cut, lineStart, cut.length) + suffixWidth > availableWidth
                ) {
                    cut = cut.substring(0, cut.length - 1)
                }
                return cut.trimEnd() + suffixExpand
            }
        }
        // Fallback: the full text, without a suffix, is returned when no line end can be found.
        return source
    }
}
