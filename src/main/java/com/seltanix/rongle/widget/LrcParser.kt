package com.seltanix.rongle.widget

import java.io.File
import java.io.IOException

/**
 * LRC 歌词文件解析，供悬浮歌词与动画歌词使用。
 */
object LrcParser {

    data class LrcLine(val time: Long, val text: String)

    // [mm:ss], [mm:ss.xx] or [mm:ss.xxx]; metadata tags such as [ti:...] do not match.
    private val timeTag = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /**
     * Returns null when the file can't be read. A line may carry several leading time tags, each
     * giving one entry; blank texts are skipped. The result is sorted by time, and the sort is
     * stable, so a translation written after its original at the same time stays right after it.
     */
    fun parseLrcFile(path: String): List<LrcLine>? {
        val file = File(path)
        if (!file.isFile) return null
        val lines = try { file.readLines(Charsets.UTF_8) } catch (e: IOException) { return null }
        val result = ArrayList<LrcLine>()
        for (line in lines) {
            val times = ArrayList<Long>()
            var rest = line.trim()
            while (true) {
                val match = timeTag.matchAt(rest, 0) ?: break
                val (min, sec, frac) = match.destructured
                // Fractions are read as written: "5" is 500 ms, "34" is 340 ms, "345" is 345 ms.
                val fracMs = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').toLong()
                times.add(min.toLong() * 60_000L + sec.toLong() * 1000L + fracMs)
                rest = rest.substring(match.range.last + 1)
            }
            val text = rest.trim()
            if (times.isEmpty() || text.isEmpty()) continue
            times.forEach { result.add(LrcLine(it, text)) }
        }
        return result.sortedBy { it.time }
    }
}
