package com.seltanix.rongle.fragment.home

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.util.SongStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Home: the sections load from the stand-in, a pull and the retry button reload them, and offline the
// network layout shows with the heartbeat songs read back from their cache.
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val heartbeat = listOf("晨光小路", "夏夜汽水", "山海之间", "Paper Boats", "Glasshouse", "风起时")
    private val lists = setOf("心动时刻", "雨天的耳机", "通勤路上", "安静午后", "夏天的歌", "周末循环")

    private fun home(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("tag_home") as HomeFragment
    private fun model(home: HomeFragment) = ViewModelProvider(home)[HomeViewModel::class.java]
    private fun shown(home: HomeFragment, id: Int) = home.requireView().findViewById<View>(id).isShown

    /** The system telling the app's network callbacks that the default network is back. */
    private fun networkBack() {
        AppRun.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        val cm = AppRun.context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    private fun pullDown(view: View) {
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 100f, y, 0))
        send(MotionEvent.ACTION_DOWN, 50f)
        for (y in 60..650 step 30) send(MotionEvent.ACTION_MOVE, y.toFloat())
        send(MotionEvent.ACTION_UP, 650f)
    }

    @Test
    fun sectionsLoadPullAndRetryReloadAndOfflineShowsTheCachedHeartbeat() {
        AppRun.online()
        AppRun.signIn()
        val first = home(AppRun.start() as MainActivity)
        val data = model(first)
        assertTrue(data.hasLoadedHomeOnce)
        assertEquals(heartbeat, data.heartbeatData!!.map { it.songname })
        assertEquals(lists, data.recommendData!!.map { it.name }.toSet())
        // The hot list comes most listened first, from a random start, wrapping round.
        val hot = data.hotData!!.map { it.listencnt!!.toLong() }
        assertEquals(1, hot.indices.count { hot[it] < hot[(it + 1) % hot.size] })
        assertTrue(AppRun.visibleTexts(first.requireView()).containsAll(listOf("每天听点好的音乐", "推荐的歌单", "热门歌单") + heartbeat.take(4)))
        assertTrue(!shown(first, R.id.content_layout) && !shown(first, R.id.networkLayout))

        // A pull reloads every section; the header settles once all four have answered.
        val storage = SongStorageManager.getInstance(AppRun.context)
        val saved = storage.getListTimestamp("Heartbeat.json", "HeartbeatList")
        val before = listOf(data.heartbeatData, data.recommendData, data.tiktokData, data.hotData)
        val refresh = first.requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout)
        pullDown(refresh)
        assertEquals(RefreshState.RefreshReleased, refresh.state)
        assertNotNull(AppRun.waitFor { refresh.state.takeIf { it == RefreshState.None } })
        listOf(data.heartbeatData, data.recommendData, data.tiktokData, data.hotData).forEachIndexed { i, now -> assertNotSame(before[i], now) }
        assertTrue(storage.getListTimestamp("Heartbeat.json", "HeartbeatList") > saved)

        // Started again with no network: the network layout, and the heartbeat songs from the cache.
        AppRun.setNetwork(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also(AppRun::shown)
        val offline = home(main)
        AppRun.waitFor(500) { null }
        assertTrue(shown(offline, R.id.networkLayout))
        assertTrue(AppRun.visibleTexts(offline.requireView()).containsAll(heartbeat.take(4)))

        // The network comes back and drops again before the load's check: retry shows, and reloads.
        networkBack()
        AppRun.setNetwork(null)
        assertNotNull(AppRun.waitFor { offline.requireView().findViewById<View>(R.id.btn_retry).takeIf { it.isShown } })
        assertTrue(model(offline).recommendData == null)
        AppRun.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        offline.requireView().findViewById<View>(R.id.btn_retry).performClick()
        assertNotNull(AppRun.waitFor { model(offline).takeIf { it.hasLoadedHomeOnce } })
        assertEquals(lists, model(offline).recommendData!!.map { it.name }.toSet())
        assertTrue(!shown(offline, R.id.networkLayout) && !shown(offline, R.id.btn_retry))
    }
}
