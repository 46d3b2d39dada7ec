package com.seltanix.rongle.util

/**
 * [LyricTranslateTool.suggest] 的结果：提示文字，以及是否建议翻译。
 */
data class TranslationSuggestion(
    val message: String,
    val needsTranslation: Boolean
)
