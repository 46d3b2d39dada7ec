/*
 * Starts the player with three songs and drives it from outside the screen, through buttons on the
 * media notification, headset plug broadcasts and media-button broadcasts. shows() waits for the
 * notification to show a title and a play-button label, then taps one of its actions by title, so
 * each step acts on the state the previous one left. The like and lyrics buttons are checked
 * through the server's playlist check and MusicPlayerManager's lyrics state.
 */
package com.seltanix.rongle.fragment.player

import android.app.Notification
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.fragment.player.PlayerRun.advance
import com.seltanix.rongle.fragment.player.PlayerRun.notification
import com.seltanix.rongle.fragment.player.PlayerRun.player
import com.seltanix.rongle.fragment.player.PlayerRun.playingNow
import com.seltanix.rongle.fragment.player.PlayerRun.until
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.MusicPlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

// The media notification shows the song and its buttons act; unplugging the headset pauses; media buttons reach the player.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class NotificationTest {
    /** Waits until the notification shows [title] and its play button reads [play]; taps the button titled [tap], if any. */
    private fun shows(title: String, play: String, tap: String? = null) {
        // The action at index 2 is read as the play/pause button; its label gives the expected
        // playing state.
        val n = until { notification()?.takeIf { it.extras.getString(Notification.EXTRA_TITLE) == title && it.actions[2].title == play } }
        // On failure the message lists the current title and every action's title.
        assertNotNull("\"$title\" with \"$play\": ${notification()?.let { n -> n.extras.getString(Notification.EXTRA_TITLE) + n.actions.map { it.title } }}", n)
        // Moves the clock 300 ms before any action is tapped.
        advance(300)
        // single fails when no action, or more than one, has the title t.
        tap?.let { t -> n!!.actions.single { it.title == t }.actionIntent.send() }
    }

    /**
     * Sent to the app's own package with a key-down event only; no key-up follows.
     */
    private fun key(code: Int) = AppRun.context.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(AppRun.context.packageName)
        .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)))

    @Test
    fun notificationButtonsHeadsetAndMediaButtonsActOnThePlayer() {
        // Sticky, so a receiver registered later, when the player starts, still gets state 1.
        AppRun.context.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        val (main, view) = PlayerRun.start("100001", "100002", "100003")
        view.findViewById<View>(R.id.play_pauseLayout).performClick()
        assertTrue(playingNow("100001"))

        // Tapping pause makes the play button read 播放 next, which the following call waits for.
        shows("name 100001", "暂停", "暂停")
        assertNotNull(until { true.takeIf { !player.isPlaying } })
        shows("name 100001", "播放", "播放")
        assertTrue(playingNow("100001"))
        // Next moves from 100001 to 100002, and previous from there back to 100001.
        shows("name 100001", "暂停", "下一首")
        assertTrue(playingNow("100002"))
        shows("name 100002", "暂停", "上一首")
        assertTrue(playingNow("100001"))

        // Like: the song goes into 我的喜欢 on the server.
        shows("name 100001", "暂停", "喜欢")
        val (user, token) = PlayerRun.user
        assertNotNull(until {
            // The liked playlist's id is sponsor followed by the user id; exists becomes 1 once
            // the like reaches the server.
            StandIn.post("userhub/playlist_api", "action" to "checksong", "user_id" to user, "token" to token, "playlist_id" to "sponsor$user", "song_id" to "100001")
                .getJSONObject("daten").getInt("exists").takeIf { it == 1 }
        })

        // Lyrics: with the setting and the overlay permission on, the floating lyrics turn on.
        AppSettingsManager.setFloatingLyricsEnabled(main, true)
        ShadowSettings.setCanDrawOverlays(true)
        shows("name 100001", "暂停", "歌词")
        assertNotNull(until { MusicPlayerManager.getLyricsState().takeIf { it == 1 } })

        // Unplugging the headset pauses; media buttons play, skip and go back.
        AppRun.context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        assertNotNull(until { true.takeIf { !player.isPlaying } })
        // Play/pause resumes the same song, 100001, after the unplug pause.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(playingNow("100001"))
        key(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(playingNow("100002"))
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertTrue(playingNow("100001"))
    }
}
