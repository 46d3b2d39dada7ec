/*
 * Holds the translated text, or null when the reply lacks it.
 */
package bm.component.network

data class MyMemoryResponseData(
    val translatedText: String? = null
)
