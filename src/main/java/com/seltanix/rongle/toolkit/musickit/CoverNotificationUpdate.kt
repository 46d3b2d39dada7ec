/*
 * Waits for a cover lookup started elsewhere, then pushes that cover with the song's title and
 * artist into the playback notification.
 */
package com.seltanix.rongle.toolkit.musickit

import android.util.Log
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.Song
import kotlinx.coroutines.Deferred

/**
 * 负责更新播放通知封面信息。
 */
class CoverNotificationUpdate(
    private val coverDeferred: Deferred<String>,
    private val songRoute: String,
    private val songId: String,
    private val song: Song
) {
    suspend fun execute() {
        val cover = coverDeferred.await()
        // An empty cover or one starting with http in any case is logged as network, and anything
        // else as local; for example, "" counts as network.
        val coverSource = if (cover.isEmpty() || cover.startsWith("http", ignoreCase = true)) "network" else "local"
        Log.d(
            "PlaybackNavigator",
            "playSongDirect coverResolve route=$songRoute songId=$songId coverSource=$coverSource cover=$cover"
        )
        // A null name or artist is sent as an empty string.
        MusicPlayerManager.updateNotificationInfo(
            title = song.songName ?: "",
            artist = song.songArtist ?: "",
            coverUrl = cover
        )
    }
}
