/*
 * Registers a fake media library under MediaStore's authority and runs LocalAudioImporter's
 * one-time import against it. startImportOnce is called twice; the polling loop runs the main
 * looper until a completion arrives or 10 seconds pass, and exactly one completion must have come.
 * LocalAudioStore then has to hold the two distinct songs in query order, each with the
 * media_store file type.
 */
package com.seltanix.rongle.toolkit

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalAudioImporterTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The device's media library, with two songs and a second copy of one of them. */
    class MediaLibrary : ContentProvider() {
        override fun onCreate() = true
        // Every query gets the same three rows, whatever its selection or sort.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                val rows = mapOf(
                    MediaStore.Audio.Media._ID to listOf(11L, 12L, 13L),
                    MediaStore.Audio.Media.TITLE to listOf("Morning", "Evening", "morning "),
                    MediaStore.Audio.Media.ARTIST to listOf("A", "B", "C"),
                    MediaStore.Audio.Media.SIZE to listOf(4_000_000L, 5_000_000L, 1L)
                )
                // Columns come out in the order the importer asks for; getValue throws for any
                // column outside these four.
                for (i in 0..2) addRow(projection!!.map { rows.getValue(it)[i] })
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun importsMediaStoreSongsOnceWithoutDuplicateNames() {
        Robolectric.setupContentProvider(MediaLibrary::class.java, MediaStore.AUTHORITY)
        var done = 0
        LocalAudioImporter.startImportOnce(context) { done++ }
        // The second call must not start another import, which the final count of 1 confirms.
        LocalAudioImporter.startImportOnce(context) { done++ }
        val deadline = System.currentTimeMillis() + 10_000
        while (done == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Idling the main looper runs any completion the importer posted there.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, done)
        val items = LocalAudioStore.load(context)
        // The song ids are the MediaStore _ID values as strings.
        assertEquals(listOf("11" to "Morning", "12" to "Evening"), items.map { it.songId to it.songName })
        assertEquals(listOf("media_store", "media_store"), items.map { it.fileType })
    }
}
