/*
 * Extracts a color from the cover image URL and applies it to the detail panel; any failure is
 * logged and leaves the panel's colors unchanged.
 */
package com.seltanix.rongle.container

import com.seltanix.rongle.util.ColorExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyDetailColorFromCover(
    private val imgUrl: String,
    private val panel: PlaylistDetailPanel,
) {
    suspend fun run() {
        try {
            val colorHex = ColorExtractor.getColor(imgUrl)
            // Extraction runs on the caller's dispatcher, and only the UI step switches to the
            // main thread.
            withContext(Dispatchers.Main) {
                ApplyDetailColorUi(colorHex, panel).run()
            }
        } catch (e: Exception) {
            android.util.Log.e("PlaylistDetailPanel", "Error extracting color from URL $imgUrl: ${e.message}")
        }
    }
}
