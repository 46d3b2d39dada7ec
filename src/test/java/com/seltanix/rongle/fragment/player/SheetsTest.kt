/*
 * Drives the player tab through its more-menu sheets in one test, in a fixed order where each step
 * uses state left by the one before. Speed is set first, and the skip it needs leaves 100002
 * playing, so the download step targets that song. The sleep timer comes last because it pauses
 * playback. Time moves only through PlayerRun.advance, which steps the main and playback loopers
 * 10 ms at a time, while until also sleeps real time so background threads (stream, file writes)
 * can finish.
 */
package com.seltanix.rongle.fragment.player

import android.app.AppOpsManager
import android.os.Environment
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.player.PlayerRun.advance
import com.seltanix.rongle.fragment.player.PlayerRun.player
import com.seltanix.rongle.fragment.player.PlayerRun.playingNow
import com.seltanix.rongle.fragment.player.PlayerRun.tapText
import com.seltanix.rongle.fragment.player.PlayerRun.until
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.widget.TimeScaleView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

// The player's sheets: speed, sleep timer, quality switch, and download of the current song (shown in the library's downloads).
@RunWith(RobolectricTestRunner::class)
// (the sleep timer reads System.currentTimeMillis, which follows the host's clock only in instrumented classes)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3", "com.seltanix.rongle.util.MusicPlayerManager"])
class SheetsTest {
    @Test
    fun speedTimerQualityAndDownloadSheetsAct() {
        // Only 100001 and 100002 are queued, with 100001 saved as the present song; nothing plays
        // until the play/pause tap below.
        val (main, view) = PlayerRun.start("100001", "100002")
        val content = main.findViewById<View>(android.R.id.content)
        view.findViewById<View>(R.id.play_pauseLayout).performClick()
        // playingNow polls for up to 10 s until the stream URL's id, the saved present song and
        // isPlaying all agree.
        assertTrue(playingNow("100001"))

        // speed 1.5x (the host's audio track takes a whole song at once, so it shows from the next song)
        view.findViewById<View>(R.id.more_button).performClick()
        // tapText first steps 300 ms so the sheet is laid out, then clicks the first shown text
        // that matches, climbing to a parent with a click listener.
        tapText(content, "倍速播放")
        tapText(content, "1.5x")
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals(1.5f, AppSettingsManager.getPlaybackSpeed(main))
        // skip returns only once a new MediaItem instance is playing and matches the present song;
        // next in queue order after 100001 is 100002.
        assertEquals("100002", PlayerRun.skip(view.findViewById(R.id.next_button)))
        // 300 ms lets the new song settle before the starting position is sampled.
        advance(300)
        val from = player.currentPosition
        advance(1000)
        // Worked number: at 1.5x, 1000 ms of stepped clock should move the position by 1500 ms,
        // give or take 150 ms.
        assertEquals(1500.0, (player.currentPosition - from).toDouble(), 150.0)

        // quality: the song plays on from where it was, in the chosen quality
        view.findViewById<View>(R.id.card_quality).performClick()
        // Position before the switch, so the reloaded stream can be checked to resume near it.
        val at = player.currentPosition
        tapText(content, "极高音质")
        // The switch shows up as a current item whose URI carries quality=320kmp3; the poll also
        // waits for it to be playing.
        assertNotNull(until { player.currentMediaItem?.localConfiguration?.uri?.getQueryParameter("quality")?.takeIf { it == "320kmp3" && player.isPlaying } })
        assertEquals("320kmp3", AppSettingsManager.getCoolmeQ0(main))
        assertEquals("极高音质", view.findViewById<TextView>(R.id.tv_quality).text.toString())
        // Up to 1000 ms past the old position is allowed, but a restart from zero would fail.
        assertTrue(player.currentPosition in at..at + 1000)

        // download of the current song: its file, its cover and DownData.json, then the library's downloads list it
        shadowOf(main.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), main.packageName, AppOpsManager.MODE_ALLOWED)
        // The AppOps mode granted just above lets the download write under external storage.
        view.findViewById<View>(R.id.more_button).performClick()
        tapText(content, "下载")
        tapText(content, "标准音质")
        val data = File(Environment.getExternalStorageDirectory(), ".SponsorMusic/DownData.json")
        // The file may be missing or half written while polling; runCatching turns those cases
        // into null so until keeps trying, and !! fails after 10 s.
        val item = until { runCatching { JSONObject(data.readText()).getJSONArray("items").getJSONObject(0) }.getOrNull() }!!
        // The id is the route given to each Song in PlayerRun.start, a colon, then the song id.
        assertEquals("CoolMe:100002", item.getString("songId"))
        // The size floors only confirm that real bytes were written for the song and its cover.
        assertTrue(File(item.getString("url")).length() > 1000)
        assertTrue(File(item.getString("img")).length() > 100)
        (main.binding.bottomNavigation.getChildAt(0) as android.view.ViewGroup).getChildAt(2).performClick()
        advance(300)
        // Child 2 of the navigation menu opened the library, found by its fragment tag.
        val library = main.supportFragmentManager.findFragmentByTag("tag_library")!!.requireView()
        tapText(library, "下载音乐")
        assertNotNull(until { AppRun.visibleTexts(library).takeIf { "name 100002" in it } })

        // sleep timer of one minute: the player pauses at the deadline
        (main.binding.bottomNavigation.getChildAt(0) as android.view.ViewGroup).getChildAt(1).performClick()
        // Child 1, clicked just above, brings back the player tab so view is shown again.
        view.findViewById<View>(R.id.more_button).performClick()
        tapText(content, "定时关闭")
        val scale = main.findViewById<TimeScaleView>(R.id.time_scale)
        // One drag from x 0 to 10 000, far past the view's width, at a y inside the view.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 10_000f, MotionEvent.ACTION_UP to 10_000f)) {
            scale.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10f, 0))
        }
        assertEquals(1, scale.getCurrentMinutes())
        tapText(content, "开始")
        // Deadline taken right after start, on the uptime clock that advance moves.
        val end = SystemClock.uptimeMillis() + 60_000
        assertTrue(MusicPlayerManager.isSleepTimerRunning())
        advance(58_000)
        // At 58 s, 2 s short of the deadline, the player must still want to play.
        assertTrue(player.playWhenReady)
        assertNotNull(until { true.takeIf { !player.playWhenReady } })
        assertFalse(MusicPlayerManager.isSleepTimerRunning())
        // The pause must land within 1100 ms of the one-minute deadline.
        assertEquals(end.toDouble(), SystemClock.uptimeMillis().toDouble(), 1100.0)
    }
}
