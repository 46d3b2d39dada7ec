package bm.ui.overlay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Keeps the tips overlays shown over the current activity's content. The last one shown is on
 * top; dismiss() closes that one.
 */
object TipsOverlayManager {

    /** One overlay on screen: the activity it covers and how to close it. */
    internal class Shown(val activity: Activity, val close: (animate: Boolean) -> Unit)

    private val shown = mutableListOf<Shown>()
    private var currentActivity: WeakReference<Activity>? = null

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = WeakReference(activity)
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // The overlays go with the activity's views; their dismiss listeners still run.
                shown.filter { it.activity === activity }.asReversed().forEach { it.close(false) }
                if (currentActivity?.get() === activity) currentActivity = null
            }
        })
    }

    /** Closes the overlay on top, if any. */
    fun dismiss() {
        shown.lastOrNull()?.close?.invoke(true)
    }

    fun isShowing(): Boolean = shown.isNotEmpty()

    /** The activity to show over: the current one, else the one the caller's context belongs to. */
    internal fun hostActivity(context: Context): Activity? {
        currentActivity?.get()?.takeUnless { it.isFinishing || it.isDestroyed }?.let { return it }
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    internal fun add(overlay: Shown) {
        shown.add(overlay)
    }

    /** Returns false when the overlay was already closed. */
    internal fun remove(overlay: Shown): Boolean = shown.remove(overlay)
}
