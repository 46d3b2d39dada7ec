package com.seltanix.rongle.util

import android.os.Looper
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// Listening minutes count while a song plays; at 30 they go up to the server and the local count starts over.
// The player's clock (System.currentTimeMillis) follows the stepped clock.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3", "com.seltanix.rongle.util.MusicPlayerManager"])
class PlaytimeUploadTest {
    @Test
    fun minutesPlayedAreCountedThenUploadedAtThirty() {
        AppRun.online()
        val (id, token) = AppRun.signIn()
        val main = AppRun.start()
        val release = AppRun.holdPlaybackWhenPlaying { AppRun.tap(AppRun.waitFor { AppRun.findText(main.window.decorView, "晨光小路") }!!) }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20).plusSeconds(5))
        assertEquals(20L to true, SecurePlaytimeManager.safeReadTotalMinutes(main))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        fun listened() = StandIn.post("userhub/get_user", "id" to id, "token" to token)
            .getJSONObject("daten").getJSONObject("extra").getLong("listen_duration")
        assertEquals(30L, AppRun.waitFor { listened().takeIf { it > 0 } })
        // The upload succeeded: the local count starts over.
        assertTrue(AppRun.waitFor { SecurePlaytimeManager.safeReadTotalMinutes(main).first.takeIf { it < 30 } } != null)
        release()
    }
}
