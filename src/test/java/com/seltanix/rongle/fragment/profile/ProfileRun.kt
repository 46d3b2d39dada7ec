package com.seltanix.rongle.fragment.profile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity

// The profile tests' steps: the profile tab opened from the start, and taps on what the screen shows.
object ProfileRun {
    /** The id and token of the user that [openProfile] signed in. */
    lateinit var user: Pair<String, String>

    /** The app started signed in as [email], on its profile tab; returns the activity and the tab's view. */
    fun openProfile(email: String): Pair<MainActivity, View> {
        AppRun.online()
        user = AppRun.signIn(email)
        val main = AppRun.start() as MainActivity
        (main.binding.bottomNavigation.getChildAt(0) as ViewGroup).getChildAt(3).performClick()
        return main to main.supportFragmentManager.findFragmentByTag("tag_profile")!!.requireView()
    }

    /** The top overlay over [activity]'s content (the panel shown last). */
    fun top(activity: Activity): View = activity.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }

    /** Taps the shown text [text] in [activity]'s window (its nearest clickable view), waiting for it to show. */
    fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)

    fun tap(root: View, text: String) {
        AppRun.tap(AppRun.waitFor { AppRun.findText(root, text) } ?: error("\"$text\" not shown in ${AppRun.visibleTexts(root)}"))
    }
}
