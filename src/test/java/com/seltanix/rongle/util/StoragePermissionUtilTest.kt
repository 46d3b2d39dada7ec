/*
 * Checks that ensureAllFilesAccess sends the user to the all-files-access settings screen for a
 * result, then answers from the MANAGE_EXTERNAL_STORAGE app-op mode. The answer comes through the
 * granted or denied callback.
 */
package com.seltanix.rongle.util

import android.app.Activity
import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoragePermissionUtilTest {

    @Test
    fun asksThroughSettingsAndAnswersWhatTheUserChoseThere() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        fun allFilesAccess(mode: Int) =
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, mode)
        val answers = mutableListOf<String>()
        fun ask(): android.content.Intent {
            StoragePermissionUtil.ensureAllFilesAccess(activity, { answers.add("granted") }, { answers.add("denied") })
            // Each ask is expected to start an activity for a result; its intent is returned so a
            // result can be delivered to it.
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        allFilesAccess(AppOpsManager.MODE_IGNORED)
        val settings = ask()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)

        val again = ask()
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        // The mode is allowed before the result comes back, so the answer is granted although the
        // result code is RESULT_CANCELED; the mode decides, not the code.
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null)

        // No result is delivered here, yet granted is added: with access already allowed, the
        // answer is given without waiting on settings.
        StoragePermissionUtil.ensureAllFilesAccess(activity, { answers.add("granted") }, { answers.add("denied") })
        assertEquals(listOf("denied", "granted", "granted"), answers)
    }
}
