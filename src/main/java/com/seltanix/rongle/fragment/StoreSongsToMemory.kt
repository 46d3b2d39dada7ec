/*
 * Passes songs to the SongStorageManager instance for the given context, silently swallowing any
 * exception it throws.
 */
package com.seltanix.rongle.fragment

import android.content.Context

import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager

internal fun PlaylistDetailFragment.storeSongsToMemory(appContext: Context, songs: List<Song>) {
    try {
        SongStorageManager.getInstance(appContext).storeSongsToMemory(songs)
    } catch (_: Exception) {}
}
