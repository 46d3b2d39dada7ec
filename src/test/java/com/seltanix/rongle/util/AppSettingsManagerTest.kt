package com.seltanix.rongle.util

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The manifest's Application joins the build with the overlay module; until then the test runs on the plain one.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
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
