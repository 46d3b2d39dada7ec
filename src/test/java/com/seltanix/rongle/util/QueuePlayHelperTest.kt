/*
 * Checks how QueuePlayHelper builds the play queue that SongStorageManager keeps under
 * Queue.json/QueueList, and the current song it keeps under Present.json/PresentData. The first
 * test plays a song found in the in-memory list. The queue becomes that list in order, a
 * present-updated broadcast goes out and queue_type changes from recommend to normal. Later songs
 * are then inserted below the current one. The second test shows that a song whose route is
 * Heartbeat takes the saved Heartbeat list as its queue, not the memory list.
 */
package com.seltanix.rongle.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QueuePlayHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val storage = SongStorageManager.getInstance(context)

    private fun song(id: String, route: String = "CoolMe") = Song(9, id, "name $id", "artist $id", route, 0)
    private fun queue() = storage.getSongs("Queue.json", "QueueList")

    @Test
    fun playingFromAListQueuesItInOrderAndNextSongsGoRightAfterTheCurrentOne() {
        context.getSharedPreferences("queue_prefs", Context.MODE_PRIVATE).edit().putString("queue_type", "recommend").apply()
        storage.storeSongsToMemory(listOf(song("a"), song("b"), song("c")))
        QueuePlayHelper.enqueueAndSetCurrent(context, "b", "name b", "artist b", "CoolMe")

        assertEquals(listOf("a", "b", "c"), queue().map { it.songId })
        assertEquals(listOf(0L, 1L, 2L), queue().map { it.localId })
        assertEquals("b", storage.getSongs("Present.json", "PresentData").single().songId)
        assertTrue(shadowOf(context as android.app.Application).broadcastIntents.any { it.action == SongStorageManager.ACTION_PRESENT_UPDATED })
        assertEquals("normal", context.getSharedPreferences("queue_prefs", Context.MODE_PRIVATE).getString("queue_type", null))

        val before = storage.getListTimestamp("Queue.json", "QueueList")
        // Trace from a, b, c with b current: d goes in after b, giving a, b, d, c. Then a, which
        // is already queued, moves rather than duplicating, giving b, a, d, c.
        QueuePlayHelper.insertBelowCurrent(context, "d", "name d", "artist d", "Cloud")
        QueuePlayHelper.insertBelowCurrent(context, "a", "name a", "artist a", "CoolMe")
        assertEquals(listOf("b", "a", "d", "c"), queue().map { it.songId })
        // After the inserts the localIds are renumbered again, from 0 up.
        assertEquals(listOf(0L, 1L, 2L, 3L), queue().map { it.localId })
        assertTrue(storage.getListTimestamp("Queue.json", "QueueList") > before)

        // A song outside every list joins the queue after the current one and becomes current.
        QueuePlayHelper.enqueueAndSetCurrent(context, "e", "name e", "artist e", "CoolMe")
        assertEquals(listOf("b", "e", "a", "d", "c"), queue().map { it.songId })
        assertEquals("e", storage.getSongs("Present.json", "PresentData").single().songId)
    }

    @Test
    fun aHeartbeatSongPlaysWithTheHeartbeatListAsItsQueue() {
        storage.storeSongsToMemory(listOf(song("x"), song("h2")))
        // x and h2 are in memory too, but the route decides: the queue is the whole Heartbeat list
        // h1, h2, h3, with h2 current.
        storage.saveCurrentSongs("Heartbeat.json", "HeartbeatList", listOf(song("h1", "Heartbeat"), song("h2", "Heartbeat"), song("h3", "Heartbeat")))
        QueuePlayHelper.enqueueAndSetCurrent(context, "h2", "name h2", "artist h2", "Heartbeat")
        assertEquals(listOf("h1", "h2", "h3"), queue().map { it.songId })
        assertEquals("Heartbeat", storage.getSongs("Present.json", "PresentData").single().route)
    }
}
