package com.seltanix.rongle.util

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Keeps the song lists in JSON files under filesDir (Queue.json/QueueList, Present.json/PresentData,
 * Heartbeat.json/HeartbeatList). Each file is {"<key>": [songs], "timestamp": <ms of the last save>}.
 * It also holds one list in memory: the list a screen shows, which becomes the queue when a song of
 * it is played.
 */
class SongStorageManager private constructor(private val context: Context) {

    private val gson = Gson()
    private val songListType = object : TypeToken<List<Song>>() {}.type
    private val storedSongs = mutableListOf<Song>()

    @Synchronized
    fun getSongs(file: String, key: String): List<Song> =
        readFile(file)?.getAsJsonArray(key)?.let { gson.fromJson<List<Song>>(it, songListType) }.orEmpty()

    /** When the list was last saved, 0 if never; it changes on every save. */
    @Synchronized
    fun getListTimestamp(file: String, key: String): Long =
        readFile(file)?.takeIf { it.has(key) }?.get("timestamp")?.asLong ?: 0L

    @Synchronized
    fun saveCurrentSongs(file: String, key: String, songs: List<Song>) {
        val root = JsonObject()
        root.add(key, gson.toJsonTree(songs, songListType))
        // Strictly increasing, so two saves in one millisecond still read as a change.
        root.addProperty("timestamp", maxOf(System.currentTimeMillis(), getListTimestamp(file, key) + 1))
        File(context.filesDir, file).writeText(root.toString())
        if (file == PRESENT_FILE) {
            context.sendBroadcast(Intent(ACTION_PRESENT_UPDATED).setPackage(context.packageName))
        }
    }

    fun saveCurrentSongOnly(file: String, key: String, song: Song) = saveCurrentSongs(file, key, listOf(song))

    /** Numbers the songs 0, 1, 2... in their order, in the given list too, and saves them. */
    @Synchronized
    fun resequenceAndSave(file: String, key: String, songs: MutableList<Song>) {
        for (i in songs.indices) songs[i] = songs[i].copy(localId = i.toLong())
        saveCurrentSongs(file, key, songs)
    }

    @Synchronized
    fun storeSongsToMemory(songs: List<Song>) {
        storedSongs.clear()
        storedSongs.addAll(songs)
    }

    @Synchronized
    fun getStoredSongs(): List<Song> = storedSongs.toList()

    @Synchronized
    fun saveStoredSongsToFile(file: String, key: String) = saveCurrentSongs(file, key, storedSongs.toList())

    @Synchronized
    fun clearStoredSongs() = storedSongs.clear()

    /**
     * The server (Rongle) playlist whose songs are held as current. No caller records one yet, so
     * there is none.
     */
    fun getCurrentServerPid(): String? = null

    private fun readFile(file: String): JsonObject? = try {
        File(context.filesDir, file).takeIf { it.exists() }?.let { gson.fromJson(it.readText(), JsonObject::class.java) }
    } catch (e: Exception) {
        null
    }

    companion object {
        const val QUEUE_FILE = "Queue.json"
        const val QUEUE_KEY = "QueueList"
        const val PRESENT_FILE = "Present.json"
        const val PRESENT_KEY = "PresentData"
        const val ACTION_PRESENT_UPDATED = "com.seltanix.rongle.action.PRESENT_UPDATED"

        @Volatile
        private var instance: SongStorageManager? = null

        /** One manager per application (the memory list is shared by every caller). */
        fun getInstance(context: Context): SongStorageManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: SongStorageManager(app).also { instance = it }
            }
        }
    }
}
