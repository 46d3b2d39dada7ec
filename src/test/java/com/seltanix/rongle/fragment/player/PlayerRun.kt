package com.seltanix.rongle.fragment.player

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Host setup for playback (test side): an AudioTrack whose play head moves with Robolectric's clock
 * (the stock one counts every written frame as played at once), used with
 * `@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])` so that
 * media3 reads the same clock.
 */
@Implements(AudioTrack::class)
class ClockAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var since = -1L

    private fun head(): Long = played + if (since < 0) 0 else (SystemClock.uptimeMillis() - since) * track.sampleRate / 1000

    @Implementation override fun play() { super.play(); if (since < 0) since = SystemClock.uptimeMillis() }

    @Implementation protected fun native_pause() { played = head(); since = -1 }

    @Implementation override fun flush() { super.flush(); played = 0; if (since >= 0) since = SystemClock.uptimeMillis() }

    @Implementation override fun getPlaybackHeadPosition(): Int = minOf(head(), super.getPlaybackHeadPosition().toLong()).toInt()
}

/** The app started with a saved queue of stand-in songs, on its player tab; time stepping for playback. */
object PlayerRun {
    val storage: SongStorageManager get() = SongStorageManager.getInstance(AppRun.context)
    val player: ExoPlayer get() = MusicPlayerManager.player as ExoPlayer

    fun start(vararg ids: String): Pair<MainActivity, View> {
        AppRun.online()
        // frames come as the clock is stepped (by default each frame request moves the clock on by itself)
        ShadowChoreographer.setPaused(true)
        AppRun.signIn()
        val queue = ids.mapIndexed { i, id -> Song(i.toLong(), id, "name $id", "artist $id", "CoolMe", 0) }
        storage.saveCurrentSongs("Queue.json", "QueueList", queue)
        storage.saveCurrentSongOnly("Present.json", "PresentData", queue[0])
        val main = AppRun.start() as MainActivity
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

    /** Waits until [id] plays. */
    fun playingNow(id: String): Boolean = until { (playing() == id && present() == id && player.isPlaying).takeIf { it } } == true

    /** Taps [button] and waits until a song starts anew; gives its id. */
    fun skip(button: View): String? {
        val before = player.currentMediaItem
        button.performClick()
        return until { present().takeIf { player.currentMediaItem !== before && player.isPlaying && playing() == it } }
    }
}
