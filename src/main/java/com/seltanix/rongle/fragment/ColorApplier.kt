/*
 * Parses a hex color string and paints three views of the fragment with it: a solid fill, a
 * top-to-bottom fade to transparent, and a translucent card tint.
 */
package com.seltanix.rongle.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log

class ColorApplier(private val colorHex: String, private val fragment: PlaylistDetailFragment) {
    fun applyColor() {
        // A malformed string makes parseColor throw before any view changes, and the catch only
        // logs it, so the old backgrounds stay. The method touches views, so it must run on the
        // main thread, as ColorFetcher arranges.
        try {
            // 调试信息：显示提取到的颜色
            Log.d("PlaylistDetailFragment", "Extracted color: $colorHex")

            // 解析颜色
            val color = Color.parseColor(colorHex)

            // 为第一个线性布局设置颜色背景
            fragment.binding.backLinear1.setBackgroundColor(color)

            // 为第二个线性布局设置颜色背景，使用渐变
            val gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(color, Color.TRANSPARENT) // 渐变色
            )
            fragment.binding.backLinear2.background = gradientDrawable

            // 设置CardView的背景色，带透明度
            val cardColor = (color and 0x00FFFFFF) or 0x66000000 // 40%透明度
            // cardColor keeps the RGB bits and replaces the alpha with 0x66. For example, #FF5733
            // parses to 0xFFFF5733, the mask leaves 0x00FF5733, and the OR gives 0x66FF5733, with
            // alpha 102 of 255.
            fragment.binding.backLinear3.setCardBackgroundColor(cardColor)
        } catch (e: Exception) {
            Log.e("PlaylistDetailFragment", "Error applying extracted color: ${e.message}")
        }
    }
}
