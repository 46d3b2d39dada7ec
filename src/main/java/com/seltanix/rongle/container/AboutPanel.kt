/*
 * Opens a right-side overlay panel with the about layout. showPanel sets up the TipsDialogBuilder,
 * and when the view is inflated it wires the close icon to dismiss the overlay and fills in the
 * version text through bindVersion.
 */
package com.seltanix.rongle.container

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.R

object AboutPanel {
    fun showPanel(activity: FragmentActivity) {
        TipsDialogBuilder(activity)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setBackgroundDimAmount(0.4f)
            .setRightTranslateOnlyEnabled(true)
            .setUseCardBottomPadding(true)
            .setRightSmoothDuration(300L, 300L)
            .setView(R.layout.about_panel) { root ->
                root.findViewById<View>(R.id.iv_end)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                }
                bindVersion(activity, root)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    private fun bindVersion(activity: FragmentActivity, root: View) {
        // If the layout has no such TextView, the version is left unset.
        val versionView = root.findViewById<TextView>(R.id.app_version) ?: return
        // Any exception from the package lookup, or a null versionName, falls back to "0.0.0".
        val versionName = try {
            // This uses the getPackageInfo overload with int flags, which is deprecated on newer
            // API levels.
            @Suppress("DEPRECATION")
            activity.packageManager
                .getPackageInfo(activity.packageName, 0)
                .versionName
        } catch (e: Exception) {
            null
        } ?: "0.0.0"
        versionView.text = "RongleMusic Version $versionName"
    }
}
