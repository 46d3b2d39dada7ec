package bm.component

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.StandInServer

// LyricsTranslator against the MyMemory stand-in, which marks each line with the target language.
class LyricsTranslatorTest {
    @Test
    fun longPlainTextGoesInSafeChunks() = runBlocking {
        StandInServer.ensureStarted()
        val verse = "x".repeat(300)
        assertEquals("[zh-CN] $verse\n[zh-CN] $verse", LyricsTranslator.translate("$verse\n\n$verse"))
        // A long line after a short one: the short line's chunk comes first.
        val line = "y".repeat(500)
        assertEquals("[zh-CN] a\n[zh-CN] ${line.take(450)}\n[zh-CN] ${line.drop(450)}", LyricsTranslator.translate("a\n$line"))
    }
}
