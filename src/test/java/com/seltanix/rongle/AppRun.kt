package com.seltanix.rongle

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.seltanix.rongle.toolkit.DeviceInfoUtils
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.MusicPlayerManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import standin.StandInServer
import java.time.Duration

/**
 * The host's part of a run under Robolectric: the stand-in server, a network, a signed-in user, and the
 * start of the app from its launcher as Android would do it. Everything else is the app's own code.
 */
object AppRun {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The stand-in server up, and Wi-Fi with internet (Robolectric's default network has none). */
    fun online() {
        StandInServer.ensureStarted()
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** A network of [transport] with internet, or none at all with null. */
    fun setNetwork(transport: Int?) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        if (transport == null) {
            shadow.setDefaultNetworkActive(false)
            shadow.setActiveNetworkInfo(null)
            return
        }
        if (cm.activeNetwork == null) {
            // Back from none: a network is the default again (its type only names it; the capabilities tell the transport).
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            shadow.setDefaultNetworkActive(true)
        }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadow.setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A user signed in on the stand-in from this device, with the credentials stored where LoginActivity stores them. */
    fun signIn(email: String = "listener@example.com"): Pair<String, String> {
        val device = with(DeviceInfoUtils) { mapOf("m" to getD1(context), "md" to getD0(context), "aid" to getD2(context), "dfp" to getD3(context)) }
        val (id, token) = StandIn.signIn(email, device)
        context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE).edit()
            .putString("id", EnigmaMage.encrypt(id)).putString("token", EnigmaMage.encrypt(token)).commit()
        return id to token
    }

    /** The manifest's content providers, installed as Android does at process start. */
    fun installProviders() {
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        for (p in context.packageManager.getPackageInfo(context.packageName, flags).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    }

    /** Starts the launcher activity and follows the activities it opens until one stays up; returns it. */
    fun start(): Activity {
        installProviders()
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        var controller = launch(intent)
        while (true) {
            val activity = controller.get()
            intent = waitFor(5_000) { shadowOf(activity).nextStartedActivity } ?: return activity
            controller = launch(intent)
        }
    }

    private fun launch(intent: Intent): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { shown(it.get()); controllers += it }
    }

    /** What the window manager does once an activity's window is on screen (Robolectric leaves it hidden). */
    fun shown(activity: Activity) {
        val root = activity.window.decorView.rootView.parent ?: return
        root.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(root, true)
    }

    /**
     * Runs the main looper with the clock stepping on, while background threads (network, disk) do their
     * work, until [get] gives a value or [timeoutMs] of real time pass; then null.
     */
    fun <T> waitFor(timeoutMs: Long = 10_000, get: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    /** The texts on screen: every shown TextView's text, in tree order. */
    fun visibleTexts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The first view in [root]'s tree, in tree order, that passes [test]. */
    fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }

    /** A tap on [view]: the click goes to it or, as a touch does, to its nearest clickable ancestor. */
    fun tap(view: View): Boolean {
        var v: View = view
        while (!v.isClickable) v = v.parent as? View ?: return false
        return v.performClick()
    }

    /** The first shown view in [root]'s tree that shows [text]. */
    fun findText(root: View, text: String): View? = find(root) { it is TextView && it.isShown && it.text.toString() == text }

    /** A user's tap on [text]: the last shown view under [root] with that text (the top overlay's), or its nearest clickable parent. */
    fun tap(root: View, text: String) {
        var found: View? = null
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.toString() == text) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        var v = found ?: throw AssertionError("\"$text\" is not on screen: ${visibleTexts(root)}")
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
        waitFor(300) { null }
    }

    /** The controllers of the activities that [start] launched: the user leaving the app and coming back. */
    val controllers = mutableListOf<ActivityController<out Activity>>()

    /**
     * Holds the player's playback thread from the moment the player plays, so that it stays playing while the
     * test steps the clock for minutes (the stand-in's songs last 3 s); waits for that moment. Returns the release.
     */
    fun holdPlaybackWhenPlaying(start: () -> Unit): () -> Unit {
        val player = MusicPlayerManager.player as ExoPlayer
        var held = false
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying && !held) {
                    held = true
                    shadowOf(player.playbackLooper).pause()
                }
            }
        })
        start()
        val end = System.currentTimeMillis() + 60_000
        while (!held && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            Thread.sleep(2)
        }
        check(held && player.isPlaying) { "the player did not start" }
        return { shadowOf(player.playbackLooper).unPause() }
    }
}

/**
 * Host setup for playback: an AudioTrack whose play head moves with Robolectric's clock (the stock one counts
 * every written frame as played at once, so a song ends as soon as it starts). Used with
 * `@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])`, so that media3
 * reads the same clock.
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
