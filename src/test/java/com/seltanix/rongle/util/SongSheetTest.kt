/*
 * Drives the song sheet end to end under Robolectric against the StandIn server. The test saves a
 * two-song queue with the first song current, opens the library and creates a one-song playlist on
 * the server. It opens that playlist and works each sheet action on its only row. Results are
 * checked outside the UI where it can: server song counts, the stored queue, a share-code lookup
 * and files on storage. The same sheet helper then works on the downloaded page, whose row is the
 * song downloaded earlier in the test.
 */
package com.seltanix.rongle.util

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.fragment.library.LibraryRun
import com.seltanix.rongle.fragment.player.PlayerRun
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

// The song sheet from a row of a Rongle playlist (like, play next, share poster, download, remove from the playlist)
// and from a downloaded song's row (add to a playlist, delete the download).
@RunWith(RobolectricTestRunner::class)
class SongSheetTest {
    /**
     * Callers turn a condition into null until it holds, using takeIf; a final null from
     * AppRun.waitFor fails the test here.
     */
    private fun <T> wait(get: () -> T?): T = AppRun.waitFor(get = get).also { assertNotNull(it) }!!

    /**
     * Lists the signed-in user's playlists from the server and reads the count of the one with
     * exactly this name; single throws if no playlist, or more than one, has it.
     */
    private fun songCount(name: String) = StandIn.post("userhub/playlist_api", "action" to "list", "user_id" to LibraryRun.user.first, "token" to LibraryRun.user.second)
        .getJSONObject("daten").getJSONArray("list").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .single { it.getString("name") == name }.getInt("song_count")

    /**
     * Null while DownData.json is missing or unreadable, so a wait on it keeps polling.
     */
    private fun downloads(root: File) = runCatching { JSONObject(File(root, ".SponsorMusic/DownData.json").readText()).getJSONArray("items") }.getOrNull()

    @Test
    fun songSheetActsFromAPlaylistRowAndADownloadedRow() {
        val root = LibraryRun.storage()
        val storage = SongStorageManager.getInstance(AppRun.context)
        val queue = listOf(Song(0, "100001", "晨光小路", "林夕岚", "CoolMe", 0), Song(1, "100002", "Paper Boats", "Mira Hale", "CoolMe", 0))
        storage.saveCurrentSongs("Queue.json", "QueueList", queue)
        storage.saveCurrentSongOnly("Present.json", "PresentData", queue[0])
        val (main, library) = LibraryRun.openLibrary()
        StandIn.post("userhub/playlist_api", "action" to "create", "user_id" to LibraryRun.user.first, "token" to LibraryRun.user.second, "name" to "周末歌单",
            "songs" to """[{"song_id":"100003","name":"雨后的城","artist":"林夕岚","route":"CoolMe"}]""")
        library.requireView().findViewById<View>(R.id.rongle_playlist).performClick()
        // Waits for two playlists to show before tapping the created one.
        LibraryRun.tap(wait { library.requireView().findViewById<RecyclerView>(R.id.rv_playlists)?.takeIf { it.adapter?.itemCount == 2 } }, "周末歌单")
        val list = wait { LibraryRun.top(main).findViewById<RecyclerView>(R.id.music_list)?.takeIf { it.adapter?.itemCount == 1 } }
        // Opens the sheet from the first row's more icon and returns the top view, where the
        // sheet's options are found.
        fun sheet(list: RecyclerView): View {
            LibraryRun.rows(list)[0].findViewById<View>(R.id.icon_more).performClick()
            return LibraryRun.top(main)
        }

        // The like toggle: into 我的喜欢 and out again.
        val like = sheet(list)
        like.findViewById<View>(R.id.like_card).performClick()
        wait { songCount("我的喜欢").takeIf { it == 1 } }
        like.findViewById<View>(R.id.like_card).performClick()
        wait { songCount("我的喜欢").takeIf { it == 0 } }

        LibraryRun.tap(like, "下一首播放")
        assertEquals(listOf("100001", "100003", "100002"), storage.getSongs("Queue.json", "QueueList").map { it.songId })

        // The share poster: saving it first gets a share code, whose QR resolves through the server to the song.
        LibraryRun.tap(sheet(list), "分享")
        val share = ShadowDialog.getLatestDialog()
        // A getter that stays null only lets the 300 passes by before the save is tapped.
        AppRun.waitFor(300) { null }
        LibraryRun.tap(share.findViewById(R.id.rv_share_platform), "保存本地")
        val link = wait {
            val qr = (share.findViewById<ImageView>(R.id.iv_qr).drawable as BitmapDrawable).bitmap
            val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
            // Decodes the QR from the poster's bitmap; a link with demo=1 is skipped, and waiting
            // goes on until saving has put a real share link there.
            runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text }.getOrNull()
                ?.takeIf { !it.contains("demo=1") }
        }
        // The share code is the link's last path segment, and op 1 on sharelog resolves it back to
        // the shared song.
        val shared = StandIn.post("utilnex/share/sharelog", "op" to "1", "share_code" to Uri.parse(link).lastPathSegment!!).getJSONObject("daten")
        assertEquals("100003", shared.getJSONObject("shared_data").getString("songId"))
        assertTrue(wait { File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RongleMusic").list()?.takeIf { it.isNotEmpty() } }[0].endsWith(".png"))
        share.dismiss()

        LibraryRun.tap(sheet(list), "下载")
        PlayerRun.tapText(LibraryRun.top(main), "标准音质")
        val item = wait { downloads(root)?.optJSONObject(0) }
        // The stored songId joins the route and the id; a file over 1000 bytes shows real audio
        // was written.
        assertEquals("CoolMe:100003", item.getString("songId"))
        assertTrue(File(item.getString("url")).length() > 1000)

        LibraryRun.tap(sheet(list), "从歌单移除")
        wait { songCount("周末歌单").takeIf { it == 0 } }
        wait { list.adapter!!.itemCount.takeIf { it == 0 } }

        // The downloaded row: added to the playlist, then the download deleted after the confirm.
        val downloaded = LibraryRun.page(library, 1)
        LibraryRun.tap(sheet(downloaded), "添加到歌单")
        LibraryRun.tap(wait { LibraryRun.top(main).findViewById<RecyclerView>(R.id.rv_playlist)?.takeIf { it.adapter != null } }, "周末歌单")
        wait { songCount("周末歌单").takeIf { it == 1 } }
        LibraryRun.tap(sheet(downloaded), "删除下载")
        LibraryRun.tap(LibraryRun.top(main), "确定删除")
        wait { downloads(root)?.takeIf { it.length() == 0 } }
        // Deleting removes both the entry in DownData.json and the audio file at its recorded url.
        assertFalse(File(item.getString("url")).exists())
        wait { downloaded.adapter!!.itemCount.takeIf { it == 0 } }
    }
}
