/*
 * Keeps the lyric display style in a private SharedPreferences file and pushes it onto a
 * LyricView. initDefaults seeds only the keys that are missing, and each getter falls back to the
 * same default constant, so reads give the same result whether or not it ran. Each setter writes
 * one key with apply(), which updates the in-memory values at once and writes to disk later.
 * applyTo reads the stored sp sizes, colors and alignment code and turns them into px sizes and an
 * Alignment enum on the view. The floating-lyric px size and color are stored here but not read by
 * applyTo.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.graphics.Color
import com.seltanix.rongle.widget.LyricView

object LrcStyleManager {
    /**
     * Every key below lives in this one preferences file, so renaming the file or a key makes
     * saved styles fall back to the defaults.
     */
    private const val PREF_NAME = "lyric_style_setting"
    private const val KEY_CURRENT_TEXT_SIZE_SP = "current_text_size_sp"
    private const val KEY_NEXT_TEXT_SIZE_SP = "next_text_size_sp"
    private const val KEY_CURRENT_COLOR = "current_color"
    private const val KEY_NEXT_COLOR = "next_color"
    private const val KEY_ALIGNMENT = "alignment"
    // 悬浮歌词专属样式（像素）
    private const val KEY_FLOATING_TEXT_SIZE_PX = "floating_text_size_px"
    private const val KEY_FLOATING_PRIMARY_COLOR = "floating_primary_color"

    private const val DEFAULT_CURRENT_TEXT_SIZE_SP = 22f
    private const val DEFAULT_NEXT_TEXT_SIZE_SP = 18f
    private const val DEFAULT_COLOR = Color.WHITE
    /**
     * Stored as a plain Int code; applyTo reads 0 as LEFT.
     */
    private const val DEFAULT_ALIGNMENT = 0 // LEFT
    /**
     * This one is stored and returned as raw px; nothing here converts it by density.
     */
    private const val DEFAULT_FLOATING_TEXT_SIZE_PX = 56f
    private const val DEFAULT_FLOATING_PRIMARY_COLOR = Color.WHITE

    private fun prefs(context: Context) = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * 如果 sp 文件中的键不存在，则使用默认值初始化歌词样式相关的项目
     */
    fun initDefaults(context: Context) {
        val p = prefs(context)
        // Missing keys are gathered into one editor and written with a single apply(); keys that
        // already exist keep the values already saved.
        val editor = p.edit()
        if (!p.contains(KEY_FLOATING_TEXT_SIZE_PX)) editor.putFloat(KEY_FLOATING_TEXT_SIZE_PX, DEFAULT_FLOATING_TEXT_SIZE_PX)
        if (!p.contains(KEY_CURRENT_TEXT_SIZE_SP)) editor.putFloat(KEY_CURRENT_TEXT_SIZE_SP, DEFAULT_CURRENT_TEXT_SIZE_SP)
        if (!p.contains(KEY_NEXT_TEXT_SIZE_SP)) editor.putFloat(KEY_NEXT_TEXT_SIZE_SP, DEFAULT_NEXT_TEXT_SIZE_SP)
        if (!p.contains(KEY_CURRENT_COLOR)) editor.putInt(KEY_CURRENT_COLOR, DEFAULT_COLOR)
        if (!p.contains(KEY_NEXT_COLOR)) editor.putInt(KEY_NEXT_COLOR, DEFAULT_COLOR)
        if (!p.contains(KEY_ALIGNMENT)) editor.putInt(KEY_ALIGNMENT, DEFAULT_ALIGNMENT)
        if (!p.contains(KEY_FLOATING_PRIMARY_COLOR)) editor.putInt(KEY_FLOATING_PRIMARY_COLOR, DEFAULT_FLOATING_PRIMARY_COLOR)
        editor.apply()
    }

    // Floating getters/setters (store raw px float)
    fun getFloatingTextSizePx(context: Context): Float = prefs(context).getFloat(KEY_FLOATING_TEXT_SIZE_PX, DEFAULT_FLOATING_TEXT_SIZE_PX)
    /**
     * The float is saved exactly as given, with no range check, so zero or negative sizes are
     * kept.
     */
    fun setFloatingTextSizePx(context: Context, valuePx: Float) { prefs(context).edit().putFloat(KEY_FLOATING_TEXT_SIZE_PX, valuePx).apply() }

    fun getFloatingPrimaryColor(context: Context): Int = prefs(context).getInt(KEY_FLOATING_PRIMARY_COLOR, DEFAULT_FLOATING_PRIMARY_COLOR)
    fun setFloatingPrimaryColor(context: Context, color: Int) { prefs(context).edit().putInt(KEY_FLOATING_PRIMARY_COLOR, color).apply() }

    fun getCurrentTextSizeSp(context: Context): Float = prefs(context).getFloat(KEY_CURRENT_TEXT_SIZE_SP, DEFAULT_CURRENT_TEXT_SIZE_SP)
    fun setCurrentTextSizeSp(context: Context, valueSp: Float) { prefs(context).edit().putFloat(KEY_CURRENT_TEXT_SIZE_SP, valueSp).apply() }

    fun getNextTextSizeSp(context: Context): Float = prefs(context).getFloat(KEY_NEXT_TEXT_SIZE_SP, DEFAULT_NEXT_TEXT_SIZE_SP)
    fun setNextTextSizeSp(context: Context, valueSp: Float) { prefs(context).edit().putFloat(KEY_NEXT_TEXT_SIZE_SP, valueSp).apply() }

    fun getCurrentColor(context: Context): Int = prefs(context).getInt(KEY_CURRENT_COLOR, DEFAULT_COLOR)
    fun setCurrentColor(context: Context, color: Int) { prefs(context).edit().putInt(KEY_CURRENT_COLOR, color).apply() }

    fun getNextColor(context: Context): Int = prefs(context).getInt(KEY_NEXT_COLOR, DEFAULT_COLOR)
    fun setNextColor(context: Context, color: Int) { prefs(context).edit().putInt(KEY_NEXT_COLOR, color).apply() }

    fun getAlignment(context: Context): Int = prefs(context).getInt(KEY_ALIGNMENT, DEFAULT_ALIGNMENT)
    fun setAlignment(context: Context, alignment: Int) { prefs(context).edit().putInt(KEY_ALIGNMENT, alignment).apply() }

    /** 将保存的样式应用到给定的 LyricView 上 */
    fun applyTo(context: Context, lyricView: LyricView) {
        val displayMetrics = context.resources.displayMetrics
        // scaledDensity includes the user's font-size setting, so the sp sizes follow it; for
        // example, 22 sp at a scaledDensity of 3.0 gives 66 px.
        val scaledDensity = displayMetrics.scaledDensity

        val curSp = getCurrentTextSizeSp(context)
        val nextSp = getNextTextSizeSp(context)
        lyricView.setCurrentLineTextSize(spToPx(curSp, scaledDensity))
        lyricView.setNextLineTextSize(spToPx(nextSp, scaledDensity))

        lyricView.setCurrentLineColor(getCurrentColor(context))
        lyricView.setNextLineColor(getNextColor(context))

        val align = getAlignment(context)
        // Any code other than 1 or 2, such as 5, falls to LEFT instead of failing.
        val alignEnum = when (align) {
            1 -> LyricView.Alignment.CENTER
            2 -> LyricView.Alignment.RIGHT
            else -> LyricView.Alignment.LEFT
        }
        lyricView.alignment = alignEnum
    }

    // helper
    private fun spToPx(sp: Float, density: Float): Float = sp * density
}
