package com.seltanix.rongle.fragment.player

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The app started with a saved queue of stand-in songs, on its player tab; time stepping for playback. */
object PlayerRun {
    val storage: SongStorageManager get() = SongStorageManager.getInstance(AppRun.context)
    val player: ExoPlayer get() = MusicPlayerManager.player as ExoPlayer

    /** The signed-in user's id and token. */
    var user = "" to ""

    fun start(vararg ids: String): Pair<MainActivity, View> {
        AppRun.online()
        user = AppRun.signIn()
        val queue = ids.mapIndexed { i, id -> Song(i.toLong(), id, "name $id", "artist $id", "CoolMe", 0) }
        storage.saveCurrentSongs("Queue.json", "QueueList", queue)
        storage.saveCurrentSongOnly("Present.json", "PresentData", queue[0])
        val main = AppRun.start() as MainActivity
        // frames come as the clock is stepped (by default each frame request moves the clock on by itself)
        ShadowChoreographer.setPaused(true)
        (main.binding.bottomNavigation.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        advance(300)
        return main to main.supportFragmentManager.findFragmentByTag("tag_player")!!.requireView()
    }

    fun present(): String = storage.getSongs("Present.json", "PresentData").single().songId

    /** The song id the player is playing, from its stream URL (or file name). */
    fun playing(): String? = MusicPlayerManager.player?.currentMediaItem?.localConfiguration?.uri
        ?.let { it.getQueryParameter("id") ?: it.lastPathSegment }

    /** One step of 10 ms: the main looper, the player's playback looper, then the main looper again. */
    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        (MusicPlayerManager.player as? ExoPlayer)?.playbackLooper?.let { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun advance(ms: Long) = repeat((ms / 10).toInt()) { step() }

    /** Steps on (giving background threads real time too) until [get] gives a value, else null. */
    fun <T> until(timeoutMs: Long = 10_000, get: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            step()
            get()?.let { return it }
            Thread.sleep(2)
        }
        return null
    }

    /** After a moment for layout, taps the view that shows [text], or "[text] · …" (or the nearest parent that takes taps) under [root]. */
    fun tapText(root: View, text: String) {
        advance(300)
        fun find(v: View): View? = when {
            v.isShown && v is TextView && (v.text.toString() == text || v.text.startsWith("$text · ")) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v = find(root) ?: error("no \"$text\" shown")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** The player's media notification (the one with five buttons). */
    fun notification(): Notification? = shadowOf(AppRun.context.getSystemService(NotificationManager::class.java))
        .allNotifications.firstOrNull { it.actions?.size == 5 }

    /** Waits until [id] plays. */
    fun playingNow(id: String): Boolean = until { (playing() == id && present() == id && player.isPlaying).takeIf { it } } == true

    /** Taps [button] and waits until a song starts anew; gives its id. */
    fun skip(button: View): String? {
        val before = player.currentMediaItem
        button.performClick()
        return until { present().takeIf { player.currentMediaItem !== before && player.isPlaying && playing() == it } }
    }
}
