/*
 * Shows synced lyrics in two stacked text lines: the lower one holds the current line and the
 * upper one the line after it, or only a hint text when there are none. setLrcFile parses lyrics
 * on a background thread, and every result goes back through the main-thread handler, where a load
 * id drops results from older loads. Once start runs, updateRunnable polls the player position
 * every 200 ms. updateLyric then picks the line index from the timestamps, and playPair redraws
 * and fades in the lines only when that index changes. Style setters change both text views at
 * once, and some also pass the value to LrcStyleManager.
 */
package com.seltanix.rongle.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.Player

import com.seltanix.rongle.R
import com.seltanix.rongle.util.LrcStyleManager

class SuspensionLyricView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var player: Player? = null

    /**
     * Every post from the parse thread goes through this main-looper handler, so lrcLines and the
     * views are changed on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Poll period in milliseconds for updateRunnable, so a new lyric line can appear up to 200 ms
     * after its timestamp.
     */
    private val updateInterval = 200L

    private val line1View: TextView
    private val line2View: TextView
    /**
     * Both index searches scan these in order and so expect ascending times; null means nothing is
     * loaded.
     */
    private var lrcLines: List<LrcParser.LrcLine>? = null
    private var currentIndex = 0
    /**
     * Bumped on the caller's thread by each setLrcFile; a posted parse result whose captured id no
     * longer matches is dropped, so a slow older file cannot overwrite a newer one.
     */
    @Volatile
    private var lrcLoadId = 0
    private var isPlaying = false
    private var enableSecondLine = true

    /**
     * Stored in pixels and converted by pxToSp before going to TextView.textSize, which takes sp.
     */
    private var textSizePx: Float = 56f
    private var textColor: Int = Color.WHITE
    private var textGravity: Int = Gravity.START
    private var textTypeface: Typeface = Typeface.create("sans-serif-condensed-medium", Typeface.BOLD)

    /**
     * Kotlin runs initializers in textual order, so updateRunnable is still unassigned here and
     * nothing called from this block may use it.
     */
    init {
        orientation = VERTICAL

        // Attributes must be read before the views are built, since createLineTextView copies
        // color, size, typeface and gravity from these fields.
        if (attrs != null) {
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.LyricAnimationView, 0, 0)
            try {
                textColor = a.getColor(R.styleable.LyricAnimationView_lyric_textColor, Color.WHITE)
                textSizePx = a.getDimension(R.styleable.LyricAnimationView_lyric_textSize, 56f)
                val fontResId = a.getResourceId(R.styleable.LyricAnimationView_lyric_fontFamily, 0)
                textTypeface = if (fontResId != 0) {
                    // A font that fails to load or resolves to null falls back to the same
                    // condensed bold face as the default.
                    try { ResourcesCompat.getFont(context, fontResId) ?: Typeface.create("sans-serif-condensed-medium", Typeface.BOLD) } catch (e: Exception) { Typeface.create("sans-serif-condensed-medium", Typeface.BOLD) }
                } else {
                    Typeface.create("sans-serif-condensed-medium", Typeface.BOLD)
                }
            } finally { a.recycle() }
        }

        // line1View is the upper line and shows the next lyric; line2View is the lower line with
        // the current lyric and gets the marquee setup.
        line1View = createLineTextView(false)
        line2View = createLineTextView(true)
        addView(line1View)
        addView(line2View)

        // Must run after both views exist because it casts their layout params; 2 maps to
        // Gravity.CENTER, replacing the START default.
        setLyricTextAlignment(2) // 默认居中

        // 默认提示文案
        showDefault("哎呀，翻遍了所有角落，还是没找到这首歌词")
    }

    private fun createLineTextView(isMarquee: Boolean): TextView {
        return StrokeTextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply { gravity = textGravity }
            setTextColor(textColor)
            textSize = pxToSp(textSizePx)
            typeface = textTypeface
            gravity = textGravity
            setStroke(1f, Color.parseColor("#000000"))
            setSingleLine(true)
            // Marquee scrolls only while the view is selected, and a repeat limit of -1 scrolls
            // forever; the fading edge is 1.5 times the text size, e.g. 56 px gives 84 px.
            if (isMarquee) {
                ellipsize = TextUtils.TruncateAt.MARQUEE
                marqueeRepeatLimit = -1
                isSelected = true
                isFocusable = true
                isFocusableInTouchMode = true
                isHorizontalFadingEdgeEnabled = true
                fadingEdgeLength = (textSizePx * 1.5f).toInt()
            } else {
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    private fun pxToSp(px: Float): Float {
        // Example: 56 px at scaledDensity 2.0 gives 28 sp, which TextView scales back by the same
        // factor, so the drawn size stays 56 px whatever the user font scale.
        val scaledDensity = resources.displayMetrics.scaledDensity
        return px / scaledDensity
    }

    fun setLyricTextSize(sizePx: Float) {
        textSizePx = sizePx
        line1View.textSize = pxToSp(sizePx)
        line2View.textSize = pxToSp(sizePx)
        // 保存用户自定义字体大小
        LrcStyleManager.setFloatingTextSizePx(context, sizePx)
    }

    /**
     * Color.parseColor throws IllegalArgumentException on bad input, which leaves the current
     * colors unchanged.
     */
    fun setLyricTextColor(colorString: String) {
        try {
            textColor = Color.parseColor(colorString)
            line1View.setTextColor(textColor)
            line2View.setTextColor(textColor)
        } catch (e: IllegalArgumentException) {
            // 无效颜色格式
        }
    }

    // 设置主色调（当前行用主色，下一行用降低透明度的主色）
    fun setPrimaryColor(color: Int) {
        textColor = color
        // 保存主色调
        LrcStyleManager.setFloatingPrimaryColor(context, color)
        line2View.setTextColor(color) // 当前行用主色
        // 153 of 255 is about 60% opacity, e.g. 0xFFFF0000 becomes 0x99FF0000 for the upper
        // next-line view.
        val alpha = 153 // 约 60% 不透明度
        val lowered = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        line1View.setTextColor(lowered) // 下一行用降低透明度的主色
    }

    /**
     * 1, 2 and 3 map to start, center and end; any other value falls back to Gravity.START. Both
     * layout and text gravity are set before requestLayout applies them.
     */
    fun setLyricTextAlignment(alignmentType: Int) {
        textGravity = when (alignmentType) {
            1 -> Gravity.START or Gravity.CENTER_VERTICAL
            2 -> Gravity.CENTER
            3 -> Gravity.END or Gravity.CENTER_VERTICAL
            else -> Gravity.START
        }
        (line1View.layoutParams as LayoutParams).gravity = textGravity
        (line2View.layoutParams as LayoutParams).gravity = textGravity
        line1View.gravity = textGravity
        line2View.gravity = textGravity
        requestLayout()
    }

    fun setLyricTextTypeface(typeface: Typeface) {
        textTypeface = typeface
        line1View.typeface = typeface
        line2View.typeface = typeface
    }

    fun setLrcFile(filePath: String) {
        val loadId = ++lrcLoadId
        // Clearing is posted so it runs on the main thread, ahead of the parse result that the
        // thread posts later to the same queue.
        handler.post {
            lrcLines = null
            currentIndex = 0
            line1View.text = ""
            line2View.text = ""
        }
        Thread {
            try {
                val lines = LrcParser.parseLrcFile(filePath)
                handler.post {
                    // A newer setLrcFile has started, so this result is discarded.
                    if (loadId != lrcLoadId) return@post
                    lrcLines = lines
                    if (lrcLines != null && lrcLines!!.isNotEmpty()) {
                        // With a player the index follows its current position; the poll loop
                        // starts only if that player is already playing.
                        currentIndex = if (player != null) findCurrentIndex() else 0
                        updateCurrentLyric()
                        if (player != null && player!!.isPlaying) {
                            start()
                        }
                    } else {
                        // 无歌词或解析为空
                        showDefault("哎呀，翻遍了所有角落，还是没找到这首歌词")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The hint is shown on failure only if no newer load has begun.
                handler.post { if (loadId == lrcLoadId) showDefault("哎呀，翻遍了所有角落，还是没找到这首歌词") }
            }
        }.start()
    }

    fun setPlayer(player: Player) {
        this.player = player
        // Only resyncs the shown line; polling still needs start().
        if (lrcLines != null && lrcLines!!.isNotEmpty()) {
            currentIndex = findCurrentIndex()
            updateCurrentLyric()
        }
    }

    fun start() {
        // Without lyrics or a player, neither playback nor polling begins.
        if (lrcLines.isNullOrEmpty() || player == null) return
        player?.play()
        isPlaying = true
        currentIndex = findCurrentIndex()
        updateCurrentLyric()
        // The runnable reschedules itself, so this one post starts the poll loop.
        handler.post(updateRunnable)
    }

    fun pause() {
        player?.let { if (it.isPlaying) it.pause() }
        isPlaying = false
        // Removing callbacks drops the queued run, and isPlaying false stops any run from
        // rescheduling.
        handler.removeCallbacks(updateRunnable)
    }

    /**
     * Stops the player, drops its items and clears the text, but lrcLines stays loaded.
     */
    fun reset() {
        player?.apply {
            stop()
            seekTo(0)
            clearMediaItems()
        }
        isPlaying = false
        currentIndex = 0
        handler.removeCallbacks(updateRunnable)
        line1View.text = ""
        line2View.text = ""
    }

    private val updateRunnable = object : Runnable {
        override fun run() {
            val currentPlayer = player ?: return
            val lyrics = lrcLines ?: return
            // Returning without rescheduling ends the loop.
            if (!isPlaying || lyrics.isEmpty()) return
            val currentTime = currentPlayer.currentPosition
            updateLyric(currentTime)
            handler.postDelayed(this, updateInterval)
        }
    }

    private fun findCurrentIndex(): Int {
        val lyrics = lrcLines ?: return 0
        val currentPlayer = player ?: return 0
        if (lyrics.isEmpty()) return 0

        val currentTime = currentPlayer.currentPosition
        for (i in lyrics.indices) {
            // Returns the last line timed at or before the position, or 0 before the first
            // timestamp. Example: times 0, 5000 and 9000 ms at position 6000 stop at i = 2 and
            // return 1; past 9000 the loop ends and returns 2.
            if (currentTime < lyrics[i].time) return (i - 1).coerceAtLeast(0)
        }
        return lyrics.size - 1
    }

    private fun updateLyric(currentTime: Long) {
        val lyrics = lrcLines ?: return
        if (lyrics.isEmpty()) return

        var newIndex = currentIndex
        for (i in lyrics.indices) {
            // The last index always matches, so newIndex is always set; position 6000 with times
            // 0, 5000 and 9000 breaks at i = 1, as findCurrentIndex does.
            if (i == lyrics.size - 1 || currentTime < lyrics[i + 1].time) {
                newIndex = i
                break
            }
        }
        // Redrawing only on a change keeps the fade from replaying on every 200 ms poll.
        if (newIndex != currentIndex) {
            currentIndex = newIndex
            playPair(currentIndex)
        }
    }

    private fun updateCurrentLyric() {
        val lyrics = lrcLines
        // An out-of-range index is handled like missing lyrics.
        if (lyrics.isNullOrEmpty() || currentIndex < 0 || currentIndex >= lyrics.size) {
            // 无歌词或索引越界
            showDefault("哎呀，翻遍了所有角落，还是没找到这首歌词")
            return
        }
        playPair(currentIndex)
    }

    /** 只在下方一行显示提示文案 */
    private fun showDefault(text: String) {
        line1View.text = ""
        line2View.text = text
        // Alpha is reset because an earlier playPair fade may have left either view at 0.
        line1View.alpha = 0f
        line2View.alpha = 1f
        line1View.visibility = View.GONE
        line2View.visibility = View.VISIBLE
    }

    // 显示加载中提示（清空当前歌词）
    fun showLoading() {
        // Posted so it runs in order with setLrcFile's posts; it does not bump lrcLoadId, so a
        // parse already running can still replace this hint.
        handler.post {
            lrcLines = null
            currentIndex = 0
            showDefault("正在获取歌词...")
        }
    }

    /** 展示当前行与下一行歌词 */
    private fun playPair(index: Int) {
        val lyrics = lrcLines
        if (lyrics == null || lyrics.isEmpty()) return

        // For the last line nextText is empty, which hides the upper view below.
        val currentText = lyrics.getOrNull(index)?.text.orEmpty()
        val nextText = lyrics.getOrNull(index + 1)?.text.orEmpty()

        // 上方为下一行，下方为当前行
        line1View.text = nextText
        line2View.text = currentText
        // 当前行轻量淡入
        line2View.alpha = 0f
        line2View.animate().alpha(1f).setDuration(250).setInterpolator(DecelerateInterpolator()).start()

        // GONE takes the upper view out of the layout, so the current line alone fills the view.
        if (enableSecondLine && !nextText.isNullOrEmpty()) {
            line1View.visibility = View.VISIBLE
            line1View.alpha = 0f
            line1View.animate().alpha(1f).setDuration(250).setInterpolator(DecelerateInterpolator()).start()
        } else {
            line1View.visibility = View.GONE
        }
    }

    /** 开启双行模式并刷新当前歌词 */
    fun setDoubleLineMode() {
        enableSecondLine = true
        // Applies the mode at once, or shows the hint if nothing is loaded.
        updateCurrentLyric()
    }

    /** 设置单行显示（仅当前行） */
    fun setSingleLineMode() {
        enableSecondLine = false
        // Later playPair calls keep the upper view hidden while enableSecondLine is false.
        line1View.visibility = View.GONE
    }
}
