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
        BmLogger.clearAllLogs()
        BmLogger.warn("Player", "buffer <low>", IllegalStateException("stall"))

        val entry = LogReader.filterLogsByTag("Player").single()
        assertEquals("bm_1", entry.id)
        assertEquals("WARN", entry.level)
        assertEquals("buffer <low>", entry.message)
        assertEquals(entry, LogReader.findLogById("bm_1"))
        assertTrue(entry.throwable!!.contains("stall"))
    }
}
