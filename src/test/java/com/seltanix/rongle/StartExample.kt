package com.seltanix.rongle

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -B test -Dtest=StartExample`): the host's part of starting the app under
 * Robolectric, with the stand-in server up and a user signed in, then the texts of the screen that is up.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        AppRun.online()
        AppRun.signIn()
        val activity = AppRun.start()
        // Let the home sections load from the stand-in.
        AppRun.waitFor(5_000) { null }
        println("== ${activity::class.java.simpleName}")
        AppRun.visibleTexts(activity.window.decorView).forEach(::println)
    }
}
