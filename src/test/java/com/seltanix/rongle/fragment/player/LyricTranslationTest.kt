/*
 * Plays a song whose lyrics are in English, opens the player tab and taps translate, then checks
 * the hint toast and the merged lyric text. holdPlaybackWhenPlaying wraps the tap that starts
 * playback and returns a release function, which is called at the end.
 */
package com.seltanix.rongle.fragment.player

import android.view.View
import android.view.ViewGroup
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.widget.LyricView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// The player's lyrics screen: translate suggests it for English lyrics, then shows each line with its translation.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class LyricTranslationTest {
    @Test
    fun englishLyricsAreTranslatedLineByLineUnderTheirTimestamps() {
        AppRun.online()
        AppRun.signIn()
        val main = AppRun.start() as MainActivity
        // The song is found by its title anywhere in the window's view tree.
        val release = AppRun.holdPlaybackWhenPlaying { AppRun.tap(AppRun.waitFor { AppRun.findText(main.window.decorView, "Paper Boats") }!!) }
        (main.binding.bottomNavigation.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        val player = main.supportFragmentManager.findFragmentByTag("tag_player")!!.requireView()
        val lyrics = player.findViewById<LyricView>(R.id.lyric_view)
        AppRun.waitFor { lyrics.getRawLyric()?.takeIf { it.contains("Paper boats on the river") } }!!

        player.findViewById<View>(R.id.lyrics_button).performClick()
        player.findViewById<View>(R.id.translate_content).performClick()
        // The toast is already shown right after the tap, before the merged text arrives.
        assertEquals("歌词主要为英文，建议翻译成中文", ShadowToast.getTextOfLatestToast())
        val merged = AppRun.waitFor { lyrics.getRawLyric()?.takeIf { it.contains("[zh-CN]") } }!!
        // Each original line is followed by a line with the same timestamp and a [zh-CN] tag; here
        // the tagged text equals the source line, so this checks order and tagging.
        assertEquals(
            listOf(
                "[00:00.00]Paper boats on the river", "[00:00.00][zh-CN] Paper boats on the river",
                "[00:01.00]Carry all we never said", "[00:01.00][zh-CN] Carry all we never said"
            ),
            merged.lines().take(4)
        )
        assertEquals(View.GONE, player.findViewById<View>(R.id.translate_loading).visibility)
        release()
    }
}
