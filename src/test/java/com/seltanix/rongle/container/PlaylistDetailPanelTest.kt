/*
 * Hosts an empty fragment in a plain AppCompatActivity with the app theme, after starting
 * StandInServer and TipsOverlayManager, so PlaylistDetailPanel.showPanel can run outside
 * MainActivity. The panel arrives through the callback and fills its adapter later. The test
 * therefore pumps the main looper until the adapter has items or 20 s pass, then compares the song
 * ids in order and the count text.
 */
package com.seltanix.rongle.container

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.time.Duration

// A CoolMe playlist opened in the detail panel lists its songs under their own ids (musicattachinfoid), not the playlist's.
@RunWith(RobolectricTestRunner::class)
class PlaylistDetailPanelTest {
    class Host : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) = FrameLayout(inflater.context)
    }

    @Test
    fun coolMeSongsKeepTheirOwnIds() {
        StandInServer.ensureStarted()
        TipsOverlayManager.init(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup, so the views are inflated with it.
        controller.get().setTheme(R.style.Theme_rongle)
        val host = Host()
        controller.setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        var panel: PlaylistDetailPanel? = null
        PlaylistDetailPanel.showPanel(host, RecommendPlaylistItem("735209889", "心动时刻", null, "3200"), route = "CoolMe") { panel = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (panel!!.unifyAdapter.itemCount == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Idling the looper runs posted work; the short real sleep leaves time for work off
            // the main thread to post its results.
            Thread.sleep(50)
        }
        val ids = panel!!.unifyAdapter.getItems().map { (it.raw as ItemModels.PlayedItem).songId }
        assertEquals(listOf("100001", "100005", "100007", "100002", "100010", "100011"), ids)
        assertEquals("播放全部6首", panel!!.binding.tvPlaylistCount.text.toString())
    }
}
