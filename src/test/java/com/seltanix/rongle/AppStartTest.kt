package com.seltanix.rongle

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.seltanix.rongle.fragment.home.HomeFragment
import com.seltanix.rongle.fragment.library.LibraryFragment
import com.seltanix.rongle.fragment.player.PlayerFragment
import com.seltanix.rongle.fragment.profile.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// From the launcher intent to MainActivity; each bottom-bar tap shows its tab, and back leaves the app.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherOpensMainWhoseTabsSwitchAndBackLeaves() {
        AppRun.online()
        AppRun.signIn()
        val main = AppRun.start() as MainActivity
        // single() also fails if more or fewer than one visible fragment sits in the container.
        fun shown(): Fragment = main.supportFragmentManager.fragments.single { it.isVisible && it.id == R.id.fragment_container }
        assertTrue(shown() is HomeFragment)

        // The navigation's first child holds the item views in menu order; the list ends back on
        // index 0, so back is pressed from Home.
        val tabs = (main.binding.bottomNavigation.getChildAt(0) as ViewGroup)
        for ((index, type) in listOf(1 to PlayerFragment::class, 2 to LibraryFragment::class, 3 to ProfileFragment::class, 0 to HomeFragment::class)) {
            tabs.getChildAt(index).performClick()
            // Gives the fragment transaction 500 ms of looper and clock time before the check.
            AppRun.waitFor(500) { null }
            assertEquals(type, shown()::class)
        }
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
