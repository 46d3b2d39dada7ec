/*
 * Checks that mergeLyrics puts each translated line straight after the original line with the same
 * timestamp, and that the output ends with four empty lines in three-digit milliseconds, 10 ms
 * apart, starting at the last timestamp.
 */
package bm.component

import org.junit.Assert.assertEquals
import org.junit.Test

class LyricsMergerTest {
    @Test
    fun translationLinesFollowTheirOriginalsUnderTheSameTimestamp() {
        val merged = LyricsMerger.mergeLyrics(
            original = "[00:01.00]Hello\n[00:02.50]World",
            translated = "[00:01.00]你好\n[00:02.50]世界"
        )
        assertEquals(
            listOf(
                "[00:01.00]Hello", "[00:01.00]你好", "[00:02.50]World", "[00:02.50]世界",
                "[00:02.500]", "[00:02.510]", "[00:02.520]", "[00:02.530]"
            ),
            merged.lines()
        )
    }
}
