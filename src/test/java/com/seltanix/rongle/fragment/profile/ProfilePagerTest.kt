/*
 * Seeds one user on the server with played songs, liked songs and a favourite playlist, then opens
 * the profile and drives its three-page ViewPager2 through the screen. The helpers page, list and
 * names reach each page's RecyclerView through the pager's inner RecyclerView and read its
 * UnifyAdapter items, waiting until the page is bound. Each step clicks or taps shown text, waits
 * for the page's names, and in places reads the server back, so the screen and the server are
 * checked together. The steps share the seeded data and must run in order, because later
 * expectations assume the earlier sort, removal and reorder.
 */
package com.seltanix.rongle.fragment.profile

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.adapter.UnifyAdapter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The profile pager: played history (sort modes, batch remove), liked songs (reorder, remove), favourite playlists.
@RunWith(RobolectricTestRunner::class)
class ProfilePagerTest {
    @Test
    fun playedLikedAndFavouritePages() {
        AppRun.online()
        // Signs in on the server directly; the returned id and token go into every seeding post.
        val (id, token) = StandIn.signIn("pager@example.com")
        // Every seeding request carries this user's id and token ahead of its own form fields.
        fun post(path: String, vararg form: Pair<String, String>) = StandIn.post(path, "user_id" to id, "token" to token, *form)
        // Northbound once, then Paper Boats three times, then Lanterns twice.
        for ((song, name, times) in listOf(Triple("100004", "Northbound", 1), Triple("100002", "Paper Boats", 3), Triple("100006", "Lanterns", 2))) {
            repeat(times) {
                val item = JSONObject().put("songId", song).put("route", "Cloud").put("name", name).put("artist", "a")
                post("userhub/played", "op" to "0", "batch_data" to JSONArray().put(item).toString(), "songId" to song, "songName" to name, "route" to "Cloud")
                // Keeps each play's time distinct, so the time-based sorts have one fixed order.
                Thread.sleep(5)
            }
        }
        for (song in listOf("100001", "100003", "100005")) {
            // One post per song likes them in the order 100001, 100003, 100005, with each name
            // being "s" plus the id, so the liked page starts as s100001, s100003, s100005.
            post("userhub/playlist_api", "action" to "like_songs", "songs" to JSONArray().put(JSONObject().put("song_id", song).put("name", "s$song").put("artist", "a").put("route", "Cloud")).toString())
        }
        // The song_count of 6 posted here is the number the detail panel's play-all text must show
        // at the end.
        post("userhub/myfaves", "op" to "0", "playlist" to JSONObject().put("playlist_id", "735209889").put("name", "心动时刻").put("source", "CoolMe").put("song_count", "6").toString())

        // openProfile signs in again with the same email, so the app shows the user seeded above.
        val (main, root) = ProfileRun.openProfile("pager@example.com")
        val pager = root.findViewById<ViewPager2>(R.id.vpProfileLibrary)
        // The pager's child 0 is its inner RecyclerView, and page i is its view holder at adapter
        // position i; waitFor retries until that holder is bound.
        fun page(i: Int) = AppRun.waitFor { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)?.itemView }!!
        fun list(i: Int) = page(i).findViewById<RecyclerView>(R.id.rvPageList)
        fun names(i: Int) = (list(i).adapter as UnifyAdapter).getItems().map { it.name }
        // Waits for all three played songs before any sort is tried.
        AppRun.waitFor { names(0).takeIf { it.size == 3 } }!!
        // Each label is paired with the order its sort must give for the seeded plays (Northbound
        // 1, Paper Boats 3, Lanterns 2, played in that sequence): by play count it is Paper Boats,
        // Lanterns, Northbound; by first play Northbound leads; by name it is alphabetical; by
        // last play Lanterns leads.
        for ((label, order) in listOf("播放最多" to listOf("Paper Boats", "Lanterns", "Northbound"), "最早播放" to listOf("Northbound", "Paper Boats", "Lanterns"),
            "按歌名" to listOf("Lanterns", "Northbound", "Paper Boats"), "最近播放" to listOf("Lanterns", "Paper Boats", "Northbound"))) {
            // iv_type brings up the sort labels that the next tap picks.
            page(0).findViewById<View>(R.id.iv_type).performClick()
            ProfileRun.tap(main, label)
            // If the order never shows, assertEquals with the label as its message fails with the
            // expected and actual lists.
            AppRun.waitFor { names(0).takeIf { it == order } } ?: assertEquals(label, order, names(0))
        }

        // Batch remove from the played history: the page and the server lose the song.
        page(0).findViewById<View>(R.id.iv_operate).performClick()
        // Waits until the batch editor has laid out all three rows, so a row can be tapped by its
        // text.
        val batch = AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rv_batch)?.takeIf { it.childCount == 3 } }!!
        ProfileRun.tap(batch, "Northbound")
        // The search is limited to the batch panel, so the tap reaches its delete action.
        ProfileRun.tap(batch.parent as View, "删除")
        ProfileRun.tap(main, "确定删除")
        // The last sort picked put the latest play first, so removing Northbound leaves Lanterns
        // then Paper Boats.
        AppRun.waitFor { names(0).takeIf { it == listOf("Lanterns", "Paper Boats") } } ?: assertEquals(listOf("Lanterns", "Paper Boats"), names(0))
        // Reads the server's played list for this user over plain HTTP, so the removal is checked
        // apart from the app's own state.
        val played = JSONObject(URL("https://links.example/userhub/played?user_id=$id&type=0").readText()).getJSONArray("daten")
        assertEquals(listOf("Lanterns", "Paper Boats"), (0 until played.length()).map { played.getJSONObject(it).getString("songName") })

        // Liked songs: a drag in the batch editor saves the new order; removing one drops it here and on the server.
        ProfileRun.tap(root, "我的喜欢")
        // The liked page is position 1, reached by tapping its tab.
        AppRun.waitFor { names(1).takeIf { it.size == 3 } }!!
        page(1).findViewById<View>(R.id.iv_operate).performClick()
        val liked = AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rv_batch)?.takeIf { it.childCount == 3 } }!!
        // Moving row 0 (s100001) onto row 1 gives s100003, s100001, s100005, which must be both
        // shown and saved.
        drag(liked, 0, 1)
        TipsOverlayManager.dismiss()
        val saved = listOf("s100003", "s100001", "s100005")
        AppRun.waitFor { names(1).takeIf { it == saved } } ?: assertEquals(saved, names(1))
        // The server's order is polled too, since the reorder is saved there after the drop.
        AppRun.waitFor { likedOnServer(id).takeIf { it == saved } } ?: assertEquals(saved, likedOnServer(id))
        page(1).findViewById<View>(R.id.iv_operate).performClick()
        // The batch editor is opened again, so its rows reflect the saved order.
        val again = AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rv_batch)?.takeIf { it.childCount == 3 } }!!
        ProfileRun.tap(again, "s100001")
        ProfileRun.tap(again.parent as View, "取消喜欢")
        ProfileRun.tap(main, "确定")
        // Only s100001 was picked, so the other two keep their saved order.
        AppRun.waitFor { names(1).takeIf { it == listOf("s100003", "s100005") } } ?: assertEquals(listOf("s100003", "s100005"), names(1))
        assertEquals(listOf("s100003", "s100005"), likedOnServer(id))
        TipsOverlayManager.dismiss()

        // Favourite playlists: a tap opens the playlist in the detail panel.
        ProfileRun.tap(root, "收藏歌单")
        ProfileRun.tap(page(2), "心动时刻")
        // The detail panel's text carries the 6 posted as song_count at seeding.
        AppRun.waitFor { AppRun.findText(main.window.decorView, "播放全部6首") }!!
    }

    /**
     * Reads the names of this user's liked songs from the server, through the playlist whose id is
     * "sponsor" plus the user id.
     */
    private fun likedOnServer(id: String): List<String> {
        val songs = StandIn.post("userhub/playlist_api", "action" to "songs", "user_id" to id, "playlist_id" to "sponsor$id").getJSONObject("daten").getJSONArray("songs")
        return (0 until songs.length()).map { songs.getJSONObject(it).getString("name") }
    }

    /** Drags row [from] of [rv] by its handle onto row [to], as a finger does. */
    private fun drag(rv: RecyclerView, from: Int, to: Int) {
        // The drag starts on the row's handle, so the list treats it as a drag rather than a
        // scroll or a tap.
        val handle = rv.findViewHolderForAdapterPosition(from)!!.itemView.findViewById<View>(R.id.iv_drag_handle)
        val at = IntArray(2).also(handle::getLocationInWindow)
        val base = IntArray(2).also(rv::getLocationInWindow)
        // Window positions are turned into coordinates inside rv, because the events are
        // dispatched to rv itself.
        val x = (at[0] - base[0] + handle.width / 2).toFloat()
        var y = (at[1] - base[1] + handle.height / 2).toFloat()
        // Moves go a quarter of a row's height at a time.
        val step = rv.getChildAt(0).height / 4f
        val t = SystemClock.uptimeMillis()
        // Every event shares one down time t, so they form a single gesture.
        fun send(action: Int) = rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN)
        // A quarter row past the target row: the rows swap, and the row stays clear of the list's edge (which would scroll).
        repeat((to - from) * 4 + 1) {
            y += step
            send(MotionEvent.ACTION_MOVE)
            // A block that is always null makes waitFor a pause, giving the list time between
            // moves to follow the finger.
            AppRun.waitFor(60) { null }
        }
        send(MotionEvent.ACTION_UP)
        // Pauses again after the lift, letting the drop finish before the order is read.
        AppRun.waitFor(500) { null }
    }
}
