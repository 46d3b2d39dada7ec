package com.seltanix.rongle.util

import android.content.Context
import com.seltanix.rongle.util.SongStorageManager.Companion.PRESENT_FILE
import com.seltanix.rongle.util.SongStorageManager.Companion.PRESENT_KEY
import com.seltanix.rongle.util.SongStorageManager.Companion.QUEUE_FILE
import com.seltanix.rongle.util.SongStorageManager.Companion.QUEUE_KEY

/**
 * Changes the play queue (Queue.json) and the current song (Present.json) when the user picks a song.
 */
object QueuePlayHelper {

    /** Puts the song right after the current one (at the end when none is current); the current song stays. */
    fun insertBelowCurrent(context: Context, songId: String, name: String, artist: String, route: String) {
        val storage = SongStorageManager.getInstance(context)
        val currentId = storage.getSongs(PRESENT_FILE, PRESENT_KEY).firstOrNull()?.songId
        if (currentId == songId) return
        val queue = storage.getSongs(QUEUE_FILE, QUEUE_KEY).toMutableList()
        insertAfter(queue, currentId, Song(0, songId, name, artist, route, 0))
        storage.resequenceAndSave(QUEUE_FILE, QUEUE_KEY, queue)
    }

    /**
     * Makes the song current. The queue becomes the list it was picked from: the Heartbeat list for
     * a Heartbeat song, else the list stored in memory when it holds the song; otherwise the song
     * joins the present queue right after the current one. A new queue is a normal one, not a
     * recommend one.
     */
    fun enqueueAndSetCurrent(context: Context, songId: String, songName: String, songArtist: String, route: String) {
        val storage = SongStorageManager.getInstance(context)
        val heartbeat = if (route == "Heartbeat") storage.getSongs("Heartbeat.json", "HeartbeatList") else emptyList()
        val stored = storage.getStoredSongs()
        val queue = when {
            heartbeat.any { it.songId == songId } -> heartbeat
            stored.any { it.songId == songId } -> stored
            else -> storage.getSongs(QUEUE_FILE, QUEUE_KEY)
        }.toMutableList()
        if (queue.none { it.songId == songId }) {
            val currentId = storage.getSongs(PRESENT_FILE, PRESENT_KEY).firstOrNull()?.songId
            insertAfter(queue, currentId, Song(0, songId, songName, songArtist, route, 0))
        }
        storage.resequenceAndSave(QUEUE_FILE, QUEUE_KEY, queue)
        storage.saveCurrentSongOnly(PRESENT_FILE, PRESENT_KEY, queue.first { it.songId == songId })
        context.getSharedPreferences("queue_prefs", Context.MODE_PRIVATE).edit().putString("queue_type", "normal").apply()
    }

    private fun insertAfter(queue: MutableList<Song>, currentId: String?, song: Song) {
        queue.removeAll { it.songId == song.songId }
        val at = queue.indexOfFirst { it.songId == currentId }
        queue.add(if (at < 0) queue.size else at + 1, song)
    }
}
