/*
 * Writes entries with BmLogger into a temporary folder and reads them back through LogReader. The
 * first test covers one warning with its throwable, looked up by tag and by id. The second test
 * covers filtering by level, word and time range, and the JSON export.
 */
package com.seltanix.rongle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LogReaderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun readsBackWhatBmLoggerWrote() {
        BmLogger.init(baseDir = tmp.root)
        // Clearing first makes the first entry's id bm_1, which both tests expect.
        BmLogger.clearAllLogs()
        BmLogger.warn("Player", "buffer <low>", IllegalStateException("stall"))

        val entry = LogReader.filterLogsByTag("Player").single()
        assertEquals("bm_1", entry.id)
        assertEquals("WARN", entry.level)
        // The angle brackets come back unchanged in the message.
        assertEquals("buffer <low>", entry.message)
        assertEquals(entry, LogReader.findLogById("bm_1"))
        assertTrue(entry.throwable!!.contains("stall"))
    }

    @Test
    fun filtersByLevelWordAndTimeAndExportsAJsonArray() {
        BmLogger.init(baseDir = tmp.root)
        BmLogger.clearAllLogs()
        val before = System.currentTimeMillis()
        BmLogger.info("Download", "saved song 7")
        bmLog(LogLevel.ERROR, "Player", { "decoder missing" })

        assertEquals(listOf("Player"), LogReader.filterLogsByLevel(LogLevel.ERROR).map { it.tag })
        // Lowercase "song" in the message matches the uppercase query, so the search ignores case.
        assertEquals(listOf("bm_1"), LogReader.searchLogs("SONG").map { it.id })
        assertEquals(2, LogReader.filterLogsByTimeRange(before, System.currentTimeMillis()).size)
        // Both entries were written at or after before, so a range ending at before - 1 matches
        // neither.
        assertEquals(0, LogReader.filterLogsByTimeRange(0, before - 1).size)

        val out = tmp.newFile("export.json")
        assertTrue(LogReader.exportLogsToFile(out))
        val exported = com.google.gson.JsonParser.parseString(out.readText()).asJsonArray
        // Index 1 is the second entry written, the ERROR from bmLog, so the export keeps write
        // order.
        assertEquals("decoder missing", exported[1].asJsonObject["message"].asString)
    }
}
