/*
 * Gets a color hex string for an image URL from ColorExtractor and hands it to ColorApplier on the
 * main thread. Failures are logged and swallowed.
 */
package com.seltanix.rongle.fragment

import android.util.Log
import com.seltanix.rongle.util.ColorExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ColorFetcher(private val imgUrl: String, private val fragment: PlaylistDetailFragment) {
    suspend fun fetch() {
        try {
            // 提取图片颜色
            val colorHex = ColorExtractor.getColor(imgUrl)
            withContext(Dispatchers.Main) {
                ColorApplier(colorHex, fragment).applyColor()
            }
        } catch (e: Exception) {
            Log.e("PlaylistDetailFragment", "Error extracting color from URL $imgUrl: ${e.message}")
        }
    }
}
