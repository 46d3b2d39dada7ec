/*
 * Starts the player with two songs and checks the lyric view against playback time, touch and the
 * style panel. Lyrics for 100001 are first saved to a local file, then parsed into three timed
 * lines. Playback moves the current line, a tap on a line seeks to that line's time, and style
 * changes show both in the view and in LrcStyleManager's stored values. Time moves only through
 * PlayerRun.advance and until.
 */
package com.seltanix.rongle.fragment.player

import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.player.PlayerRun.advance
import com.seltanix.rongle.fragment.player.PlayerRun.player
import com.seltanix.rongle.fragment.player.PlayerRun.playingNow
import com.seltanix.rongle.fragment.player.PlayerRun.until
import com.seltanix.rongle.util.LrcStyleManager
import com.seltanix.rongle.util.LyricFetcher
import com.seltanix.rongle.widget.LyricView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

// Lyrics on the player tab: fetched from the stand-in and shown, the current line follows playback, a tapped line seeks, the style sheet applies and is kept.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class LyricsTest {
    @Test
    fun lyricsAreFetchedFollowPlaybackSeekOnTapAndTakeTheirStyle() {
        val (main, view) = PlayerRun.start("100001", "100002")
        val lyrics = view.findViewById<LyricView>(R.id.lyric_view)
        // Waits until a local lyric path is given for source CoolMe and song 100001.
        val path = until { LyricFetcher.getLocalLyricPath(AppRun.context, "CoolMe", "100001") }
        assertNotNull(path)
        assertTrue(File(path!!).readText().contains("[00:01.00]我们慢慢往前走"))
        assertNotNull(until { lyrics.getRawLyric()?.takeIf { "晨光落在小路上" in it } })
        // The second line starts at 1 s and the last at 2 s, as the checks below show.
        assertEquals(3, lyrics.getLyricLineCount())

        view.findViewById<View>(R.id.lyrics_button).performClick()
        view.findViewById<View>(R.id.play_pauseLayout).performClick()
        assertTrue(playingNow("100001"))
        // Past 1200 ms plus 200 ms more, playback sits between the 1 s and 2 s lines, so the
        // current index is 1.
        until { player.currentPosition.takeIf { it > 1200 } }
        advance(200)
        assertEquals(1, lyrics.currentLineIndex)

        // pause, then tap below the last line: playback moves to that line's time
        view.findViewById<View>(R.id.play_pauseLayout).performClick()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Half the width across and 2 px above the bottom lands on the last line.
            lyrics.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, lyrics.width / 2f, lyrics.height - 2f, 0))
        }
        advance(100)
        // The tap seeks to the last line's time, 2000 ms, so the index becomes 2.
        assertEquals(2000L, player.currentPosition)
        assertEquals(2, lyrics.currentLineIndex)

        // the style sheet: a bigger current line, centred, in the second colour
        view.findViewById<View>(R.id.lrc_style).performClick()
        advance(300)
        val size = lyrics.getCurrentLineTextSize()
        // One tap on increase adds 2 sp to the current line.
        main.findViewById<View>(R.id.card_current_increase).performClick()
        main.findViewById<View>(R.id.ll_align_center).performClick()
        main.findViewById<RecyclerView>(R.id.rv_current_lyric_color).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // scaledDensity turns sp into the pixels getCurrentLineTextSize returns; at a density of
        // 2, the 2 sp step adds 4 px.
        val sp = main.resources.displayMetrics.scaledDensity
        assertEquals(size + 2 * sp, lyrics.getCurrentLineTextSize(), 0.01f)
        assertEquals(LyricView.Alignment.CENTER, lyrics.alignment)
        // The colour is read by reflection from the private currentPaint field.
        val paint = LyricView::class.java.getDeclaredField("currentPaint").apply { isAccessible = true }.get(lyrics) as Paint
        assertEquals(Color.parseColor("#1DB954"), paint.color)
        // The stored size is in sp: the old pixel size divided by sp, plus 2.
        assertEquals(size / sp + 2, LrcStyleManager.getCurrentTextSizeSp(main), 0.01f)
        // Centre alignment is stored as 1.
        assertEquals(1, LrcStyleManager.getAlignment(main))
        assertEquals(Color.parseColor("#1DB954"), LrcStyleManager.getCurrentColor(main))
    }
}
