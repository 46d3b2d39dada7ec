package com.seltanix.rongle.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.adapter.KeywordAdapter
import com.seltanix.rongle.adapter.UnifyAdapter
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.SongStorageManager
import com.seltanix.rongle.widget.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Search, signed in: the history listed, added to and cleared on the server, suggestions while typing,
// CoolMe and Cloud results that play when tapped (CoolMe queues its recommendations), a blank keyword ignored.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class SearchFragmentTest {
    private lateinit var search: View

    private fun <T : View> view(id: Int): T = search.findViewById(id)
    private fun <T> wait(get: () -> T?): T = AppRun.waitFor(get = get).also { assertNotNull(it) }!!
    private fun shownTexts() = AppRun.visibleTexts(view(R.id.rv_content))
    private fun chips() = view<FlowLayout>(R.id.chip_group_history).topicArrays

    private fun playing(id: String) = wait {
        (MusicPlayerManager.isPlaying() && MusicPlayerManager.player?.currentMediaItem?.localConfiguration?.uri?.getQueryParameter("id") == id).takeIf { it }
    }

    @Test
    fun searchesBothWaysWithSuggestionsHistoryAndPlay() {
        AppRun.online()
        val (userId, token) = AppRun.signIn()
        fun history(op: String, vararg more: Pair<String, String>) =
            StandIn.post("userhub/search_history", "user_id" to userId, "token" to token, "op" to op, *more).getJSONObject("daten").getJSONArray("list")
                .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("keyword") } }
        history("1", "keyword" to "晨光")
        history("1", "keyword" to "Northbound")
        val main = AppRun.start() as MainActivity
        // Away and back, in a window with no bar along its bottom: the player card keeps its own 4dp margin, no gap under it.
        AppRun.controllers.last().pause().resume()
        main.findViewById<View>(R.id.iv_search).performClick()
        search = wait { main.supportFragmentManager.findFragmentByTag("tag_search")?.view }
        wait { (view<View>(R.id.open_player).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin.takeIf { it == (4 * search.resources.displayMetrics.density).toInt() } }
        wait { chips().takeIf { it == "[Northbound,晨光]" } }

        // Suggestions while typing.
        view<View>(R.id.open_search_layout).performClick()
        val edit = view<EditText>(R.id.edit)
        edit.setText("la")
        wait { shownTexts().takeIf { it == listOf("Lanterns", "Glasshouse", "Juniper Lane", "Late Bloom") } }
        assertTrue(view<RecyclerView>(R.id.rv_content).adapter is KeywordAdapter)

        // CoolMe: the results; a tap plays the song with its recommendations after it, same artist first.
        edit.setText("Noa Quill")
        view<View>(R.id.start_search).performClick()
        wait { shownTexts().takeIf { it.containsAll(listOf("Juniper Lane", "Late Bloom")) && view<RecyclerView>(R.id.rv_content).adapter is UnifyAdapter } }
        wait { chips().takeIf { it == "[Noa Quill,Northbound,晨光]" } }
        assertEquals(listOf("晨光", "Northbound", "Noa Quill"), history("0"))
        AppRun.tap(AppRun.findText(view(R.id.rv_content), "Late Bloom")!!)
        playing("100016")
        val storage = SongStorageManager.getInstance(AppRun.context)
        val queue = wait { storage.getSongs("Queue.json", "QueueList").map { it.songId }.takeIf { it.size > 2 } }
        assertEquals(listOf("100016", "100014"), queue.take(2))
        assertEquals("recommend", main.getSharedPreferences("queue_prefs", Context.MODE_PRIVATE).getString("queue_type", null))

        // Cloud: the results are the queue; a tap plays one.
        view<View>(R.id.cloud_type).performClick()
        edit.setText("林夕岚")
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        wait { shownTexts().takeIf { it.containsAll(listOf("晨光小路", "雨后的城")) && view<RecyclerView>(R.id.rv_content).adapter is UnifyAdapter } }
        AppRun.tap(AppRun.findText(view(R.id.rv_content), "雨后的城")!!)
        playing("100003")
        assertEquals(listOf("100001", "100003"), storage.getSongs("Queue.json", "QueueList").map { it.songId })
        assertEquals("Cloud", storage.getSongs("Present.json", "PresentData").single().route)

        // A blank keyword searches nothing: no history, and the history shows instead of the results.
        edit.setText("  ")
        view<View>(R.id.start_search).performClick()
        AppRun.waitFor(500) { null }
        assertEquals(listOf("晨光", "Northbound", "Noa Quill", "林夕岚"), history("0"))
        assertFalse(view<View>(R.id.rv_content).isShown)

        // Clearing the history, after the confirmation.
        view<View>(R.id.delete_search_log_search).performClick()
        AppRun.tap(wait { AppRun.findText(main.window.decorView, "确定") })
        wait { history("0").takeIf { it.isEmpty() } }
        wait { (!view<View>(R.id.chip_group_history).isShown).takeIf { it } }
    }
}
