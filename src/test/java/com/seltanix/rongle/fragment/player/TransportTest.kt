package com.seltanix.rongle.fragment.player

import com.seltanix.rongle.ClockAudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.player.PlayerRun.advance
import com.seltanix.rongle.fragment.player.PlayerRun.player
import com.seltanix.rongle.fragment.player.PlayerRun.playingNow
import com.seltanix.rongle.widget.SliderView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import java.time.Duration

// The player tab's transport: play and pause, previous and next in each play mode (each song reported as played), the next song at the end, the slider, +10 s.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class TransportTest {
    @Test
    fun transportPlaysPausesSkipsInEachModeAndSeeks() {
        val (_, view) = PlayerRun.start("100001", "100002", "100003")
        fun tap(id: Int) = view.findViewById<android.view.View>(id).performClick()

        tap(R.id.play_pauseLayout)
        assertTrue(playingNow("100001"))
        advance(500)
        tap(R.id.play_pauseLayout)
        val at = player.currentPosition
        advance(500)
        assertFalse(player.isPlaying)
        assertEquals(at, player.currentPosition)
        tap(R.id.play_pauseLayout)
        assertTrue(playingNow("100001"))

        // mode 0: in queue order, wrapping round
        fun skip(id: Int) = PlayerRun.skip(view.findViewById(id))
        assertEquals(listOf("100002", "100001", "100003"), listOf(R.id.next_button, R.id.previous_button, R.id.previous_button).map(::skip))
        // the song ends: the next one plays
        advance(3500); assertTrue(playingNow("100001"))
        // songs reached by next and previous are reported to the user's played history
        val (id, token) = PlayerRun.user
        fun played() = JSONObject(URL("https://links.example/userhub/played?user_id=$id&token=$token&type=0").readText()).getJSONArray("daten")
            .let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("songId") } }
        val all = listOf("100001", "100002", "100003")
        repeat(100) { if (!played().containsAll(all)) Thread.sleep(100) }
        assertTrue(played().containsAll(all))

        // mode 1: shuffle visits every song once before any repeats
        tap(R.id.state)
        val shuffled = (1..3).map { skip(R.id.next_button) }
        assertEquals(setOf("100001", "100002", "100003"), shuffled.toSet())

        // mode 2: repeat one
        tap(R.id.state)
        assertEquals("1", view.findViewById<TextView>(R.id.tv_state).text.toString())
        val one = PlayerRun.present()
        advance(1000)
        assertEquals(one, skip(R.id.next_button))
        assertTrue(player.currentPosition < 500)

        // the slider: a tap halfway seeks to half the song; +10 s goes no further than its end
        tap(R.id.play_pauseLayout)
        advance(1100)
        val slider = view.findViewById<SliderView>(R.id.seekBar_View)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, slider.width / 2f, 5f, 0))
        }
        advance(100)
        assertEquals(player.duration / 2.0, player.currentPosition.toDouble(), 50.0)
        tap(R.id.k10)
        advance(100)
        assertEquals(player.duration.toDouble(), player.currentPosition.toDouble(), 5.0)
    }

    @Test
    fun theSliderTellsItsListenerOfEachTouchAndGlide() {
        val slider = SliderView(AppRun.context).apply { layout(0, 0, 1000, 40) }
        val seen = mutableListOf<String>()
        slider.setOnSliderChangeListener(object : SliderView.OnSliderChangeListener {
            override fun onProgressChanged(slider: SliderView, progress: Float, fromUser: Boolean) { seen += "progress $fromUser" }
            override fun onStartTrackingTouch(slider: SliderView) { seen += "start" }
            override fun onStopTrackingTouch(slider: SliderView) { seen += "stop" }
        })
        fun touch(action: Int, x: Float) = slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5f, 0))
        fun glide() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        fun told() = seen.distinct().also { seen.clear() }

        // the thumb dragged
        touch(MotionEvent.ACTION_DOWN, 0f); touch(MotionEvent.ACTION_MOVE, 500f); touch(MotionEvent.ACTION_UP, 500f)
        assertEquals(listOf("start", "progress true", "stop"), told())
        // a tap beside the thumb: the thumb glides there
        touch(MotionEvent.ACTION_DOWN, 900f); glide(); touch(MotionEvent.ACTION_UP, 900f)
        assertEquals(listOf("start", "progress false", "stop"), told())
        // a glide from the code is no touch
        slider.animateProgress(20f); glide()
        assertEquals(listOf("progress false"), told())
    }
}
