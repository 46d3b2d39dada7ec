/*
 * Shows one timed lyric line that follows a media3 Player's position. Beneath it goes either its
 * translation or the next lyric line, and each change of line slides a new container into view.
 * setLrcFile parses on a background thread and posts the result to the main-thread handler, where
 * lrcLines, currentIndex and the child views are changed. setPlayer, start and pause start or stop
 * a self-reposting runnable that polls the player every 200 ms and calls updateLyric. A line whose
 * timestamp equals the one before it counts as a translation, and index lookups step back off such
 * a line; the show* methods drop the lyrics and show a single message TextView instead.
 */
package com.seltanix.rongle.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.Player

import com.seltanix.rongle.R

import kotlin.math.max
import kotlin.math.min

/**
 * 独立的LRC歌词动画显示View
 * 可在任何需要显示LRC歌词动画的Activity或Fragment中使用
 */
class LyricAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Parsed lines in play order; null when nothing is loaded, which also ends the polling chain
     * at its next run.
     */
    private var lrcLines: List<LrcParser.LrcLine>? = null
    /**
     * Index into lrcLines of the line shown as primary; updateLyric redraws only when its computed
     * index differs from this value.
     */
    private var currentIndex = 0
    private var isPlaying = false
    /**
     * Milliseconds between polls of the player position while playing.
     */
    private val updateInterval:Long = 200

    // 向前提前显示的时间（160毫秒）
    private val lyricAdvanceMs = 160L

    /**
     * Bound to the main looper, so every posted block (parse results, polling, messages) runs on
     * the UI thread, where views and lrcLines are changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Source of the playback position; when null, index lookup returns 0 and the polling runnable
     * does not repost.
     */
    private var player: Player? = null

    // Identifies the most recent setLrcFile call; results of earlier parses are ignored.
    @Volatile
    private var lrcLoadId = 0

    // 文本样式属性
    private var textSizeSp = 16
    private var textColor = Color.WHITE
    private var textGravity = Gravity.START
    /**
     * Fallback face; initAttrs also uses it when no font attribute is given or the font fails to
     * load or loads as null.
     */
    private var textTypeface: Typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    
    // 渐变遮罩高度
    private val topFadeHeight = 0f * resources.displayMetrics.density
    private val bottomFadeHeight = 0f * resources.displayMetrics.density

    // 渐变遮罩画笔
    private val topFadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomFadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    
    // 当前歌词容器
    private var currentLyricContainer: LinearLayout? = null
    private var currentTextView: TextView? = null

    /**
     * Rebuilds both mask shaders for the new height: the top one goes from opaque to transparent
     * over topFadeHeight, and the bottom one goes from transparent to opaque ending at h, with its
     * start clamped to 0 for views shorter than the fade.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            // Create or update top fade gradient from opaque to transparent
            val topFade = LinearGradient(
                0f, 0f,
                0f, topFadeHeight,
                Color.BLACK, Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
            topFadePaint.shader = topFade

            // Create or update bottom fade gradient from transparent to opaque
            val bottomFade = LinearGradient(
                0f, (h - bottomFadeHeight).coerceAtLeast(0f),
                0f, h.toFloat(),
                Color.TRANSPARENT, Color.BLACK,
                Shader.TileMode.CLAMP
            )
            bottomFadePaint.shader = bottomFade
        }
    }

    /**
     * Children are drawn into an offscreen layer, so the DST_OUT rectangles below erase only lyric
     * pixels, in proportion to the mask's alpha, before the layer is composited back;
     * restoreToCount must pair with this saveLayer.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)

        // Chỉ vẽ lyric children
        super.dispatchDraw(canvas)

        // Apply vertical fade masks (top and bottom) using existing paints
        val xferMode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

        // An opaque mask pixel removes the content under it and a transparent one keeps it; the
        // xfermode is cleared after drawing so the shared paint carries no mode between frames.
        if (topFadeHeight > 0 && topFadePaint.shader != null) {
            topFadePaint.xfermode = xferMode
            canvas.drawRect(0f, 0f, width.toFloat(), topFadeHeight.coerceAtMost(height.toFloat()), topFadePaint)
            topFadePaint.xfermode = null
        }
        if (bottomFadeHeight > 0 && bottomFadePaint.shader != null) {
            val top = (height - bottomFadeHeight).coerceAtLeast(0f)
            bottomFadePaint.xfermode = xferMode
            canvas.drawRect(0f, top, width.toFloat(), height.toFloat(), bottomFadePaint)
            bottomFadePaint.xfermode = null
        }

        canvas.restoreToCount(saveCount)
    }


    /**
     * Kotlin runs this block in declaration order, so properties declared below it, such as
     * updateLyricRunnable, are not yet set here; initAttrs and showDefaultLyric only touch fields
     * declared above.
     */
    init {
        initAttrs(context, attrs)
        orientation = VERTICAL
        // Add small breathing space top/bottom for natural fade edges
        val paddingTop = (8 * resources.displayMetrics.density).toInt()
        val paddingBottom = (8 * resources.displayMetrics.density).toInt()
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength((12 * resources.displayMetrics.density).toInt())
        // Until lyrics are loaded, the view shows the lyric-not-found message.
        showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词")
    }

    /**
     * Reads colour, size and font from the styleable; without attributes it uses the same defaults
     * as the field initialisers (white, 16 sp, condensed sans-serif).
     */
    private fun initAttrs(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.LyricAnimationView,
                0, 0
            )
            // The size attribute comes back in pixels and is divided by scaledDensity and
            // truncated, e.g. 33 px at scaledDensity 2.0 gives 16 sp, so fractional sizes round
            // down.
            try {
                // 获取文本颜色
                textColor = typedArray.getColor(
                    R.styleable.LyricAnimationView_lyric_textColor,
                    Color.WHITE
                )

                // 获取文本大小（默认16sp）
                val textSizePx = typedArray.getDimension(
                    R.styleable.LyricAnimationView_lyric_textSize,
                    16f * context.resources.displayMetrics.scaledDensity
                )
                // 转换为sp
                textSizeSp = (textSizePx / context.resources.displayMetrics.scaledDensity).toInt()

                // 获取字体
                val fontResId = typedArray.getResourceId(
                    R.styleable.LyricAnimationView_lyric_fontFamily,
                    0
                )
                // A font resource that throws or loads as null falls back to condensed sans-serif.
                if (fontResId != 0) {
                    try {
                        textTypeface = ResourcesCompat.getFont(
                            context,
                            fontResId
                        ) ?: Typeface.create("sans-serif-condensed", Typeface.NORMAL)
                    } catch (e: Exception) {
                        textTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
                    }
                } else {
                    textTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
                }
            } finally {
                // Recycling in finally returns the TypedArray even when a lookup throws.
                typedArray.recycle()
            }
        } else {
            // 默认值
            textColor = Color.WHITE
            textSizeSp = 16
            textTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        }
    }

    /**
     * 更新歌词滚动逻辑
     */
    private val updateLyricRunnable = object : Runnable {
        // Reposts itself every updateInterval only while playing with a player and non-empty
        // lines; when any of these fails, the chain ends by not reposting, and removeCallbacks
        // ends it earlier.
        override fun run() {
            val p = player
            val lines = lrcLines
            if (isPlaying && p != null && lines != null && lines.isNotEmpty()) {
                val currentPosition = p.currentPosition
                updateLyric(currentPosition)
                handler.postDelayed(this, updateInterval)
            }
        }
    }

    /**
     * Each style setter stores its value and rebuilds the current line through updateCurrentLyric,
     * which shows the not-found message when no lyrics are loaded.
     */
    fun setLyricTextSize(sizeSp: Int) {
        textSizeSp = sizeSp
        updateCurrentLyric()
    }

    /**
     * An unparseable string is only logged and leaves the colour and the views unchanged.
     */
    fun setLyricTextColor(colorString: String) {
        try {
            textColor = Color.parseColor(colorString)
            updateCurrentLyric()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Values 1, 2 and 3 map to start, centre and end; any other value gives plain START without
     * vertical centring.
     */
    fun setLyricTextAlignment(alignmentType: Int) {
        textGravity = when (alignmentType) {
            1 -> Gravity.START or Gravity.CENTER_VERTICAL  // Left
            2 -> Gravity.CENTER // Center
            3 -> Gravity.END or Gravity.CENTER_VERTICAL    // Right
            else -> Gravity.START
        }
        updateCurrentLyric()
    }

    fun setLyricTextTypeface(typeface: Typeface) {
        this.textTypeface = typeface
        updateCurrentLyric()
    }

    /**
     * showLoading and showMistake change views directly, so they belong on the main thread; both
     * stop polling and drop the loaded lines first.
     */
    fun showLoading() {
        isPlaying = false
        handler.removeCallbacks(updateLyricRunnable)
        lrcLines = null
        currentIndex = 0
        showDefaultLyric("歌词正在获取中...")
    }

    fun showMistake() {
        isPlaying = false
        handler.removeCallbacks(updateLyricRunnable)
        lrcLines = null
        currentIndex = 0
        showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词")
    }

    fun showMessage(message: String) {
        isPlaying = false
        handler.removeCallbacks(updateLyricRunnable)
        lrcLines = null
        currentIndex = 0
        // Unlike showLoading and showMistake, the view change here is posted to the main handler,
        // while the field resets run on the calling thread.
        handler.post {
            showDefaultLyric(message)
        }
    }

    fun setLrcFile(filePath: String) {
        // Each call takes a new id before anything is posted, and a later result is dropped if a
        // newer call has started; e.g. call A gets 1, call B gets 2, and A's late result sees 1 !=
        // 2 and is ignored.
        val loadId = ++lrcLoadId
        // This clearing block is queued before the parse thread starts, so on the same looper it
        // runs before that thread's result post.
        handler.post {
            lrcLines = null
            currentIndex = 0
            removeAllViews()
            currentTextView = null
        }

        Thread {
            try {
                // Parsing runs off the main thread; a null or empty result shows the not-found
                // message.
                val lines = LrcParser.parseLrcFile(filePath)
                handler.post {
                    if (loadId != lrcLoadId) return@post
                    lrcLines = lines
                    if (lines != null && lines.isNotEmpty()) {
                        // With a player, the index follows its position; without one, the first
                        // line is shown.
                        currentIndex = if (player != null) findCurrentLyricIndex() else 0
                        updateCurrentLyric()
                        // 只有在播放器已存在且正在播放的情况下，才自动开始更新
                        if (player != null && player!!.isPlaying) {
                            // Reached only when the player is already playing; start also resyncs
                            // the index and posts the polling runnable.
                            start()
                        }
                    } else {
                        showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词")
                    }
                }
            } catch (e: Exception) {
                // Any parse exception is logged and, if this load is still the latest, replaced by
                // the not-found message.
                e.printStackTrace()
                handler.post {
                    if (loadId != lrcLoadId) return@post
                    showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词")
                }
            }
        }.start()
    }
    /**
     * 设置ExoPlayer
     */
    fun setPlayer(player: Player?) {
        // A null player still redraws at index 0 when lines exist, and polling stops.
        this.player = player
        // 如果已有LRC数据，立即根据播放进度更新歌词
        val lines = lrcLines
        if (lines != null && lines.isNotEmpty()) {
            currentIndex = if (player != null) findCurrentLyricIndex() else 0
            updateCurrentLyric()
        }

        // 停止之前的更新任务
        handler.removeCallbacks(updateLyricRunnable)

        // 如果播放器存在且正在播放，启动更新
        if (player != null && player.isPlaying && lines != null && lines.isNotEmpty()) {
            // Callbacks were removed just before, so an earlier polling chain does not run
            // alongside the one posted here.
            isPlaying = true
            handler.post(updateLyricRunnable)
        } else {
            isPlaying = false
        }
    }

    /**
     * Does nothing without a player and non-empty lines; otherwise it starts playback, resyncs
     * currentIndex to the player's position and posts the polling runnable.
     */
    fun start() {
        val linesSnap = lrcLines
        val playerSnap = player
        if (linesSnap == null || linesSnap.isEmpty() || playerSnap == null) {
            return
        }
        playerSnap.play()
        isPlaying = true
        val newIndex = findCurrentLyricIndex()
        if (newIndex != currentIndex) {
            currentIndex = newIndex
            updateCurrentLyric()
        }
        handler.post(updateLyricRunnable)
    }

    /**
     * Pauses the player only if it is playing; polling stops either way and the shown line stays
     * in place.
     */
    fun pause() {
        player?.let {
            if (it.isPlaying) {
                it.pause()
            }
        }
        isPlaying = false
        handler.removeCallbacks(updateLyricRunnable)
    }

    /**
     * Stops and rewinds the player, clears its media items and removes the lyric views; lrcLines
     * is kept.
     */
    fun reset() {
        player?.let {
            it.stop()
            it.seekTo(0)
            it.clearMediaItems()
        }
        isPlaying = false
        currentIndex = 0
        handler.removeCallbacks(updateLyricRunnable)
        removeAllViews()
        currentTextView = null
    }

    /**
     * Uses a start-threshold strategy: when song reaches index i's time,
     * select index i immediately (if i is a base line). For translation lines,
     * keep the base line (previous base) as primary until its threshold passes.
     */
    private fun findCurrentLyricIndex(): Int {
        // Example with times [0, 5000, 5000, 9000] at position 4900: currentTime is 5060, so the
        // first later time is at index 3. prev becomes 2, which shares 5000 with index 1 and is
        // stepped back to 1; before the first time, i is 0 and prev stays 0.
        val lyricsLocal = lrcLines ?: return 0
        val p = player ?: return 0
        if (lyricsLocal.isEmpty()) return 0
        val currentTime = p.currentPosition + lyricAdvanceMs  // +160ms để hiển thị trước

        // Basic search through lines: first line whose time is > currentTime -> choose previous
        for (i in lyricsLocal.indices) {
            if (currentTime < lyricsLocal[i].time) {
                // choose previous base line (could be a translation, then pick previous)
                var prev = max(0, i - 1)
                if (isTranslationLine(prev)) prev = max(0, prev - 1)
                return prev
            }
        }
        // fallback to last base
        var last = lyricsLocal.size - 1
        // Past the last timestamp, the last line is chosen, stepped back once if it is a
        // translation.
        if (isTranslationLine(last)) last = max(0, last - 1)
        return last
    }

    /**
     * Picks the first line whose successor starts after position + 160 ms, or else the last line,
     * and redraws only when that index changes.
     */
    private fun updateLyric(currentPosition: Long) {
        val lyricsLocal = lrcLines
        if (lyricsLocal == null || lyricsLocal.isEmpty()) return

        // 提前160ms显示歌词
        val adjustedPosition = currentPosition + lyricAdvanceMs

        var newIndex = 0
        for (i in lyricsLocal.indices) {
            // With times [0, 5000, 5000, 9000] and an adjusted 5060: i=0 and i=1 fail because the
            // next time is 5000, and i=2 matches since 5060 < 9000.
            if (i == lyricsLocal.size - 1 || adjustedPosition < lyricsLocal[i + 1].time) {
                newIndex = i
                break
            }
        }
        // Moves a translation back to its pair head, e.g. index 2 in the example above becomes 1,
        // whose secondary is then the translation at 2.
        if (isTranslationLine(newIndex)) newIndex = max(0, newIndex - 1)
        if (newIndex != currentIndex) {
            currentIndex = newIndex
            // A pair shows its translation below; a lone line shows the next lyric line instead,
            // or nothing at the end of the list.
            val secondary = if (hasTranslation(currentIndex)) {
                lyricsLocal[currentIndex + 1].text
            } else {
                // no translation: show the next base line as secondary
                lyricsLocal.getOrNull(nextBaseIndex(currentIndex))?.text
            }
            playLyric(lyricsLocal[currentIndex].text, secondary)
        }
    }

    /**
     * Redraws the line at currentIndex without comparing indices, as style setters and source
     * changes need; missing lines or an out-of-range index show the not-found message.
     */
    private fun updateCurrentLyric() {
        val lines = lrcLines
        val size = lines?.size ?: 0
        if (lines == null || currentIndex < 0 || currentIndex >= size) {
            showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词")
            return
        }
        val secondary = if (hasTranslation(currentIndex)) {
            lines[currentIndex + 1].text
        } else {
            // no translation: show the next base line as secondary
            lines.getOrNull(nextBaseIndex(currentIndex))?.text
        }
        playLyric(lines[currentIndex].text, secondary)
    }

    /**
     * Clearing currentLyricContainer sends the next playLyric down the first-show branch, with its
     * short fade-in instead of the slide.
     */
    private fun showDefaultLyric(message: String) {
        removeAllViews()
        currentTextView = null
        currentLyricContainer = null

        val textView = TextView(context).apply {
            text = message
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())
            setTextColor(textColor)
            typeface = textTypeface
            gravity = textGravity
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = textGravity
            }
        }
        addView(textView)
    }

    /**
     * 创建当前歌词TextView（适配更多字符大小：最多1行~2行）
     */
    private fun createLyricTextView(lyric: String): TextView {
        return TextView(context).apply {
            text = lyric
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())
            setTextColor(textColor)
            typeface = textTypeface
            gravity = textGravity
            // Long lines wrap to at most two lines and end in an ellipsis.
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            isSingleLine = false
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = textGravity
            }
        }
    }

    /**
     * 创建次歌词TextView（适配更多字符大小：最多1行~2行）
     */
    private fun createSecondaryLyricTextView(lyric: String?): TextView {
        // nếu truyền null thì dùng chuỗi rỗng để TextView có object
        val safeText = lyric ?: ""
        return TextView(context).apply {
            text = safeText
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())
            // Secondary text uses the same colour at 60% of its alpha, e.g. opaque white
            // 0xFFFFFFFF becomes 0x99FFFFFF.
            setTextColor(applyAlpha(textColor, 0.6f))
            typeface = textTypeface
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            isSingleLine = false
            gravity = textGravity
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = textGravity
            }
        }
    }

    /**
     * 为歌词行创建容器，包含当前和次歌词。
     * mỗi container có một primary TextView và một secondary TextView (được thêm/ẩn tùy text empty).
     */
    private fun createLyricContainer(currentLyric: String, nextLyric: String?): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = textGravity
            }
            val primary = createLyricTextView(currentLyric)
            val secondary = createSecondaryLyricTextView(nextLyric)
            addView(primary)
            // An empty secondary is left out, so the container then holds only the primary view at
            // child 0.
            if (secondary.text.isNotEmpty()) {
                addView(secondary)
            }
        }
    }

    /**
     * Builds a fresh container for every change instead of reusing views; primaryView is read from
     * child 0, which createLyricContainer fills first.
     */
    private fun playLyric(currentLyric: String, nextLyric: String?) {
        val oldContainer = currentLyricContainer

        // Tạo container mới (bao gồm pre-inflate 2 TextView)
        val newContainer = createLyricContainer(currentLyric, nextLyric)
        val primaryView = newContainer.getChildAt(0) as? TextView

        // No container yet (first line, or after showDefaultLyric cleared it): the new one
        // replaces all children and fades in while rising 50 px over 300 ms.
        if (oldContainer == null) {
            // Think: trường hợp đầu tiên, chưa có container cũ, add trực tiếp
            removeAllViews()
            addView(newContainer)
            currentLyricContainer = newContainer
            currentTextView = primaryView

            // fade-in smooth cho lần đầu (tùy chọn)
            newContainer.alpha = 0f
            newContainer.translationY = 50f
            newContainer.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300)
                .start()

            return
        }

        // Think: dùng chiều cao thực (đã đo) của old container, fallback sang new container height
        val oldH = oldContainer.height.takeIf { it > 0 } ?: newContainer.height.takeIf { it > 0 } ?: 120
        val slide = oldH.toFloat()

        // Think: đảm bảo addView newContainer chỉ một lần, tránh exception "specified child already has a parent"
        // Nếu oldContainer đã có parent, removeView trước
        val parent = oldContainer.parent as? LinearLayout
        // The old container is removed at once with no exit animation; if it is no longer a child
        // of this view, for example after removeAllViews, nothing is removed.
        if (parent == this) {
            // parent có thể là chính container này -> remove view cũ để tránh duplicate
            removeView(oldContainer)
        }
        addView(newContainer)

        // Set ban đầu
        newContainer.translationY = slide
        newContainer.alpha = 0f

        // Think: dùng animate() để cả translation và alpha chạy cùng timeline, tránh hiện tượng “đứng hình”
        val enterInterp = DecelerateInterpolator()
        // The new line rises by one container height and fades in over 700 ms, slowing toward the
        // end.
        newContainer.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(700)
            .setInterpolator(enterInterp)
            .setListener(null)
            .start()

        // Update references
        currentLyricContainer = newContainer
        currentTextView = primaryView
    }

    // Apply alpha to a color (0.0..1.0)
    private fun applyAlpha(color: Int, alphaFactor: Float): Int {
        // Scales the existing alpha instead of replacing it, e.g. alpha 128 at 0.6 gives 76;
        // masking with 0x00FFFFFF keeps the RGB bits.
        val baseAlpha = Color.alpha(color)
        val newAlpha = (baseAlpha * alphaFactor).toInt().coerceIn(0, 255)
        return (color and 0x00FFFFFF) or (newAlpha shl 24)
    }

    // A translation line is a line (not the first) whose timestamp equals the previous line's timestamp
    private fun isTranslationLine(index: Int): Boolean {
        // Index 0 and out-of-range indices are never translations; with times [0, 5000, 5000],
        // index 2 is one and index 1 is not.
        val lines = lrcLines ?: return false
        if (index <= 0 || index >= lines.size) return false
        return lines[index].time == lines[index - 1].time
    }

    // Determine if index has translation directly following (i.e., a pair exists)
    private fun hasTranslation(index: Int): Boolean {
        // Looks forward where isTranslationLine looks back: with times [0, 5000, 5000], index 1
        // has a translation at 2, and the last index never has one.
        val lines = lrcLines ?: return false
        if (index < 0 || index + 1 >= lines.size) return false
        return lines[index].time == lines[index + 1].time
    }

    // Helper to return next base index after current index considering pairs
    private fun nextBaseIndex(index: Int): Int {
        // Without lines it returns index + 1; a pair at the end yields lines.size, which getOrNull
        // turns into no secondary line.
        val lines = lrcLines ?: return index + 1
        // if current is primary and has translation, next base-line is index+2
        return if (hasTranslation(index)) min(index + 2, lines.size) else index + 1
    }
}
