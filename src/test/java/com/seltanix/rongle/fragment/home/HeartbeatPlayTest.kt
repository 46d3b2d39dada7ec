package com.seltanix.rongle.fragment.home

import android.graphics.drawable.TransitionDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.SongStorageManager
import com.seltanix.rongle.widget.CircleProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tap on a heartbeat song plays it: the player plays its stream, the queue files hold the heartbeat
// list with it current, and the player tab and the bottom bar show it.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class HeartbeatPlayTest {
    /** Runs what is due on the main looper while other threads work, without moving the clock (the song plays on). */
    private fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    @Test
    fun tappingAHeartbeatSongPlaysItWithItsListQueued() {
        AppRun.online()
        AppRun.signIn()
        val main = AppRun.start() as MainActivity
        val home = main.supportFragmentManager.findFragmentByTag("tag_home")!!.requireView()
        assertTrue(AppRun.tap(AppRun.findText(home, "夏夜汽水")!!))

        val storage = SongStorageManager.getInstance(AppRun.context)
        fun present() = storage.getSongs("Present.json", "PresentData").single()
        fun playing() = MusicPlayerManager.player?.currentMediaItem?.localConfiguration?.uri?.getQueryParameter("id")
        assertNotNull(AppRun.waitFor { (MusicPlayerManager.isPlaying() && playing() == "100005").takeIf { it } })
        assertEquals("100005", present().songId)
        assertEquals(listOf("100001", "100005", "100007", "100002", "100010", "100011"), storage.getSongs("Queue.json", "QueueList").map { it.songId })

        settle()
        val playerTab = (main.binding.bottomNavigation.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        val icon = AppRun.find(playerTab) { it is ImageView } as ImageView
        // the song's cover fades in over the player tab's icon, inside its progress ring
        assertTrue(icon.drawable is TransitionDrawable)
        assertTrue(AppRun.find(playerTab) { it is CircleProgressView }!!.isShown)
        playerTab.performClick()
        settle()
        val player = main.supportFragmentManager.findFragmentByTag("tag_player")!!.requireView()
        assertTrue(AppRun.visibleTexts(player).containsAll(listOf("夏夜汽水", "陈一舟")))
    }
}
