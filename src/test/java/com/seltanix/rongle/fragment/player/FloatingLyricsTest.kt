package com.seltanix.rongle.fragment.player

import android.view.View
import android.view.WindowManager
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.player.PlayerRun.advance
import com.seltanix.rongle.fragment.player.PlayerRun.notification
import com.seltanix.rongle.fragment.player.PlayerRun.playingNow
import com.seltanix.rongle.fragment.player.PlayerRun.until
import com.seltanix.rongle.util.MusicPlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

// Floating lyrics: with the setting and the overlay permission on, the window shows while the app is in the background,
// locks from its own button and unlocks from the notification.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class FloatingLyricsTest {
    /** The floating window's root, while it is on screen. */
    private fun window(): View? = Shadow.extract<ShadowWindowManagerImpl>(AppRun.context.getSystemService(WindowManager::class.java))
        .views.firstOrNull { it.findViewById<View>(R.id.lock_layout) != null }

    /** Taps the notification's lyrics button once it reads [text]. */
    private fun lyricsButton(text: String) = until { notification()?.actions?.get(4)?.takeIf { it.title == text } }!!.actionIntent.send()

    @Test
    fun floatingLyricsShowInTheBackgroundThenLockAndUnlock() {
        ShadowSettings.setCanDrawOverlays(true)
        val (main, view) = PlayerRun.start("100001", "100002")
        view.findViewById<View>(R.id.play_pauseLayout).performClick()
        assertTrue(playingNow("100001"))
        main.supportFragmentManager.findFragmentByTag("tag_home")!!.requireView().findViewById<View>(R.id.iv_settings).performClick()
        PlayerRun.tapText(main.findViewById(android.R.id.content), "悬浮歌词")

        // On, from the notification: hidden while the app is in front, shown once it goes to the background.
        lyricsButton("歌词")
        assertNotNull(until { MusicPlayerManager.getLyricsState().takeIf { it == 1 } })
        assertNull(window())
        view.findViewById<View>(R.id.play_pauseLayout).performClick()
        AppRun.controllers.forEach { it.pause().stop() }
        val floating = until { window() }!!
        val lines = listOf("晨光落在小路上", "我们慢慢往前走", "风把昨天吹散")
        assertNotNull(until { AppRun.visibleTexts(floating).takeIf { texts -> texts.any { it in lines } } })

        // Locked: the controls go and touches pass through; unlocked from the notification.
        floating.findViewById<View>(R.id.lock_layout).performClick()
        advance(300)
        assertEquals(2, MusicPlayerManager.getLyricsState())
        assertEquals(View.GONE, floating.findViewById<View>(R.id.control_layout).visibility)
        assertTrue((floating.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        lyricsButton("歌词(锁)")
        assertNotNull(until { MusicPlayerManager.getLyricsState().takeIf { it == 1 } })
        advance(300)
        assertEquals(View.VISIBLE, floating.findViewById<View>(R.id.control_layout).visibility)
        assertEquals(0, (floating.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // Back in front, the window goes.
        AppRun.controllers.last().restart().start().resume()
        assertNotNull(until { true.takeIf { window() == null } })
    }
}
