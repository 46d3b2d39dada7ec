/*
 * Fills the app's stores with one downloaded song and its cover, one separately cached cover and
 * two fetched lyrics, then checks the Library's downloads, covers and lyrics pages against them.
 * Lyrics are edited in LyricEditorActivity, which is built by hand from the intent the row click
 * started. The player tab is checked before and after the edits, so it must reflect the saved
 * file. The last step checks that download records are kept per song id.
 */
package com.seltanix.rongle.fragment.library

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.activity.LyricEditorActivity
import com.seltanix.rongle.adapter.UnifyAdapter
import com.seltanix.rongle.photoview.ui.CheckPanel
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache
import com.seltanix.rongle.util.LyricFetcher
import com.seltanix.rongle.util.MusicDowManager
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import com.seltanix.rongle.widget.LyricView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

// The downloads, covers and lyrics pages list what the app stored, and open the viewer and the lyric editor.
@RunWith(RobolectricTestRunner::class)
class LibraryFilesTest {
    /**
     * The cover address for the download; the cached cover uses the same address with its id part
     * swapped.
     */
    private val cover = "http://img3.kwcdn.kuwo.cn/star/albumcover/500/100002.jpg"

    @Test
    fun downloadsCoversAndLyricsPages() {
        LibraryRun.storage()
        AppRun.online()
        val context = AppRun.context
        var downloaded: Boolean? = null
        MusicDowManager.downloadSongWithCover(context, "CoolMe", "100001", "320kmp3", cover, "晨光小路", "林夕岚") { downloaded = it }
        // runBlocking holds the test until the cache write ends; the map key joins route and id
        // with a colon.
        runBlocking { ImageDiskCache.getInstance(context).cacheSingle(mapOf("CoolMe:100005" to cover.replace("100002", "100005"))) }
        val lyrics = listOf("100001" to "晨光小路", "100003" to "雨后的城").map { (id, name) -> LyricFetcher.fetchAndStoreLyric(context, "CoolMe", id, name, "林夕岚") }
        // Waits until the download callback has fired and both lyric futures are done; takeIf
        // keeps the result null until then.
        AppRun.waitFor { downloaded?.takeIf { lyrics.all { it.isDone } } }
        val (main, library) = LibraryRun.openLibrary()

        val downloads = (LibraryRun.page(library, 1).adapter as UnifyAdapter).getItems()
        // The 320kmp3 download is labelled 极高音质 on its row.
        assertEquals(listOf("晨光小路" to "极高音质"), downloads.map { it.name to it.downloadQuality })

        // Covers: the downloaded one and the cached one; a tap opens the viewer at that cover.
        val covers = LibraryRun.page(library, 2, count = 2)
        // The downloaded cover comes first and the cached one second.
        assertEquals(listOf("下载", "缓存"), LibraryRun.rows(covers).map { it.findViewById<TextView>(R.id.tv_type).text.toString() })
        LibraryRun.rows(covers)[1].performClick()
        assertTrue(CheckPanel.isShowing())
        // The viewer opens on the tapped cover, the second of two.
        assertEquals("2/2", LibraryRun.top(main).findViewById<TextView>(R.id.tv_title).text.toString())
        LibraryRun.top(main).findViewById<View>(R.id.iv_end).performClick()

        // The player tab, on the song whose lyric is edited below.
        val song = Song(0, "100001", "晨光小路", "林夕岚", "CoolMe", 0)
        // The queue and the current song are written straight to storage, so the player tab shows
        // this song.
        SongStorageManager.getInstance(context).saveCurrentSongs("Queue.json", "QueueList", listOf(song))
        SongStorageManager.getInstance(context).saveCurrentSongOnly("Present.json", "PresentData", song)
        fun tab(index: Int) = (main.binding.bottomNavigation.getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        val player = main.supportFragmentManager.findFragmentByTag("tag_player")!!.requireView()
        tab(1)
        assertNotNull(AppRun.waitFor { AppRun.findText(player.findViewById(R.id.lyric), "晨光落在小路上") })
        tab(2)

        // Lyrics: a tap opens the editor; an edit is saved after the confirm (the player, on that song, shows it), and back asks before dropping one.
        val lyricList = LibraryRun.page(library, 3, count = 2)
        // get() on the first lyric future gives the stored file's path.
        val path = lyrics[0].get()
        var controller: ActivityController<LyricEditorActivity>? = null
        fun openEditor(): LyricEditorActivity {
            controller?.destroy()  // as the system does with a finished activity
            LibraryRun.rows(lyricList).first { it.findViewById<TextView>(R.id.tv_title).text == "晨光小路 - 林夕岚" }.performClick()
            // Robolectric records the intent from the row click without starting the activity, so
            // a controller is built from nextStartedActivity.
            controller = Robolectric.buildActivity(LyricEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
            return controller!!.get().also { AppRun.shown(it) }
        }
        var editor = openEditor()
        assertEquals(File(path).readText(), editor.findViewById<EditText>(R.id.et_lyric).text.toString())
        editor.findViewById<EditText>(R.id.et_lyric).setText("[00:00.00]新的一行")
        editor.findViewById<View>(R.id.btn_save).performClick()
        // The save asks first; the dialog's confirm button writes the file and finishes the
        // editor.
        editor.findViewById<View>(bm.ui.overlay.R.id.one_confirm_button).performClick()
        assertEquals("[00:00.00]新的一行", File(path).readText())
        assertTrue(editor.isFinishing)

        editor = openEditor()
        editor.findViewById<EditText>(R.id.et_lyric).setText("丢掉的修改")
        // Back with an unsaved change shows the confirm dialog instead of finishing; its confirm
        // drops the change, and the file keeps the saved text.
        editor.onBackPressedDispatcher.onBackPressed()
        assertFalse(editor.isFinishing)
        editor.findViewById<View>(bm.ui.overlay.R.id.one_confirm_button).performClick()
        assertTrue(editor.isFinishing)
        assertEquals("[00:00.00]新的一行", File(path).readText())
        controller!!.destroy()

        LibraryRun.rows(lyricList).first { it.findViewById<TextView>(R.id.tv_title).text == "雨后的城 - 林夕岚" }
            .findViewById<View>(R.id.delete_lrc).performClick()
        // The delete confirmation is in the main activity's window, so its button is found there.
        main.findViewById<View>(bm.ui.overlay.R.id.one_confirm_button).performClick()
        assertFalse(File(lyrics[1].get()).exists())
        assertEquals(listOf("晨光小路 - 林夕岚"), LibraryRun.rows(lyricList).map { it.findViewById<TextView>(R.id.tv_title).text.toString() })

        // Back on the player tab, the lyric shows the edited line, and its raw lyric equals the
        // file written above.
        tab(1)
        assertNotNull(AppRun.waitFor { AppRun.findText(player.findViewById(R.id.lyric), "新的一行") })
        assertEquals("[00:00.00]新的一行", player.findViewById<LyricView>(R.id.lyric_view).getRawLyric())

        // Another song of the same name and artist gets its own file, which deleting the first leaves.
        var second: Boolean? = null
        MusicDowManager.downloadSongWithCover(context, "CoolMe", "100002", "320kmp3", null, "晨光小路", "林夕岚") { second = it }
        AppRun.waitFor { second }
        // Deleting by route and id removes 100001's record, while the second download, with the
        // same name and artist, keeps its path.
        MusicDowManager.deleteDownloadedSong("CoolMe", "100001")
        assertNotNull(MusicDowManager.getDownloadedLocalPath("CoolMe", "100002"))
    }
}
