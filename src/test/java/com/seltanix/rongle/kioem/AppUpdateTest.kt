/*
 * Checks the update sheet that MainActivity opens when the installed version is older than the
 * server's release. startAs sets the package's versionName through Robolectric's package manager
 * before the activity starts, then waits for the sheet's DialogFragment by its tag. At 0.9 the
 * sheet can be ignored and closes. At 0.8 it is forced: its copy card puts the download link on
 * the clipboard, and its down card first downloads the file and posts a notification, then on a
 * second click starts the installer.
 */
package com.seltanix.rongle.kioem

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// An older install meets the stand-in's release: MainActivity's check opens the update sheet.
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private fun startAs(version: String): Pair<FragmentActivity, View> {
        // Must run before start, since the version check reads versionName as the activity comes
        // up.
        shadowOf(AppRun.context.packageManager).getInternalMutablePackageInfo(AppRun.context.packageName).versionName = version
        val main = AppRun.start() as FragmentActivity
        val sheet = AppRun.waitFor { main.supportFragmentManager.findFragmentByTag("revealTheGift") as DialogFragment? }!!
        return main to sheet.requireView()
    }

    @Test
    fun updateSheetIgnoresUnlessForcedCopiesDownloadsAndInstalls() {
        AppRun.online()
        AppRun.signIn()
        // 0.9 is at the release's minimum: the update may be ignored.
        val (first, sheet) = startAs("0.9")
        assertEquals("0.9 —> 1.0", sheet.findViewById<TextView>(R.id.tv_version_info).text.toString())
        sheet.findViewById<View>(R.id.card_ignore).performClick()
        // A block that is always null turns this into a pause that lets the sheet close.
        AppRun.waitFor(2_000) { null }
        assertNull(first.supportFragmentManager.findFragmentByTag("revealTheGift"))
        // Finishing the first activity stops it from standing in for the second start.
        first.finish()

        // 0.8 is below it: forced, ignore is off; copy and download.
        val (main, forced) = startAs("0.8")
        assertFalse(forced.findViewById<View>(R.id.card_ignore).isEnabled)
        forced.findViewById<View>(R.id.card_copy).performClick()
        val url = main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("https://links.example/utilnex/download?version=1.0", url)

        val down = forced.findViewById<TextView>(R.id.tv_down)
        forced.findViewById<View>(R.id.card_down).performClick()
        // The down card's label changes to the install text once the download has finished.
        AppRun.waitFor { down.text.toString().takeIf { it == "安装" } }
        // The finished download is reported under notification id 1001.
        val notification = shadowOf(main.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("下载完成，点击安装新版本", shadowOf(notification).contentText)

        // Clicking the same card again now installs instead of downloading.
        forced.findViewById<View>(R.id.card_down).performClick()
        val install = shadowOf(main as Activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed to the installer through the app's FileProvider, so its path lies
        // under the provider's update_file root.
        assertEquals("com.seltanix.rongle.fileprovider", install.data!!.authority)
        assertEquals("/update_file/update_1.0.apk", install.data!!.path)
        assertTrue(File(main.getExternalFilesDir("update_file"), "update_1.0.apk").readText().startsWith("Rongle 1.0"))
    }
}
