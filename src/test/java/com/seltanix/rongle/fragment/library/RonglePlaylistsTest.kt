/*
 * Drives the library tab through one Robolectric test and checks each step against the playlists
 * the server reports through StandIn.post. A playlist is created private from the More panel, and
 * a shared link is parsed into a four-song playlist. The first song of that list is added to the
 * new playlist from the song sheet, and the parsed list is then imported. The Rongle playlist
 * grid, a playlist's detail and the batch panel are then used to delete the two new playlists,
 * leaving only the liked-songs one. server() reads LibraryRun.user, so it works only after
 * openLibrary has signed in.
 */
package com.seltanix.rongle.fragment.library

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Rongle playlists: created, imported from a kuwo link, filled from the song sheet, listed, and deleted singly and in a batch.
@RunWith(RobolectricTestRunner::class)
class RonglePlaylistsTest {
    /** The user's playlists on the server, by name. */
    private fun server(): Map<String, JSONObject> {
        // Uses the id and token that LibraryRun.openLibrary stored; the playlists sit under
        // daten.list in the reply.
        val list = StandIn.post("userhub/playlist_api", "action" to "list", "user_id" to LibraryRun.user.first, "token" to LibraryRun.user.second)
            .getJSONObject("daten").getJSONArray("list")
        // Keyed by name, so two playlists sharing a name would leave only the last one in the map.
        return (0 until list.length()).map { list.getJSONObject(it) }.associateBy { it.getString("name") }
    }

    /**
     * LibraryRun.rows waits 300 ms first, and only the rows the list has laid out as children are
     * read.
     */
    private fun titles(list: RecyclerView) = LibraryRun.rows(list).map { it.findViewById<TextView>(R.id.tv_playlistTitle).text.toString() }

    @Test
    fun createImportAddSongsListAndDelete() {
        val (main, library) = LibraryRun.openLibrary()
        val root = library.requireView()

        root.findViewById<View>(R.id.bt_more).performClick()
        root.findViewById<View>(R.id.create_library_container).performClick()
        // The create panel is read as the last child of the activity's content view.
        var panel = LibraryRun.top(main)
        panel.findViewById<EditText>(R.id.input_name).setText("周末歌单")
        panel.findViewById<EditText>(R.id.input_desc).setText("周末听的歌")
        // Each privacy tab shows its own icon.
        fun icon(tab: String) = shadowOf(((AppRun.findText(panel.findViewById(R.id.tab_privacy), tab)!!.parent as ViewGroup).getChildAt(0) as ImageView).drawable).createdFromResId
        // Each tab's icon is the first child of its text's parent, and the drawable's resource id
        // comes from the Robolectric shadow.
        assertEquals(listOf(R.drawable.iv_public, R.drawable.iv_friends), listOf(icon("公开"), icon("共享")))
        LibraryRun.tap(panel.findViewById(R.id.tab_privacy), "私密")
        panel.findViewById<View>(R.id.btn_create).performClick()
        val created = AppRun.waitFor { server()["周末歌单"] }!!
        // The private tab is stored as privacy_status 0, and the source is set to Rongle.
        assertEquals(listOf("周末听的歌", "0", "Rongle"), listOf("description", "privacy_status", "source").map { created.getString(it) })

        // A kuwo link opens the parsed playlist; its first song goes to the new playlist from the song sheet, then it is imported.
        root.findViewById<View>(R.id.bt_more).performClick()
        root.findViewById<View>(R.id.import_library_container).performClick()
        panel = LibraryRun.top(main)
        panel.findViewById<EditText>(R.id.content).setText("分享歌单 https://m.kuwo.cn/newh5app/playlist_detail/3560001?from=ar")
        // card_0 parses the pasted text; the playlist behind it has four songs, which the next
        // wait checks.
        panel.findViewById<View>(R.id.card_0).performClick()
        val parsed = AppRun.waitFor { LibraryRun.top(main).takeIf { it.findViewById<RecyclerView>(R.id.music_list)?.adapter?.itemCount == 4 } }!!
        // The song sheet opens from the more icon on the first parsed row.
        LibraryRun.rows(parsed.findViewById(R.id.music_list))[0].findViewById<View>(R.id.icon_more).performClick()
        LibraryRun.tap(LibraryRun.top(main), "添加到歌单")
        val choices = AppRun.waitFor { LibraryRun.top(main).findViewById<RecyclerView>(R.id.rv_playlist)?.takeIf { it.adapter != null } }!!
        // Taps the playlist created above; the server's song_count for it then goes from 0 to 1.
        LibraryRun.tap(choices, "周末歌单")
        AppRun.waitFor { server()["周末歌单"]!!.takeIf { it.getInt("song_count") == 1 } }
        // card_state on the parsed panel imports the whole list as a new playlist holding all four
        // songs.
        parsed.findViewById<View>(R.id.card_state).performClick()
        assertEquals(4, AppRun.waitFor { server()["雨天的耳机"] }!!.getInt("song_count"))

        root.findViewById<View>(R.id.rongle_playlist).performClick()
        // The liked-songs playlist comes first, then the two new ones in the order they were made.
        val grid = AppRun.waitFor { root.findViewById<RecyclerView>(R.id.rv_playlists)?.takeIf { (it.adapter?.itemCount ?: 0) == 3 } }!!
        assertEquals(listOf("我的喜欢", "周末歌单", "雨天的耳机"), titles(grid))

        // The added song shows in its playlist, which is then deleted from its detail.
        LibraryRun.tap(grid, "周末歌单")
        // The detail opens as a new top overlay listing the one added song.
        val detail = AppRun.waitFor { LibraryRun.top(main).takeIf { it.findViewById<RecyclerView>(R.id.music_list)?.adapter?.itemCount == 1 } }!!
        assertEquals("雨后的城", LibraryRun.rows(detail.findViewById(R.id.music_list))[0].findViewById<TextView>(R.id.name).text.toString())
        // On the detail panel card_state deletes the playlist once the confirm button in the next
        // overlay is pressed.
        detail.findViewById<View>(R.id.card_state).performClick()
        LibraryRun.top(main).findViewById<View>(bm.ui.overlay.R.id.one_confirm_button).performClick()
        assertEquals(listOf("我的喜欢", "雨天的耳机"), AppRun.waitFor { titles(grid).takeIf { it.size == 2 } })
        assertEquals(setOf("我的喜欢", "雨天的耳机"), server().keys)

        // Batch: the imported one is chosen and deleted.
        root.findViewById<View>(R.id.iv_Qrcode).performClick()
        val batch = AppRun.waitFor { LibraryRun.top(main).findViewById<RecyclerView>(R.id.rv_batch)?.takeIf { it.adapter != null } }!!
        // Tapping a row selects it; tv_done asks to delete the selection and the confirm button
        // carries it out.
        LibraryRun.tap(batch, "雨天的耳机")
        LibraryRun.top(main).findViewById<View>(R.id.tv_done).performClick()
        LibraryRun.top(main).findViewById<View>(bm.ui.overlay.R.id.one_confirm_button).performClick()
        assertEquals(listOf("我的喜欢"), AppRun.waitFor { titles(grid).takeIf { it.size == 1 } })
        // The batch list shows the same single playlist as the grid after the delete.
        assertEquals(listOf("我的喜欢"), titles(batch))
        assertEquals(setOf("我的喜欢"), server().keys)
    }
}
