/*
 * Gets MainActivity running through AppRun (online, signed in), then for bottom-navigation tabs 0,
 * 2 and 3 finds the bell in the one visible fragment of fragment_container. It checks the intent
 * the bell starts, builds NotifyActivity from that intent and presses its end button. Last, it
 * creates a nested folder under the external files dir and polls until the parent folder is gone.
 */
package com.seltanix.rongle

import android.view.View
import android.view.ViewGroup
import com.seltanix.rongle.activity.NotifyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// The bell on home, library and profile opens NotifyActivity; the "database" folder is removed while the app runs.
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    @Test
    fun bellsOpenTheNotifyScreenAndTheDatabaseFolderIsRemoved() {
        AppRun.online()
        AppRun.signIn()
        val main = AppRun.start() as MainActivity
        val tabs = main.binding.bottomNavigation.getChildAt(0) as ViewGroup
        for (tab in listOf(0, 2, 3)) {
            tabs.getChildAt(tab).performClick()
            AppRun.waitFor(500) { null }
            val bell = main.supportFragmentManager.fragments.single { it.isVisible && it.id == R.id.fragment_container }
                .requireView().findViewById<View>(R.id.iv_notify)
            bell.performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(NotifyActivity::class.java.name, intent.component!!.className)
            val notify = Robolectric.buildActivity(NotifyActivity::class.java, intent).setup().get()
            notify.findViewById<View>(R.id.iv_end).performClick()
            assertTrue(notify.isFinishing)
        }

        val database = File(main.getExternalFilesDir(null), "database/x")
        assertTrue(database.mkdirs())
        // The lambda gives false only once the parent folder no longer exists, and null while it
        // still does, so the assertion passes only after the folder has gone.
        assertEquals(false, AppRun.waitFor { database.parentFile!!.exists().takeIf { !it } })
    }
}
