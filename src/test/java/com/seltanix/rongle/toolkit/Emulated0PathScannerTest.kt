/*
 * Builds a fake external storage tree in a temporary folder and checks Emulated0PathScanner's
 * permission check, its walk and its two filters. The scan first reports PermissionDenied while
 * the manage-storage app op is ignored, then once it is allowed returns the audio files and passes
 * each name to its callback. The filters then run over the scan's items, so what they keep depends
 * on the sizes and lengths written here.
 */
package com.seltanix.rongle.toolkit

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class Emulated0PathScannerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A silent 8 kHz, 8-bit mono WAV of the given length. */
    private fun wav(file: File, seconds: Int) {
        // At 8000 samples a second and one byte a sample, 2 seconds make 16000 data bytes and 61
        // make 488000.
        val data = 8000 * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data)
        file.parentFile?.mkdirs()
        // 0x80 is silence in unsigned 8-bit PCM; short.wav totals 16044 bytes and long.wav 488044.
        file.writeBytes(header.array() + ByteArray(data) { 0x80.toByte() })
    }

    @Test
    fun scanFindsAudioOutsideHiddenFoldersAndFiltersSizeAndDuration() {
        val root = tmp.newFolder("emulated0")
        // Points external storage at the temporary folder, so the scan sees only the files made
        // here.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        // With the manage-storage op ignored, the scan returns PermissionDenied.
        assertEquals(Emulated0PathScanner.ScanResult.PermissionDenied, Emulated0PathScanner.scan(context) {})

        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        wav(File(root, "Music/short.wav"), 2)
        wav(File(root, "Music/long.wav"), 61)
        File(root, "Download/tiny.mp3").apply { parentFile?.mkdirs(); writeText("not really audio") }
        // The same length as long.wav, so only its dot-named folder can keep it out of the
        // results.
        wav(File(root, ".hidden/secret.wav"), 61)
        File(root, "Music/notes.txt").writeText("lyrics")

        val seen = mutableListOf<String>()
        val result = Emulated0PathScanner.scan(context) { seen.add(it) }
        assertTrue(result is Emulated0PathScanner.ScanResult.Success)
        val files = (result as Emulated0PathScanner.ScanResult.Success).items
        assertEquals(setOf("short.wav", "long.wav", "tiny.mp3"), files.map { it.name }.toSet())
        // The callback receives the names in the same order as the returned items.
        assertEquals(files.map { it.name }, seen)

        // With a 102400-byte limit, short.wav (16044) and tiny.mp3 (16 bytes) are dropped, leaving
        // long.wav (488044).
        assertEquals(setOf("long.wav"), Emulated0PathScanner.filterUnder100Kb(files, 100 * 1024L).map { it.name }.toSet())
        // A file whose length cannot be read is kept.
        assertEquals(setOf("long.wav", "tiny.mp3"), Emulated0PathScanner.filterUnder60Seconds(files, 60) {}.map { it.name }.toSet())
    }
}
