/*
 * Converts a JSON array of timed lyric lines into an LRC text file, one "[mm:ss.xx]text" line per
 * item, and reports the outcome as a returned message instead of throwing.
 */
package com.seltanix.rongle.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedWriter
import java.io.FileWriter
import java.io.IOException
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

object LyricAnalysis {
    @JvmStatic
    fun writeLrcFile(lrcData: String, fileName: String): String {
        try {
            // 解析lrcData到List<LyricItem>对象
            val gson = Gson()
            val type = object : TypeToken<List<LyricItem>>() {}.type
            // Blank or "null" input makes Gson return null, which throws here and ends in the JSON
            // error message.
            val items: List<LyricItem> = gson.fromJson(lrcData, type)

            // 构建LRC文件内容
            val sb = StringBuilder()
            for (item in items) {
                val time = formatTimeToLrcFormat(item.time)
                sb.append("[$time]${item.lineLyric}\n")
            }

            // 将内容写入文件
            BufferedWriter(FileWriter(fileName)).use { writer ->
                writer.write(sb.toString())
            }

            return "LRC file created successfully."

        } catch (e: IOException) {
            return "Error writing to file: ${e.message}"
        } catch (e: Exception) {
            return "Error processing JSON data: ${e.message}"
        }
    }

    /**
     * 把时间部分秒(double)格式化为 LRC 时间格式 mm:ss.xx
     */
    private fun formatTimeToLrcFormat(seconds: Double): String {
        // Rounds to hundredths first, then splits the value: 75.456 s gives 7546 cents, which is 1
        // minute, 15 seconds and 46 cents, so "01:15.46". Minutes are not capped, so 6000 s gives
        // "100:00.00".
        val totalCents = (seconds * 100).roundToInt()
        val secs = (totalCents / 100) % 60
        val cents = totalCents % 100
        val mins = totalCents / 6000
        return String.format("%02d:%02d.%02d", mins, secs, cents)
    }
}
