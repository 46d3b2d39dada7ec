/*
 * Shows a right-side overlay with the opinion_panel layout over a blurred background, with no
 * wiring of its inner views. Each call builds and shows a new dialog.
 */
package com.seltanix.rongle.container

import androidx.fragment.app.FragmentActivity
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import com.seltanix.rongle.R

object OpinionPanel {

    fun showPanel(activity: FragmentActivity) {
        TipsDialogBuilder(activity).apply {
            setTipsCardRadius(25)
            setTipsStrokeWidth(0)
            setLayoutMarginHorizontal(0)
            setLayoutMarginBottom(0)
            setBlurRadius(25f)
            setBlurBackgroundEnabled(true)
            setView(R.layout.opinion_panel) { }
            setPosition(TipsDialogPosition.RIGHT)
        }.show()
    }
}
