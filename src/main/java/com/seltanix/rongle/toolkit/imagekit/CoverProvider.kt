/*
 * Resolves a song's cover picture URL through LogicalCode's cloud or cool lookup, chosen by route,
 * returning an empty string on any failure.
 */
package com.seltanix.rongle.toolkit.imagekit

import android.util.Log
import com.seltanix.rongle.toolkit.LogicalCode

object CoverProvider {

    fun requestCoverUrl(
        route: String,
        songId: String,
    ): String {
        if (songId.isEmpty()) return ""
        return try {
            // Matching ignores case; an empty route uses the cool lookup.
            when (route.lowercase()) {
                "cloud" -> {
                    val response = LogicalCode.getCloudPic(songId)
                    val pic = response?.daten?.pic ?: ""
                    // A pic like "error: 404" counts as failure, as does a blank one.
                    if (pic.isNotBlank() && !pic.startsWith("Error", ignoreCase = true)) pic else ""
                }
                "coolme", "" -> {
                    val response = LogicalCode.getCoolPic(songId)
                    val pic = response?.daten?.pic ?: ""
                    if (pic.isNotBlank() && !pic.startsWith("Error", ignoreCase = true)) pic else ""
                }
                else -> {
                    Log.w("CoverProvider", "Unknown route: $route")
                    ""
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so callers get only a URL or an empty string.
            Log.w("CoverProvider", "requestCoverUrl failed route=$route songId=$songId, msg=${e.message}")
            ""
        }
    }
}
