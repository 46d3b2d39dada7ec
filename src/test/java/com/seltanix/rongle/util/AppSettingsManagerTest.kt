/*
 * Sets a play mode of 2 before AppSettingsManager.initDefaults runs, then checks that the chosen
 * mode survives while the playback speed, never set, reads as the default 1.0.
 */
package com.seltanix.rongle.util

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun defaultsSeedOnlyWhatTheUserHasNotChosen() {
        AppSettingsManager.setPlayMode(context, 2)
        AppSettingsManager.initDefaults(context)
        assertEquals(2, AppSettingsManager.getPlayMode(context))
        assertEquals(1.0f, AppSettingsManager.getPlaybackSpeed(context))
    }
}
