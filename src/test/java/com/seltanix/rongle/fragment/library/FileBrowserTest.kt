/*
 * Sets up a removable mounted volume backed by a temp directory, plus one downloaded song, then
 * opens the Library and drives the file browser reached from that song's open-with sheet. The
 * helpers read the topmost screen through LibraryRun and read menu items from the application's
 * latest popup window. Every listing check waits until the names match. main must be assigned
 * before any helper runs.
 */
package com.seltanix.rongle.fragment.library

import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.util.BmDialogUtil
import com.seltanix.rongle.util.MusicDowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files

// The file browser, from a downloaded song's open-with: browse, new folder, paste copies, delete, and the USB drive.
@RunWith(RobolectricTestRunner::class)
class FileBrowserTest {
    private lateinit var main: MainActivity

    /** The downloaded song's sheet → open-with; returns the sheet. */
    private fun openWith(library: LibraryFragment): View {
        // Row 0 of Library page 1 is the one downloaded song; its more icon opens the sheet that
        // holds the open-with entry.
        LibraryRun.rows(LibraryRun.page(library, 1))[0].findViewById<View>(R.id.icon_more).performClick()
        LibraryRun.tap(LibraryRun.top(main), "打开方式")
        return LibraryRun.top(main)
    }

    private fun files(): List<View> {
        val list = AppRun.waitFor { LibraryRun.top(main).findViewById<RecyclerView>(R.id.rvFileList) }!!
        return LibraryRun.rows(list)
    }

    private fun names() = files().map { it.findViewById<TextView>(R.id.folder_name).text.toString() }

    private fun menu(item: String) {
        LibraryRun.top(main).findViewById<View>(R.id.iv_more).performClick()
        // The menu opened by iv_more is a popup window, so its items are found in the
        // application's latest popup rather than in the activity.
        LibraryRun.tap(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, item)
    }

    @Test
    fun browseNewFolderPasteDeleteAndUsbDrive() {
        val root = LibraryRun.storage()
        File(root, "Music").mkdirs()
        val usb = Files.createTempDirectory("usb").toFile().also { File(it, "backup.mp3").writeText("id3") }
        shadowOf(AppRun.context.getSystemService(StorageManager::class.java))
            .addStorageVolume(StorageVolumeBuilder("usb", usb, "U盘", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build())
        // Registers 1000 total and 400 free blocks for the drive: the figures behind the 2MB/ 4MB
        // text checked on the sheet.
        ShadowStatFs.registerStats(usb, 1000, 400, 400)
        AppRun.online()
        var downloaded: Boolean? = null
        MusicDowManager.downloadSongWithCover(AppRun.context, "CoolMe", "100001", "320kmp3", null, "晨光小路", "林夕岚") { downloaded = it }
        // The callback's Boolean stays null until the download reports, and waitFor polls until it
        // is non-null.
        AppRun.waitFor { downloaded }
        val (activity, library) = LibraryRun.openLibrary()
        main = activity

        var sheet = openWith(library)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.card_usb).visibility)
        assertEquals("2MB/ 4MB", AppRun.waitFor { sheet.findViewById<TextView>(R.id.usb_size).text.toString().ifEmpty { null } })
        sheet.findViewById<View>(R.id.card_file_manager).performClick()
        // The browser's first listing puts the download folder .SponsorMusic before Music.
        assertEquals(listOf(".SponsorMusic", "Music"), AppRun.waitFor { names().takeIf { it.isNotEmpty() } })

        // The download folder is protected.
        files()[0].performLongClick()
        assertEquals("该目录受保护，无法删除", ShadowToast.getTextOfLatestToast())

        files()[1].performClick()
        AppRun.waitFor { names().takeIf { it.isEmpty() } }
        menu("新建文件夹")
        val create = (ShadowDialog.getLatestDialog() as AlertDialog)
        // The name field is found by walking the dialog's view tree with findEdit.
        findEdit(create.window!!.decorView).setText("Mixes")
        create.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { names().takeIf { it == listOf("Mixes") } }

        // Pasting the downloaded ".m" file twice gives its .mp3 name, then a _copy1 one.
        for (count in 2..3) {
            menu("粘贴")
            val confirm = AppRun.waitFor { main.supportFragmentManager.findFragmentByTag(BmDialogUtil.TAG) as DialogFragment? }!!
            // Clicking confirm_content accepts the paste in the dialog tagged BmDialogUtil.TAG.
            confirm.requireDialog().findViewById<View>(R.id.confirm_content).performClick()
            AppRun.waitFor { names().takeIf { it.size == count } }
        }
        assertEquals(listOf("Mixes", "晨光小路 - 林夕岚.mp3", "晨光小路 - 林夕岚_copy1.mp3"), names())

        // Index 2 is the _copy1 file; the delete dialog's positive button confirms, and the first
        // copy must stay both in the list and on disk.
        files()[2].performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Mixes", "晨光小路 - 林夕岚.mp3"), AppRun.waitFor { names().takeIf { it.size == 2 } })
        assertTrue(File(root, "Music/晨光小路 - 林夕岚.mp3").isFile)

        // The USB drive entry opens the mounted drive.
        bm.ui.overlay.TipsOverlayManager.dismiss()
        sheet = openWith(library)
        sheet.findViewById<View>(R.id.card_usb).performClick()
        assertEquals(listOf("backup.mp3"), AppRun.waitFor { names().takeIf { it.isNotEmpty() } })
    }

    /**
     * Depth-first search for the first EditText. A leaf that is not a ViewGroup fails its cast
     * inside runCatching and is skipped, and firstNotNullOf throws NoSuchElementException when no
     * child holds one.
     */
    private fun findEdit(v: View): EditText = (v as? EditText)
        ?: (0 until (v as android.view.ViewGroup).childCount).firstNotNullOf { runCatching { findEdit(v.getChildAt(it)) }.getOrNull() }
}
