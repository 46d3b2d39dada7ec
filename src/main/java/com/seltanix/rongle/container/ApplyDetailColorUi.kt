/*
 * Turns a color string into three header backgrounds: a solid fill, a top-to-bottom fade to
 * transparent, and a translucent card tint.
 */
package com.seltanix.rongle.container

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

internal class ApplyDetailColorUi(
    private val colorHex: String,
    private val panel: PlaylistDetailPanel,
) {
    fun run() {
        try {
            android.util.Log.d("PlaylistDetailPanel", "Extracted color: $colorHex")
            // An unparseable string throws here and is caught below, so no background is changed.
            val color = Color.parseColor(colorHex)

            panel.binding.backLinear1.setBackgroundColor(color)

            val gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(color, Color.TRANSPARENT)
            )
            panel.binding.backLinear2.background = gradientDrawable

            // Kotlin evaluates this as (color and 0x00FFFFFF) or 0x66000000, which keeps the RGB
            // and forces alpha to 0x66, so 0xFF3366CC becomes 0x663366CC.
            val lightColor = color and 0x00FFFFFF or 0x66000000
            panel.binding.backLinear3.setCardBackgroundColor(lightColor)
        } catch (e: Exception) {
            android.util.Log.e("PlaylistDetailPanel", "Error applying extracted color: ${e.message}")
        }
    }
}
