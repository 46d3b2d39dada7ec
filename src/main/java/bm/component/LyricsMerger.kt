/*
 * Merges original and translated lyrics line by line, then appends a short timestamp trailer.
 * mergeLyrics pairs lines by index, trims them, skips pairs where both are blank, and puts each
 * original above its translation. It then uses extractTimestampMs to find the last line that
 * starts with a bracketed time, and formatTimestamp to append that time plus 0, 10, 20 and 30 ms.
 */
package bm.component

/**
 * 歌词合并工具类
 * 专门处理翻译歌词与原始歌词的逐行合并
 */
object LyricsMerger {

    /**
     * 核心逻辑：逐行合并原始歌词和翻译歌词
     * 确保逐行对应，避免因空行导致的行号偏移
     *
     * @param original 原始歌词文本
     * @param translated 翻译后的歌词文本
     * @return 合并后的歌词文本，原文在前，翻译另起一行
     */
    fun mergeLyrics(original: String, translated: String): String {
        // With one side blank there is nothing to pair, so the other text is returned untrimmed
        // and without a trailer.
        if (original.isBlank()) {
            return translated
        }

        if (translated.isBlank()) {
            return original
        }

        // 按行分割原始歌词
        val originalLines = original.split('\n')
        // Lines are matched by position, so a blank line keeps its slot: "a\n\nb" with "A\n\nB"
        // merges to "a\nA\nb\nB".
        val translatedLines = translated.split('\n')

        val mergedLyrics = StringBuilder()

        // 以两个数组中较长的长度为最大索引
        val maxLength = maxOf(originalLines.size, translatedLines.size)

        // 遍历所有索引位置
        for (index in 0 until maxLength) {
            // 获取原始和翻译歌词的当前行
            val originalLine = originalLines.getOrNull(index)?.trim() ?: ""
            // getOrNull pads the shorter text with empty lines, so the longer side's extra lines
            // still appear alone.
            val translatedLine = translatedLines.getOrNull(index)?.trim() ?: ""

            // 如果两行都为空，则跳过
            if (originalLine.isBlank() && translatedLine.isBlank()) continue

            // 添加原始歌词（如果不为空）
            if (originalLine.isNotBlank()) {
                mergedLyrics.append(originalLine)
            }

            // 添加翻译歌词（如果不为空）
            if (translatedLine.isNotBlank()) {
                // 如果原始歌词也存在，确保翻译歌词在新行
                if (originalLine.isNotBlank() && mergedLyrics.isNotEmpty() && mergedLyrics.last() != '\n') {
                    // This newline puts the translation on its own line below the original.
                    mergedLyrics.append("\n")
                }
                mergedLyrics.append(translatedLine)
            }

            // 如果这两行中有任何一行不为空，添加换行符
            // 这样可以确保每个有效行都以换行结束
            mergedLyrics.append("\n")
        }

        // 处理最终结果，移除首尾多余空白
        val result = mergedLyrics.toString().trim()

        // 根据最后一个时间戳追加时间戳行
        val bracketContent = result
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapNotNull(::extractTimestampMs)
            .lastOrNull() ?: return result

        // Example: a last timestamp of "[01:02.34]" gives 62340, adding "[01:02.340]" through
        // "[01:02.370]", each on a new line.
        return buildString {
            append(result)
            append(formatTimestamp(bracketContent))
            append(formatTimestamp(bracketContent + 10))
            append(formatTimestamp(bracketContent + 20))
            append(formatTimestamp(bracketContent + 30))
            append("")
        }
    }

    /**
     * Trims only line ends and drops blank lines, so leading spaces survive.
     */
    fun cleanLyricsText(text: String): String {
        // 移除所有空行，保留有效的歌词行
        return text
            .lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .joinToString(separator = "\n")
    }

    private fun extractTimestampMs(line: String): Long? {
        val start = line.indexOf('[')
        val end = line.indexOf(']')
        // Only a line whose first character is '[' qualifies, and the first ']' closes the tag.
        if (start != 0 || end <= start) return null

        val content = line.substring(start + 1, end).trim()
        val minuteSecondParts = content.split(':', limit = 2)
        if (minuteSecondParts.size != 2) return null

        val minutes = minuteSecondParts[0].toIntOrNull() ?: return null
        val secondMillisecondParts = minuteSecondParts[1].split('.', limit = 2)
        if (secondMillisecondParts.size != 2) return null

        val seconds = secondMillisecondParts[0].toIntOrNull() ?: return null
        val fractional = secondMillisecondParts[1]
        val millisecondsRaw = fractional.toIntOrNull() ?: return null
        // Two digits mean hundredths and are scaled to milliseconds below.
        if (fractional.length != 2 && fractional.length != 3) return null

        // 两位小数按百分之一秒处理
        val milliseconds = if (fractional.length == 2) millisecondsRaw * 10 else millisecondsRaw
        return minutes * 60_000L + seconds * 1000L + milliseconds
    }

    private fun formatTimestamp(valueMs: Long): String {
        // Negatives clamp to zero, and minutes never roll into hours, so 3600000 prints as
        // "[60:00.000]".
        val safeValue = valueMs.coerceAtLeast(0L)
        val totalSeconds = safeValue / 1000
        val minutes = (totalSeconds / 60).toInt()
        val seconds = (totalSeconds % 60).toInt()
        val milliseconds = (safeValue % 1000).toInt()
        return String.format("\n[%02d:%02d.%03d]", minutes, seconds, milliseconds)
    }
}
