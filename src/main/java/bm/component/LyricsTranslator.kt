/*
 * Translates text through MyMemoryApiClient on the IO dispatcher and handles two kinds of input.
 * If the first non-blank line starts with a bracketed timestamp, each line is parsed into a
 * timestamp and its content. The contents are sent in batches of at most 450 characters, and the
 * rebuilt result is cleaned and merged with the original through LyricsMerger. Any other text is
 * packed into chunks by paragraph, then by line, then by character, and each chunk is translated
 * on its own. A failed request yields an empty string, so a failure drops text instead of
 * throwing.
 */
package bm.component

import bm.component.network.MyMemoryApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LyricsTranslator {

    /**
     * Translate a raw lyrics/plain text **or** a full LRC lyrics string using MyMemory.
     *
     * It safely splits long texts into chunks to avoid API limits and joins the results back
     */
    suspend fun translate(text: String, langFrom: String = "en", langTo: String = "zh-CN"): String =
        withContext(Dispatchers.IO) {
            // With the default arguments this builds "en|zh-CN".
            val langPair = langFrom + "|" + langTo
            val cleaned = text.trim()
            // Blank input returns "" without making any network call.
            if (cleaned.isBlank()) return@withContext ""

            // If it LOOKS like synced lyrics, translate only the content parts
             if (looksLikeTimestampLyrics(cleaned)) {
             // The timestamped translation and the original are both passed through
             // cleanLyricsText before they are merged.
             val translatedRaw = translateTimestampLyrics(cleaned, langPair)
             val originalClean = LyricsMerger.cleanLyricsText(cleaned)
             val translatedClean = LyricsMerger.cleanLyricsText(translatedRaw)

             return@withContext LyricsMerger.mergeLyrics(
                 original = originalClean,
                 translated = translatedClean
             )
         }


            // Plain lyrics / text -> translate directly with safe chunking
            val chunks = splitToSafeChunks(cleaned)
            val out = StringBuilder()
            for (part in chunks) {
                val t = translatePlainText(part,langPair)
                // A blank result, which includes a failed request, is skipped, so the output can
                // silently lose chunks.
                if (t.isBlank()) continue
                if (out.isNotEmpty()) out.append('\n')
                out.append(t)
            }
            out.toString().trim()
        }

    fun looksLikeTimestampLyrics(text: String): Boolean {
        // Only the first non-blank line decides the format, so a leading header such as
        // "[ar:Name]" makes the whole text count as plain.
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return false
        return extractTimestamp(firstLine.trim()) != null
    }

    private fun extractTimestamp(line: String): String? {
        val start = line.indexOf('[')
        val end = line.indexOf(']')
        // The '[' must be at index 0, and the first ']' must come after it.
        if (start != 0 || end <= start) return null

        val ts = line.substring(start + 1, end).trim() // mm:ss.xx یا mm:ss.xxx
        val parts = ts.split(":", limit = 2)
        if (parts.size != 2) return null
        val secParts = parts[1].split(".", limit = 2)
        if (secParts.size != 2) return null
        // Minutes and seconds must have exactly two characters each, and the fraction must have
        // two or three. So "[01:23.45]" and "[01:23.456]" pass, while "[1:23.45]" and "[01:23]"
        // are rejected.
        if (parts[0].length != 2) return null
        if (secParts[0].length != 2) return null
        if (secParts[1].length != 2 && secParts[1].length != 3) return null

        return ts
    }

    private fun stripTimestamp(line: String): String {
        // Everything up to the first ']' is removed, so any further bracketed tags stay in the
        // content.
        val closeIndex = line.indexOf(']')
        return if (closeIndex >= 0) line.substring(closeIndex + 1).trim() else line.trim()
    }
        private suspend fun translatePlainText(text: String, langPair: String): String {
            // Any exception becomes "", which callers read as "no translation".
            return try {
                val r = MyMemoryApiClient.service.translate(text, langPair)
                r.responseData?.translatedText?.trim().orEmpty()
            } catch (_: Exception) {
                ""
            }
        }

    private suspend fun translateTimestampLyrics(
        original: String,
        langPair: String
    ): String {

        data class LyricLine(val ts: String, val content: String)

        val lines = original
            .lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val ts = extractTimestamp(line) ?: return@mapNotNull null
                LyricLine(ts = ts, content = stripTimestamp(line))
            }
            .toList()

        if (lines.isEmpty()) return ""

        // The slots are indexed in parallel with lines, so each translation stays attached to its
        // own timestamp.
        val translatedContents = Array(lines.size) { "" }

        // MyMemory safe limit
        val maxChars = 450

        var i = 0
        while (i < lines.size) {
            // build a safe batch of consecutive lines
            var end = i
            var batchLen = 0
            while (end < lines.size) {
                val lineLen = lines[end].content.length
                // For example, contents of 200, 200 and 100 characters give 200, then 401, then
                // 502, which is over 450. The batch stops after two lines.
                val add = if (end == i) lineLen else (1 + lineLen) // + '\n'
                if (batchLen + add > maxChars) break
                batchLen += add
                end++
            }

            // A line whose content is longer than 450 characters still moves the loop forward, as
            // a batch of one.
            if (end == i) {
                // a single very long line -> translate it alone
                end = (i + 1).coerceAtMost(lines.size)
            }

            val batch = lines.subList(i, end)
            val joined = batch.joinToString("\n") { it.content }
            val t = translatePlainText(joined, langPair)
            val tLines = t.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList()

            // The translation is accepted only if it splits into the same number of non-blank
            // lines. The lines are then assigned by position. Any mismatch, including a batch that
            // contains an empty content line, triggers per-line requests.
            if (tLines.size == batch.size) {
                for (k in batch.indices) {
                    translatedContents[i + k] = tLines[k]
                }
            } else {
                // fallback: translate each line individually to preserve alignment
                for (k in batch.indices) {
                    val c = batch[k].content
                    if (c.isBlank()) {
                        translatedContents[i + k] = ""
                    } else {
                        translatedContents[i + k] = translatePlainText(c, langPair)
                    }
                }
            }

            i = end
        }

        // Every timestamp is written again, so a line with no translation comes out as a bare
        // "[ts]".
        return buildString {
            for (idx in lines.indices) {
                val ts = lines[idx].ts
                val content = translatedContents[idx].trim()
                append('[').append(ts).append(']')
                if (content.isNotBlank()) append(content)
                append('\n')
            }
        }.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }
    /**
     * Split text into chunks that are safe for MyMemory usage.
     * Prefers splitting near paragraph / line boundaries.
     */
    fun splitToSafeChunks(text: String, maxChars: Int = 450): List<String> {
        val cleaned = text.trim()
        // Text that fits in maxChars is returned as a single chunk, even if it is empty.
        if (cleaned.length <= maxChars) return listOf(cleaned)

        val chunks = ArrayList<String>()

        // First split into paragraphs; then pack them into chunks under maxChars.
        val paragraphs = cleaned.split("\n\n")
        val buf = StringBuilder()

        // Adds the trimmed buffer as a chunk only when it is non-blank, then always clears it.
        fun flushBuf() {
            val v = buf.toString().trim()
            if (v.isNotBlank()) chunks.add(v)
            buf.clear()
        }

        for (p in paragraphs) {
            val para = p.trim()
            if (para.isBlank()) continue

            // If a single paragraph is already too long, split by lines
            if (para.length > maxChars) {
                val lines = para.split("\n")
                for (ln in lines) {
                    val line = ln.trim()
                    if (line.isBlank()) continue
                    // If a single line is too long, hard-split by characters
                    if (line.length > maxChars) {
                        // The buffer is flushed first so that earlier lines stay in order before
                        // the pieces.
                        flushBuf()
                        var s = 0
                        while (s < line.length) {
                            // A 1000-character line is cut into the ranges 0–450, 450–900 and
                            // 900–1000.
                            val e = (s + maxChars).coerceAtMost(line.length)
                            val piece = line.substring(s, e).trim()
                            if (piece.isNotBlank()) chunks.add(piece)
                            s = e
                        }
                        continue
                    }

                    // pack line into buffer
                    if (buf.isNotEmpty() && buf.length + 1 + line.length > maxChars) flushBuf()
                    if (buf.isNotEmpty()) buf.append('\n')
                    buf.append(line)
                }
                // After an oversized paragraph is split, the next paragraph always starts a new
                // chunk.
                flushBuf()
            } else {
                // pack paragraph into buffer (keep paragraph breaks when possible)
                if (buf.isNotEmpty() && buf.length + 2 + para.length > maxChars) flushBuf()
                if (buf.isNotEmpty()) buf.append("\n\n")
                buf.append(para)
            }
        }

        // This flush emits whatever was packed after the last earlier flush.
        flushBuf()
        return chunks
    }
}
