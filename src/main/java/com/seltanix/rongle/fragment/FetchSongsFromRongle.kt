/*
 * Loads a Rongle playlist through PlayListHelper, reads the song array under daten.playlist.songs,
 * and turns each entry into a UnifiedSongItem that wraps a PlayedItem. The result is handed to the
 * fragment's display callbacks on the main dispatcher. An API result other than Success leads to
 * showFetchFailure, while a thrown exception leads to showFetchError.
 */
package com.seltanix.rongle.fragment

import android.util.Log

import com.seltanix.rongle.adapter.UnifiedSongItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistDetailFragment.fetchSongsFromRongle(userId: String, pid: String, token: String) {
    try {
        val ok = com.seltanix.rongle.kioem.PlayListHelper.getPlaylistInfo(userId, pid, token)
        
        if (ok is com.seltanix.rongle.kioem.PlayListHelper.ApiResult.Success) {
            val root = ok.data as org.json.JSONObject
            // Each opt call returns null for a missing key, so a missing level leaves songsArray
            // null and shows an empty list, not a failure.
            val daten: org.json.JSONObject? = root.optJSONObject("daten")
            val playlist = daten?.optJSONObject("playlist")
            val songsArray = playlist?.optJSONArray("songs")
            
            val unified = ArrayList<UnifiedSongItem>()
            val source = "Rongle"
            if (songsArray != null) {
                for (i in 0 until songsArray.length()) {
                    // Entries that are not objects are skipped, but the loop index still serves as
                    // the item id, so ids may have gaps.
                    val s = songsArray.optJSONObject(i) ?: continue
                    val coverUrl = s.optString("img")
                    val name = s.optString("name")
                    val artist = s.optString("artist")
                    val songId = s.optString("song_id")
                    // optString gives an empty string for a missing key, so a missing or blank
                    // route becomes "Rongle".
                    val route = s.optString("route")
                        .takeIf { it.isNotBlank() } ?: source
                    val played = com.seltanix.rongle.adapter.ItemModels.PlayedItem(i.toLong(), songId, name, artist, route, 0)
                    unified.add(UnifiedSongItem(route, coverUrl, name, artist, com.seltanix.rongle.adapter.SourceType.PLAYED, played))
                }
            }
            
            // The display callbacks touch views, so they run on the main dispatcher whichever
            // dispatcher this suspend function was called on.
            withContext(Dispatchers.Main) {
                showFetchedSongs(unified)
            }
        } else {
            withContext(Dispatchers.Main) {
                showFetchFailure()
            }
        }
    } catch (e: Exception) {
        Log.e("PlaylistDetailFragment", "Rongle playlistdetail error for pid=$pid: ${e.message}", e)
        withContext(Dispatchers.Main) {
            showFetchError()
        }
    }
}
