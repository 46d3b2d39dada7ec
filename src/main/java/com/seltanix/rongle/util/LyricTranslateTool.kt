/*
 * Judges whether lyrics need translating into Chinese by counting CJK ideographs and ASCII
 * letters, and returns a message with a flag; toastSuggestion shows that message as a short toast
 * and passes the flag back.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.widget.Toast

object LyricTranslateTool {
    fun suggest(rawLyric: String?, hasBilingualTranslation: Boolean): TranslationSuggestion {
        if (hasBilingualTranslation) {
            return TranslationSuggestion("当前歌词已包含中英对照，一般不需要再翻译", false)
        }
        if (rawLyric.isNullOrBlank()) {
            return TranslationSuggestion("当前没有可检测的歌词内容", false)
        }

        // Counts characters from U+4E00 to U+9FFF; punctuation, digits and other scripts count
        // toward neither total.
        val chineseCount = rawLyric.count { it in '一'..'\u9FFF' }
        val englishCount = rawLyric.count { it in 'A'..'Z' || it in 'a'..'z' }

        return when {
            englishCount == 0 && chineseCount == 0 ->
                TranslationSuggestion("歌词内容不足，无法判断是否需要翻译", false)
            englishCount > 0 && chineseCount == 0 ->
                TranslationSuggestion("歌词主要为英文，建议翻译成中文", true)
            chineseCount > 0 && englishCount == 0 ->
                TranslationSuggestion("歌词主要为中文，通常不需要翻译", false)
            // Reached only when both counts are positive; 30 letters and 10 ideographs gives 30 >
            // 20, so translation is suggested, while 20 and 10 falls to the mixed case.
            englishCount > chineseCount * 2 ->
                TranslationSuggestion("歌词以英文为主，建议翻译成中文", true)
            chineseCount > englishCount * 2 ->
                TranslationSuggestion("歌词以中文为主，通常不需要翻译", false)
            else ->
                TranslationSuggestion("歌词中英混合，可按需选择是否翻译", false)
        }
    }

    fun toastSuggestion(context: Context, rawLyric: String?, hasBilingualTranslation: Boolean): Boolean {
        val suggestion = suggest(rawLyric, hasBilingualTranslation)
        Toast.makeText(context, suggestion.message, Toast.LENGTH_SHORT).show()
        return suggestion.needsTranslation
    }
}
