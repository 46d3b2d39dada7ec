/*
 * Shows timed LRC lyrics as a vertical list that highlights the line for a playback position and
 * scrolls that line to the top padding. loadLyric parses text into a time-sorted list of LyricLine
 * entries. updateProgress picks the current index and animates scrollY to it; it is called by the
 * caller, or by a 100 ms poll that bindToPlayer starts. Each line's height is measured with
 * StaticLayout once per text width and cached. That cache gives the scroll targets, the drag
 * limit, tap hit-testing and the skipping of off-screen lines in onDraw. Touch can drag, fling or
 * tap a line, and a tap passes that line's timestamp to the click listener.
 */
package com.seltanix.rongle.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.media3.common.Player
import com.seltanix.rongle.R
import com.seltanix.rongle.util.EdgeFadeMask
import java.io.BufferedReader
import java.io.InputStreamReader

class LyricView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** 对齐方式 */
    enum class Alignment {
        LEFT, CENTER, RIGHT
    }

    /** 对齐方式 */
    var alignment: Alignment = Alignment.LEFT
        set(value) {
            // A redraw is enough here: layouts are rebuilt with the new alignment on each draw,
            // and the height cache stays because wrapping depends on width, not alignment.
            field = value
            invalidate()
        }

    // 水平内边距（左右边距）
    private var horizontalPadding = 40f

    /** 歌词行数据类（单语或双语） */
    data class LyricLine(
        val time: Long,
        val text: String,
        val translation: String? = null
    )

    /**
     * Sorted by time after loadLyric; each entry pairs one timestamp with its text and at most one
     * translation.
     */
    private val lyricLines = mutableListOf<LyricLine>()
    /**
     * Index of the highlighted line; it is 0 even when the list is empty.
     */
    var currentLineIndex = 0
        private set

    // 音频播放器（用于歌词进度控制）
    private var mediaPlayer: Player? = null
    /**
     * Kept so bindToPlayer can remove it from the previous player before attaching a new one.
     */
    private var mediaPlayerListener: Player.Listener? = null

    // 点击事件监听器
    private var lineClickListener: OnLineClickListener? = null

    /**
     * Receives the start time in milliseconds of a tapped line; the view itself never seeks.
     */
    interface OnLineClickListener {
        fun onLineClick(timeMs: Long)
    }

    fun setOnLineClickListener(lineClickListener: OnLineClickListener?) {
        this.lineClickListener = lineClickListener
    }

    // 当前歌词原始内容（用于重新加载）
    private var lastRawLyric: String? = null


    // 画笔配置
    private val normalPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // normalPaint draws only the empty-state text; its textSize is also the stored size for
        // other lines that getNextLineTextSize returns.
        color = Color.WHITE
        textSize = 56f
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    private val currentPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 56f
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        // Fake bold sets the current line apart even when both sizes are equal;
        // calculateLineHeight measures with this paint.
        isFakeBoldText = true
    }
    private val translationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 44f
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    private val currentTranslationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 44f
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }

    // 用于非当前行的单独画笔（支持自定义颜色和透明度）
    private val dimPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 56f
        // Gives alpha 127 of 255; setDimAlpha and setNextLineColor overwrite it.
        alpha = (0.5f * 255).toInt()
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    private val dimTranslationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 44f
        // Translations of other lines stay more opaque (204) than their main text.
        alpha = (0.8f * 255).toInt()
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }

    /**
     * Gap in pixels between a line and its translation. Both calculateLineHeight and drawLyricLine
     * count it, so measured and drawn positions agree.
     */
    private val translationSpacing = 8f
    /**
     * Not a fixed row height: 30% of it is added below each measured line as a gap, and it is the
     * whole height when the text width is not positive.
     */
    private var lineHeight = 120f

    // 边缘渐变遮罩
    private val topFadeHeight = 100f * resources.displayMetrics.density
    /**
     * Fade bands are 100 dp converted to pixels, e.g. 300 px at density 3.
     */
    private val bottomFadeHeight = 100f * resources.displayMetrics.density
    private val topFadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomFadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Applied in onDraw inside the saved layer and given the view size in onSizeChanged.
     */
    private val edgeFadeMask = EdgeFadeMask(Color.BLACK, topFadeHeight, bottomFadeHeight)

    // 上下留白
    private val topPadding = 100f * resources.displayMetrics.density
    /**
     * topPadding is where the current line's top lands once scrolled to; both paddings also widen
     * the scroll range in getMaxScrollY.
     */
    private val bottomPadding = 80f * resources.displayMetrics.density

    // 滚动系统
    private var scrollY = 0f
    /**
     * The scroller runs only flings and is read back in computeScroll, while scrollAnimator
     * handles returns to the current line. scrollY is this view's own pixel offset, subtracted in
     * onDraw, and not View scrolling.
     */
    private val scroller = Scroller(context, DecelerateInterpolator())
    private var scrollAnimator: ValueAnimator? = null
    private var velocityTracker: VelocityTracker? = null
    /**
     * Updated only once a move passes the 10 px threshold, so small moves add up against the down
     * position until dragging starts.
     */
    private var lastTouchY = 0f
    private var isDragging = false
    // 手指是否触碰中（用于歌词切换时避免自动滚动）
    private var isTouching = false

    // 行高缓存（避免重复计算，每次计算需要StaticLayout且很耗时）
    private var cachedLineHeights = listOf<Float>()

    /**
     * Reposts itself every 100 ms only while the player reports playing, so the loop ends on its
     * own at pause; onIsPlayingChanged restarts it.
     */
    private val playerUpdateRunnable = object : Runnable {
        override fun run() {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    updateProgress(it.currentPosition)
                    postDelayed(this, 100)
                }
            }
        }
    }

    /**
     * XML sizes go through setTextSize and setLineHeight, so the derived translation size and
     * cache resets apply to them too.
     */
    init {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.LyricView)
            try {
                val normalTextSize = typedArray.getDimension(R.styleable.LyricView_normalTextSize, normalPaint.textSize)
                val currentTextSize = typedArray.getDimension(R.styleable.LyricView_currentTextSize, currentPaint.textSize)
                setTextSize(normalTextSize, currentTextSize)

                setLineHeight(typedArray.getDimension(R.styleable.LyricView_lineHeight, lineHeight))

                // Attribute values 1 and 2 give CENTER and RIGHT; any other value, including an
                // absent one, gives LEFT.
                alignment = when (typedArray.getInt(R.styleable.LyricView_alignment, 0)) {
                    1 -> Alignment.CENTER
                    2 -> Alignment.RIGHT
                    else -> Alignment.LEFT
                }

                // 加载默认歌词文件
                typedArray.getString(R.styleable.LyricView_lrcFile)?.let { fileName ->
                    if (fileName.isNotBlank()) {
                        // Runs during construction, before the view has a size; heights are
                        // measured later, on the first draw.
                        loadLyricFromAssets(fileName)
                    }
                }
            } finally {
                // Recycled in finally so the TypedArray is returned even if a call above throws.
                typedArray.recycle()
            }
        }
        
        cachedLineHeights = emptyList()
    }

    /**
     * 从 LRC 格式字符串加载歌词
     */
    fun loadLyric(lrcContent: String) {
        // The raw text is stored before parsing, so reloadLyric and getRawLyric have it even when
        // no line parses.
        lastRawLyric = lrcContent
        lyricLines.clear()
        val lines = lrcContent.split("\n")

        // 使用 MutableMap 来存储相同时间戳的歌词（支持双语）
        // MutableMap preserves insertion order, so we can iterate in order of appearance
        val timeEntries = mutableMapOf<Long, MutableList<String>>()

        // find matches anywhere in a line and takes only its first timestamp; everything after
        // that bracket becomes the text. Two fraction digits are hundredths and three are
        // milliseconds.
        val pattern = Regex("""\[(\d{2}):(\d{2})\.(\d{2,3})](.*)""")
        for (line in lines) {
            val matchResult = pattern.find(line)
            if (matchResult != null) {
                val (minutes, seconds, millis, text) = matchResult.destructured
                // [01:23.45] gives 60000 + 23000 + 450 = 83450 ms, the same as [01:23.450].
                val timeMs = (minutes.toLong() * 60 * 1000) +
                        (seconds.toLong() * 1000) +
                        (if (millis.length == 2) millis.toLong() * 10 else millis.toLong())

                // Timestamps followed only by whitespace are dropped, so they never produce an
                // empty line.
                if (text.isNotBlank()) {
                    // Texts sharing a timestamp gather under one key in document order.
                    timeEntries.getOrPut(timeMs) { mutableListOf() }.add(text.trim())
                }
            }
        }

        // Convert to LyricLines - first occurrence is original, second is translation
        // MutableMap preserves insertion order (they appear in document order)
        for ((timeMs, texts) in timeEntries) {
            // The first text becomes the line and the second its translation; a third or later
            // text at the same time is discarded.
            lyricLines.add(
                LyricLine(
                    time = timeMs,
                    text = texts.getOrElse(0) { "" },
                    translation = texts.getOrNull(1)
                )
            )
        }

        // 按时间排序（仅当有多行时）
        if (lyricLines.size > 1) {
            // Sorting handles files whose timestamps are out of order; keys are unique after
            // grouping, so there are no ties.
            lyricLines.sortBy { it.time }
        }
        // Scroll state is reset. Setting cachedTextWidth to 0 forces a cache rebuild even if the
        // new list has as many lines as the old one.
        currentLineIndex = 0
        scrollY = 0f
        cachedLineHeights = emptyList()
        cachedTextWidth = 0
        invalidate()
    }

    /**
     * 从assets加载歌词文件
     */
    private fun loadLyricFromAssets(fileName: String) {
        try {
            // Read as UTF-8. Any failure, such as a missing asset, is printed before loadLyric
            // runs and leaves the current lyrics unchanged.
            val inputStream = context.assets.open(fileName)
            val reader = InputStreamReader(inputStream, Charsets.UTF_8)
            val bufferedReader = BufferedReader(reader)
            val content = bufferedReader.use { it.readText() }
            loadLyric(content)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 更新当前播放进度
     */
    fun updateProgress(timeMs: Long) {
        if (lyricLines.isEmpty()) return

        // Takes the last line that has already started; before the first timestamp indexOfLast
        // gives -1, which coerceIn turns into 0. With times 0, 5000 and 9000, 6000 ms selects
        // index 1.
        val newIndex = lyricLines.indexOfLast { it.time <= timeMs }.coerceIn(0, lyricLines.size - 1)
        if (newIndex != currentLineIndex) {
            currentLineIndex = newIndex
            // While a finger is down, the new highlight is drawn but the list does not move, so a
            // drag is not interrupted.
            if (!isTouching) {
                smoothScrollToCurrentLine()
            }
            invalidate()
        }
    }

    /**
     * 立即滚动到当前歌词（无动画）
     */
    fun scrollToCurrentLineImmediate() {
        if (lyricLines.isEmpty()) return
        // With no size, heights cannot be measured, so the call retries through post until the
        // view has one.
        if (width == 0 || height == 0) {
            post { scrollToCurrentLineImmediate() }
            return
        }

        // The cache must be current first, because calculateScrollYForLine returns 0 for an empty
        // cache.
        val textWidth = (width - horizontalPadding * 2).toInt()
        if (textWidth > 0) {
            updateLineHeightsCache(textWidth)
        }

        // Both the animator and the fling are stopped, so neither overwrites the jump on its next
        // frame.
        scrollAnimator?.cancel()
        scroller.forceFinished(true)
        scrollY = calculateScrollYForLine(currentLineIndex)
        invalidate()
    }

    /**
     * 重新加载歌词
     */
    fun reloadLyric() {
        lastRawLyric?.let { loadLyric(it) }
    }

    /**
     * 获取当前歌词原始内容
     */
    fun getRawLyric(): String? = lastRawLyric

    /**
     * 检测歌词是否为双语歌词（中+英）
     * 只有两种语言不同的歌词才视为双语
     */
    fun hasBilingualTranslation(): Boolean {
        if (lyricLines.isEmpty()) return false

        var matchCount = 0
        var translationCount = 0

        fun detectLangType(input: String): Int {
            // Counts CJK Unified Ideographs (U+4E00–U+9FFF) against ASCII letters; one count must
            // exceed twice the other to decide. "你好 hi" is 2 against 2, so it gives 0.
            val chChars = input.count { it.code in 0x4E00..0x9FFF }
            val enChars = input.count { it.code in 65..90 || it.code in 97..122 }

            return when {
                chChars == 0 && enChars == 0 -> 0 // 无法判断
                chChars > enChars * 2 -> 1 // 中文为主
                enChars > chChars * 2 -> 2 // 英文为主
                else -> 0 // 混合或无法判断
            }
        }

        for (line in lyricLines) {
            line.translation?.let { trans ->
                translationCount++
                val origType = detectLangType(line.text)
                val transType = detectLangType(trans)

                // 原文和翻译的语言不同（中+英）时视为双语
                when {
                    origType == 1 && transType == 2 -> matchCount++ // 中+英
                    origType == 2 && transType == 1 -> matchCount++ // 英+中
                    else -> {
                        // 其他情况不计入匹配
                    }
                }
            }
        }

        // Uses integer division: with 5 translated lines at least 2 must pair Chinese with
        // English, and with 1 that one must.
        return translationCount > 0 && matchCount > 0 && matchCount >= translationCount / 2
    }

    /**
     * 平滑滚动到当前歌词
     */
    private fun smoothScrollToCurrentLine() {
        // With an empty cache the target is 0, the top of the list.
        val targetY = calculateScrollYForLine(currentLineIndex)
        
        scrollAnimator?.cancel()
        // Starts from the present offset, so it carries on from an interrupted drag or an earlier
        // animation; it lasts 300 ms and decelerates.
        scrollAnimator = ValueAnimator.ofFloat(scrollY, targetY).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                scrollY = animation.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * 计算指定行的滚动Y坐标（基于行高缓存）
     */
    private fun calculateScrollYForLine(lineIndex: Int): Float {
        // The target is the sum of heights before the line, which puts its top at topPadding in
        // onDraw. Heights 150, 164 and 150 give 314 for index 2.
        if (cachedLineHeights.isEmpty()) return 0f
        
        // 使用缓存的行高快速求和
        return cachedLineHeights.take(lineIndex).sum()
    }

    /**
     * 获取最大可滚动距离
     */
    private fun getMaxScrollY(): Float {
        if (cachedLineHeights.isEmpty()) return 0f
        val totalHeight = cachedLineHeights.sum()
        // Lets the list scroll until its bottom sits bottomPadding above the view's bottom. A
        // total of 2000, height 1000 and paddings 300 and 240 give 1540.
        return (totalHeight - height + topPadding + bottomPadding).coerceAtLeast(0f)
    }

    private var cachedTextWidth = 0

    /**
     * 更新行高缓存（宽度或行数变化时重新计算所有行）
     */
    private fun updateLineHeightsCache(textWidth: Int) {
        // Rebuilds only when the width or the line count changed; size setters reset
        // cachedTextWidth to 0 so that this check fails.
        if (textWidth == cachedTextWidth && cachedLineHeights.size == lyricLines.size) {
            return
        }
        
        cachedTextWidth = textWidth
        // Measures every line with StaticLayout, the costly step the cache keeps out of each
        // frame.
        cachedLineHeights = lyricLines.map { calculateLineHeight(it, textWidth) }
    }

    /**
     * 根据触摸位置获取对应的歌词行索引
     * @param touchY 触摸点Y坐标（相对于View）
     * @return 歌词行索引，如果未找到则返回-1
     */
    private fun getLineIndexByY(touchY: Float): Int {
        if (lyricLines.isEmpty()) return -1

        val textWidth = (width - horizontalPadding * 2).toInt()
        if (textWidth <= 0) return -1

        // 确保缓存是最新的
        updateLineHeightsCache(textWidth)

        if (cachedLineHeights.isEmpty()) return -1

        // 计算当前滚动位置下相对于整个列表的Y坐标
        val absoluteY = touchY + scrollY - topPadding

        // absoluteY is the touch position within the list. Touch 500, scrollY 314 and topPadding
        // 300 give 514, which with heights 150, 164 and 250 falls in index 2.
        if (absoluteY < 0) return 0 // 点击在顶部padding区域，返回第一行

        var accumulatedHeight = 0f
        for (i in cachedLineHeights.indices) {
            accumulatedHeight += cachedLineHeights[i]
            if (absoluteY < accumulatedHeight) {
                return i
            }
        }

        // 点击在底部区域，返回最后一行
        return lyricLines.size - 1
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Skipped while either size is 0. The gradients cover the fade bands, and the bottom
        // band's start is clamped to 0 for views shorter than it.
        if (w > 0 && h > 0) {
            edgeFadeMask.onSizeChanged(w, h)
            val topShader = LinearGradient(
                0f, 0f, 0f, topFadeHeight,
                Color.BLACK, Color.TRANSPARENT,
                android.graphics.Shader.TileMode.CLAMP
            )
            topFadePaint.shader = topShader
            val bottomY = (h.toFloat() - bottomFadeHeight).coerceAtLeast(0f)
            val bottomShader = LinearGradient(
                0f, bottomY, 0f, h.toFloat(),
                Color.TRANSPARENT, Color.BLACK,
                android.graphics.Shader.TileMode.CLAMP
            )
            bottomFadePaint.shader = bottomShader
        }
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        super.onDraw(canvas)
        if (lyricLines.isEmpty()) {
            // With no lines, only this placeholder is drawn, and no layer or mask is used.
            canvas.drawText("暂无歌词", width / 2f, height / 2f, normalPaint)
            return
        }

        // 歌词区域用 saveLayer 包裹，最后叠加渐变遮罩
        val layerId = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)

        // Text wraps to the width minus horizontalPadding on both sides; the cache call costs
        // little when width and line count are unchanged.
        val textWidth = (width - horizontalPadding * 2).toInt()

        // 确保行高缓存是最新的
        updateLineHeightsCache(textWidth)

        // 使用缓存快速跳过不可见行
        var currentY = topPadding - scrollY
        
        // currentY is each line's top: topPadding minus scrollY plus the heights before it,
        // matching calculateScrollYForLine.
        for (i in lyricLines.indices) {
            val line = lyricLines[i]
            val lineH = if (i < cachedLineHeights.size) {
                cachedLineHeights[i]
            } else {
                // 不应该发生，但保留作为后备
                lineHeight
            }
            
            // 快速跳过不可见行（基于缓存的行高）
            val lineTop = currentY
            // Lines wholly above or below the view are skipped, but they still advance currentY so
            // later lines keep their positions.
            val lineBottom = currentY + lineH
            
            // 使用缓存的行高快速判断可见性
            if (lineBottom < 0 || lineTop > height) {
                currentY = lineBottom
                continue
            }

            if (i == currentLineIndex) {
                drawLyricLine(canvas, line, currentY, textWidth, true)
            } else {
                drawLyricLine(canvas, line, currentY, textWidth, false)
            }
            currentY = lineBottom
        }

        // 应用边缘渐变遮罩
        edgeFadeMask.apply(canvas, width, height)

        // Restoring composites the layer, with the mask drawn last inside it, so the fade affects
        // only the lyric pixels.
        canvas.restoreToCount(layerId)
    }

    /**
     * 计算歌词行总高度（基于 currentPaint，保证与绘制一致）
     */
    private fun calculateLineHeight(line: LyricLine, textWidth: Int): Float {
        // Dim lines are measured with the current-line paints too, so every slot is sized as if
        // highlighted and heights do not depend on which line is current.
        if (textWidth <= 0) return lineHeight
        val mainLayout = createStaticLayout(line.text, currentPaint, textWidth)
        var totalHeight = mainLayout.height.toFloat()
        line.translation?.let { trans ->
            if (trans.isNotBlank()) {
                val transLayout = createStaticLayout(trans, currentTranslationPaint, textWidth)
                totalHeight += translationSpacing + transLayout.height
            }
        }
        // Main text 70 px, translation 50 px, spacing 8 and lineHeight 120 give 70 + 8 + 50 + 36 =
        // 164.
        return totalHeight + lineHeight * 0.3f
    }

    private fun drawLyricLine(
        canvas: android.graphics.Canvas,
        line: LyricLine,
        y: Float,
        textWidth: Int,
        isCurrentLine: Boolean
    ) {
        if (textWidth <= 0) return

        // 动态获取画笔（使用dim画笔用于非当前行）
        val mainPaint = if (isCurrentLine) currentPaint else dimPaint
        val transPaint = if (isCurrentLine) currentTranslationPaint else dimTranslationPaint

        

        canvas.save()
        // Moving to the line's top-left lets both layouts draw at the origin; save and restore
        // keep the shift from reaching the next line.
        canvas.translate(horizontalPadding, y)

        // Layouts are rebuilt on each draw for visible lines; only heights are cached.
        val mainLayout = createStaticLayout(line.text, mainPaint, textWidth)
        mainLayout.draw(canvas)

        line.translation?.let { trans ->
            if (trans.isNotBlank()) {
                // The translation starts below the wrapped main text plus translationSpacing, the
                // same offset calculateLineHeight counts.
                canvas.translate(0f, mainLayout.height + translationSpacing)
                val transLayout = createStaticLayout(trans, transPaint, textWidth)
                transLayout.draw(canvas)
            }
        }

        canvas.restore()
    }

    private fun createStaticLayout(text: String, textPaint: TextPaint, width: Int): StaticLayout {
        // ALIGN_NORMAL and ALIGN_OPPOSITE follow text direction, so LEFT and RIGHT swap sides for
        // right-to-left text. No extra spacing or font padding is added.
        val builder = StaticLayout.Builder
            .obtain(text, 0, text.length, textPaint, width)
            .setAlignment(
                when (alignment) {
                    Alignment.LEFT -> android.text.Layout.Alignment.ALIGN_NORMAL
                    Alignment.CENTER -> android.text.Layout.Alignment.ALIGN_CENTER
                    Alignment.RIGHT -> android.text.Layout.Alignment.ALIGN_OPPOSITE
                }
            )
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
        return builder.build()
    }

    // ====================== 外部配置 ======================

    /**
     * 设置其他行的透明度（0.0-1.0）
     * 默认 0.5
     */
    fun setDimAlpha(alpha: Float) {
        // Clamped to 0–1 and scaled, e.g. 0.4 gives 102; both dim paints get the same alpha,
        // unlike their defaults of 127 and 204.
        val alphaValue = (alpha.coerceIn(0f, 1f) * 255).toInt()
        dimPaint.alpha = alphaValue
        dimTranslationPaint.alpha = alphaValue
        invalidate()
    }

    /** 设置当前行颜色 */
    fun setCurrentLineColor(color: Int) {
        currentPaint.color = color
        currentTranslationPaint.color = color
        invalidate()
    }

    /** 设置其他行颜色 */
    fun setNextLineColor(color: Int) {
        // Only the RGB is kept; alpha is reset to 127 for text and 204 for translations, replacing
        // any value from setDimAlpha.
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        dimPaint.color = Color.argb((0.5f * 255).toInt(), r, g, b)
        dimTranslationPaint.color = Color.argb((0.8f * 255).toInt(), r, g, b)
        invalidate()
    }

    /** 获取当前歌词字号 */
    fun getCurrentLineTextSize(): Float = currentPaint.textSize

    /** 获取其他歌词字号 */
    fun getNextLineTextSize(): Float = normalPaint.textSize

    /** 设置当前歌词字号 */
    fun setCurrentLineTextSize(size: Float) {
        setTextSize(normalPaint.textSize, size)
    }

    /** 设置其他歌词字号 */
    fun setNextLineTextSize(size: Float) {
        setTextSize(size, currentPaint.textSize)
    }

    /** 设置行高 */
    fun setLineHeight(height: Float) {
        // The cache is reset because each line's height adds 30% of lineHeight.
        lineHeight = height
        // 行高参与行高缓存计算，变化时失效缓存
        cachedLineHeights = emptyList()
        cachedTextWidth = 0
        invalidate()
    }

    /** 绑定播放器（LyricView不负责播放，只负责根据播放位置高亮歌词） */
    fun bindToPlayer(player: Player?) {
        // Remove previous listener if exists
        mediaPlayerListener?.let { mediaPlayer?.removeListener(it) }
        // The old listener and any pending poll are removed first, so an earlier player no longer
        // drives the view.
        removeCallbacks(playerUpdateRunnable)

        mediaPlayer = player
        if (player == null) {
            mediaPlayerListener = null
            return
        }

        mediaPlayerListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // 当播放状态改变时，启动或停止更新进度的定时任务
                removeCallbacks(playerUpdateRunnable)
                if (isPlaying) {
                    post(playerUpdateRunnable)
                }
            }

            // Seeks and other jumps update at once, without waiting up to 100 ms for a poll, and
            // also while paused, when no poll runs.
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // 播放位置跳转时，立即同步歌词进度
                updateProgress(player.currentPosition)
            }
        }

        player.addListener(mediaPlayerListener!!)

        // 初始化时立即同步一次
        if (player.isPlaying) {
            // A playing player starts the poll; a paused one gets a single sync so the highlight
            // matches its position.
            post(playerUpdateRunnable)
        } else {
            updateProgress(player.currentPosition)
        }
    }

    /** 设置水平内边距（左右边距） */
    fun setHorizontalPadding(padding: Float) {
        // No cache reset is needed: the text width changes with the padding, which fails the width
        // check in updateLineHeightsCache.
        horizontalPadding = padding
        invalidate()
    }


    /** 统一设置歌词字号，normalTextSize用于其他行，currentTextSize用于当前行 */
    fun setTextSize(normalSize: Float, currentSize: Float) {
        normalPaint.textSize = normalSize
        dimPaint.textSize = normalSize
        currentPaint.textSize = currentSize
        // Translations of every line, the current one included, use 80% of the normal size, e.g.
        // 56 gives 44.8.
        val translationSize = normalSize * 0.8f
        translationPaint.textSize = translationSize
        currentTranslationPaint.textSize = translationSize
        dimTranslationPaint.textSize = translationSize
        // 字号变化时失效缓存
        cachedLineHeights = emptyList()
        cachedTextWidth = 0
        invalidate()
    }

    /** 获取歌词总行数 */
    fun getLyricLineCount(): Int = lyricLines.size

    // ====================== 触摸事件处理 ======================



    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (lyricLines.isEmpty()) return super.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isTouching = true
                // A touch stops any return animation or fling, so the finger takes over from the
                // present offset.
                scrollAnimator?.cancel()
                scroller.forceFinished(true)
                velocityTracker = VelocityTracker.obtain().apply { addMovement(event) }
                lastTouchY = event.y
                isDragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                val deltaY = lastTouchY - event.y
                // A 10 px slop separates a tap from a drag; once dragging starts, every move
                // applies.
                if (Math.abs(deltaY) > 10f || isDragging) {
                    isDragging = true
                    val maxScroll = getMaxScrollY()
                    // A finger moving up gives a positive delta and moves the list forward; the
                    // result is clamped to 0 through getMaxScrollY.
                    scrollY = (scrollY + deltaY).coerceIn(0f, maxScroll)
                    lastTouchY = event.y
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTouching = false
                if (isDragging) {
                    // Velocity is in px per second. Above 500 the scroller flings with the sign
                    // flipped, because a downward finger must lower scrollY.
                    velocityTracker?.computeCurrentVelocity(1000)
                    val velocity = velocityTracker?.yVelocity ?: 0f
                    if (Math.abs(velocity) > 500) {
                        scroller.fling(0, scrollY.toInt(), 0, (-velocity).toInt(), 0, 0, 0, getMaxScrollY().toInt())
                        postInvalidateOnAnimation()
                    } else {
                        // A slow release waits 2 s, then returns to the current line unless a new
                        // touch has begun.
                        postDelayed({
                            if (!isTouching) smoothScrollToCurrentLine()
                        }, 2000)
                    }
                } else if (event.action == MotionEvent.ACTION_UP) {
                    // A release without dragging is a tap, while ACTION_CANCEL without a drag does
                    // nothing; tapping the current line neither moves the list nor notifies.
                    val clickedIndex = getLineIndexByY(event.y)
                    if (clickedIndex in lyricLines.indices && clickedIndex != currentLineIndex) {
                        currentLineIndex = clickedIndex
                        smoothScrollToCurrentLine()
                        invalidate()
                        // The listener gets the tapped line's start time; later updateProgress
                        // calls may move the highlight again from the player position.
                        lineClickListener?.onLineClick(lyricLines[clickedIndex].time)
                    }
                }
                velocityTracker?.recycle()
                velocityTracker = null
                isDragging = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Runs while drawing; during a fling it copies the scroller position into scrollY and asks for
     * another frame until the fling ends.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.currY.toFloat()
            postInvalidateOnAnimation()
        }
    }
}
