/*
 * Stores a song list through the SongStorageManager instance. Any Exception is swallowed, so
 * storage failures never reach the caller.
 */
package com.seltanix.rongle.container

import android.content.Context

import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager

internal fun storeSongsInMemory(appContext: Context, songList: List<Song>) {
        try {
            val storageManager = SongStorageManager.getInstance(appContext)
            storageManager.storeSongsToMemory(songList)
        } catch (_: Exception) {
        }
    }
