package com.seltanix.rongle.fragment.profile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

    /** The first shown view under [root] whose text is [text], once it is there. */
    fun find(root: View, text: String): TextView? {
        if (!root.isShown) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the shown text [text] in [activity]'s window (its nearest clickable view), waiting for it to show. */
    fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)

    fun tap(root: View, text: String) {
        var v: View = AppRun.waitFor { find(root, text) } ?: error("\"$text\" not shown in ${AppRun.visibleTexts(root)}")
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
    }
}
