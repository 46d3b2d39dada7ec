/*
 * Calls LogicalCode's song, cover and lyric lookups against the server and checks the parsed daten
 * fields.
 */
package com.seltanix.rongle.toolkit

import com.seltanix.rongle.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// LogicalCode reads the server's song, cover and lyric answers; an unknown song gives no data.
@RunWith(RobolectricTestRunner::class)
class LogicalCodeTest {
    @Test
    fun parsesSongCoverAndLyricAnswers() {
        AppRun.online()
        val song = LogicalCode.getCoolData("100002", "exhigh")!!.daten!!
        assertEquals("Paper Boats" to "Mira Hale", song.name to song.artistName)
        // The requested quality is carried into the song's URL.
        assertTrue(song.url!!.contains("quality=exhigh"))
        assertTrue(LogicalCode.getCloudPic("100002")!!.daten!!.pic!!.isNotEmpty())
        assertTrue(LogicalCode.getCoolLyric("100002")!!.daten!!.lyric!!.startsWith("[00:00.00]Paper boats"))
        // An unknown id still gives a parsed answer, but its daten is null.
        assertNull(LogicalCode.getCloudData("999999", "standard")!!.daten)
    }
}
