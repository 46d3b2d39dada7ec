/*
 * Runs one Robolectric test against a fake media store and a shadowed metadata retriever.
 * MediaLibrary answers media queries with a single song, and PictureRetriever hands back the same
 * PNG for any audio file given as a source. The test writes WAV files into a fresh shared storage,
 * registers the provider and opens the library tab, then checks the imported list. It then drives
 * the scan panel through two taps on scan (find, then update the data) and checks the covers and
 * the playback of a tapped row. The companion's song must be set before the provider is queried,
 * because query dereferences it.
 */
package com.seltanix.rongle.fragment.library

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.UnifyAdapter
import com.seltanix.rongle.util.MusicPlayerManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

// Local music: the device's media library is imported, a storage scan adds files past its filters, and a tapped row plays.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalMusicTest.PictureRetriever::class])
class LocalMusicTest {
    /** The device's media library: one song, by id, title, artist, size and file. */
    class MediaLibrary : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                // Columns not in this map come back as null in the row, since addRow gets row[it]
                // for each projected name.
                val row = mapOf(MediaStore.Audio.Media._ID to 11L, MediaStore.Audio.Media.TITLE to "Morning", MediaStore.Audio.Media.ARTIST to "Ada",
                    MediaStore.Audio.Media.SIZE to song!!.length(), MediaStore.Audio.Media.DATA to song!!.absolutePath)
                // With no selection args every query gets the row; with args, only a lookup that
                // names id 11 does, so any other id gets an empty cursor.
                if (args == null || args.contains("11")) addRow(projection!!.map { row[it] })
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** The device's retriever gives each audio file's embedded picture. */
    @Implements(MediaMetadataRetriever::class)
    class PictureRetriever : ShadowMediaMetadataRetriever() {
        /**
         * Set by either setDataSource overload; while it is still null no picture is given.
         */
        private var source: String? = null
        @Implementation override fun setDataSource(path: String) { super.setDataSource(path); source = path }
        @Implementation override fun setDataSource(context: Context, uri: Uri) { super.setDataSource(context, uri); source = uri.path }
        /**
         * Returns the same bytes for every source, so each cover written from it can be compared
         * with picture byte for byte.
         */
        @Implementation protected fun getEmbeddedPicture(): ByteArray? = source?.let { picture }
    }

    companion object {
        /**
         * Read by MediaLibrary.query; it stays null until the test assigns it, so the provider
         * must not be queried before then.
         */
        var song: File? = null
        /**
         * A 4×4 image of type 1 (TYPE_INT_RGB), encoded as PNG in memory.
         */
        val picture: ByteArray = ByteArrayOutputStream().also { ImageIO.write(java.awt.image.BufferedImage(4, 4, 1), "png", it) }.toByteArray()
    }

    @Test
    fun importScanListAndPlayLocalSongsWithCovers() {
        val root = LibraryRun.storage()
        // Data size is rate × seconds after a 44-byte header: 8000 × 3 = 24,000 bytes here,
        // 488,000 for long.wav.
        song = LibraryRun.wav(File(root, "Music/morning.wav"), 3)
        LibraryRun.wav(File(root, "Music/long.wav"), 61)
        LibraryRun.wav(File(root, "Music/short.wav"), 20)
        // Same 61 seconds as long.wav but at 1000 per second, so 61,000 data bytes against
        // 488,000; short.wav instead differs from long.wav only in length.
        LibraryRun.wav(File(root, "Download/quiet.wav"), 61, rate = 1000)
        // Registered under the media store's authority before the app starts, so the import at
        // launch reads MediaLibrary.
        Robolectric.setupContentProvider(MediaLibrary::class.java, MediaStore.AUTHORITY)
        val (main, library) = LibraryRun.openLibrary()

        val list = LibraryRun.page(library, 0)
        // The name comes from the TITLE column, not from the file name.
        assertEquals(listOf("Morning"), (list.adapter as UnifyAdapter).getItems().map { it.name })

        // More → third-party sources → the scan panel, both filters on, scan, then update the data.
        library.requireView().findViewById<android.view.View>(R.id.bt_more).performClick()
        library.requireView().findViewById<android.view.View>(R.id.third_party_library_container).performClick()
        main.findViewById<android.view.View>(R.id.row_filter_duration).performClick()
        main.findViewById<android.view.View>(R.id.row_filter_size).performClick()
        main.findViewById<android.view.View>(R.id.scan).performClick()
        // Waits until the progress text reaches its completion prefix; the next line then checks
        // the found count in parentheses.
        AppRun.waitFor { main.findViewById<TextView>(R.id.tv_progress).text.takeIf { it.startsWith("扫描完成") } }
        assertEquals("扫描完成（1）", main.findViewById<TextView>(R.id.tv_progress).text.toString())
        assertEquals("更新数据", main.findViewById<TextView>(R.id.tv_scan_action).text.toString())
        // The same scan view, now labelled for updating the data, adds the found files to the
        // list.
        main.findViewById<android.view.View>(R.id.scan).performClick()
        AppRun.waitFor { (list.adapter as UnifyAdapter).getItems().takeIf { it.size == 2 } }

        val items = (list.adapter as UnifyAdapter).getItems()
        // The scanned song takes its name from the file, without the extension.
        assertEquals(listOf("Morning", "long"), items.map { it.name })
        // Comparing against a list of trues shows which item failed; each cover is a file path
        // whose bytes must equal picture.
        assertEquals(items.map { true }, items.map { File(it.cover!!).readBytes().contentEquals(picture) })

        // Row 1 is long.wav, after the imported Morning.
        LibraryRun.rows(list)[1].performClick()
        val uri = AppRun.waitFor { MusicPlayerManager.player?.currentMediaItem?.localConfiguration?.uri }
        // The played URI is the file URI of the scanned path, not a media-store URI.
        assertEquals(Uri.fromFile(File(root, "Music/long.wav")), uri)
    }
}
