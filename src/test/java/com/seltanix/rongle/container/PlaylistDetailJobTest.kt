package com.seltanix.rongle.container

import android.content.ClipboardManager
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import bm.ui.overlay.TipsCardContainer
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.fragment.home.HomeFragment
import com.seltanix.rongle.fragment.home.HomeViewModel
import com.seltanix.rongle.fragment.home.RecommendPlaylistAdapter
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.SongStorageManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URL
import javax.imageio.ImageIO
import kotlin.math.abs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The playlist detail panel, opened from a home card (a CoolMe playlist) and from the library (one's own):
// songs in pages of 12, the header's colour, a tapped song plays, favourite and unfavourite, the share
// link, batch edit, and deleting one's own playlist.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class PlaylistDetailJobTest {
    private lateinit var main: MainActivity
    private val all = (1..16).map { "1000%02d".format(it) }

    /** A view of the detail panel (the card of the tips overlay that holds it; other screens reuse some ids). */
    private fun <T : View> view(id: Int): T =
        (AppRun.find(main.window.decorView) { it is TipsCardContainer && it.findViewById<View>(R.id.music_list) != null } as TipsCardContainer).findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun <T> wait(get: () -> T?): T = AppRun.waitFor(get = get).also { assertNotNull(it) }!!
    private fun tapText(text: String) = AppRun.tap(wait { AppRun.findText(main.window.decorView, text) })

    @Test
    fun detailFromAHomeCardAndFromTheLibrary() {
        AppRun.online()
        val (userId, token) = AppRun.signIn()
        main = AppRun.start() as MainActivity
        val home = main.supportFragmentManager.findFragmentByTag("tag_home") as HomeFragment
        val cards = AppRun.find(home.requireView()) { it is RecyclerView && it.adapter is RecommendPlaylistAdapter } as RecyclerView
        val index = ViewModelProvider(home)[HomeViewModel::class.java].recommendData!!.indexOfFirst { it.name == "周末循环" }
        cards.scrollToPosition(index)
        AppRun.waitFor(300) { null }
        cards.findViewHolderForAdapterPosition(index)!!.itemView.performClick()

        // 16 songs, 12 at first; the rest come when the list is scrolled to its end.
        val list = wait { view<RecyclerView>(R.id.music_list).takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        assertEquals("播放全部16首", text(R.id.tv_playlistCount))
        AppRun.waitFor(500) { null }
        assertEquals(12, list.adapter!!.itemCount)
        list.scrollToPosition(11)
        wait { (list.adapter!!.itemCount == 16).takeIf { it } }
        // The header takes the cover's colour (its first song's cover); the card under the title takes it at 40%.
        val colour = wait { (view<View>(R.id.back_Linear1).background as? ColorDrawable)?.color }
        val cover = ImageIO.read(URL("http://img3.kwcdn.kuwo.cn/star/albumcover/500/100001.jpg")).getRGB(0, 0)
        for (shift in listOf(0, 8, 16)) assertTrue(abs((colour shr shift and 255) - (cover shr shift and 255)) < 12)
        assertEquals(colour and 0xFFFFFF or 0x66000000, view<MaterialCardView>(R.id.back_Linear3).cardBackgroundColor.defaultColor)

        // A tapped song plays, with the playlist as the queue.
        list.scrollToPosition(0)
        AppRun.waitFor(300) { null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        wait { (MusicPlayerManager.isPlaying() && MusicPlayerManager.player?.currentMediaItem?.localConfiguration?.uri?.getQueryParameter("id") == "100002").takeIf { it } }
        val storage = SongStorageManager.getInstance(AppRun.context)
        assertEquals(all, storage.getSongs("Queue.json", "QueueList").map { it.songId })
        assertEquals("100002", storage.getSongs("Present.json", "PresentData").single().songId)

        // Favourite, then unfavourite, on the server.
        fun faved() = StandIn.post("userhub/myfaves", "user_id" to userId, "token" to token, "op" to "3", "playlist_id" to "3560005", "source" to "Coolme")
            .getJSONObject("daten").getInt("is_favorited")
        wait { text(R.id.tv_state).takeIf { it == "收藏" } }
        view<View>(R.id.card_state).performClick()
        wait { text(R.id.tv_state).takeIf { it == "取消收藏" } }
        assertEquals(1, faved())
        view<View>(R.id.card_state).performClick()
        wait { text(R.id.tv_state).takeIf { it == "收藏" } }
        assertEquals(0, faved())

        // The share link: logged on the server, its code in the copied text.
        AppRun.tap(view<ViewGroup>(R.id.card_share).getChildAt(0))
        tapText("复制链接")
        val clipboard = main.getSystemService(ClipboardManager::class.java)
        val copied = wait { clipboard.primaryClip?.getItemAt(0)?.text?.toString() }
        val code = copied.substringAfter("p_id=")
        val shared = StandIn.post("utilnex/share/sharelog", "op" to "1", "share_code" to code).getJSONObject("daten")
        assertEquals("3560005", shared.getJSONObject("shared_data").getString("P_id"))
        assertTrue(copied.contains("《周末循环》"))
        topOverlay().performClick()

        // Batch edit: two songs liked, into the favourites playlist.
        fun songs(playlistId: String) = StandIn.post("userhub/playlist_api", "action" to "info", "playlist_id" to playlistId, "user_id" to userId, "token" to token)
            .getJSONObject("daten").getJSONObject("playlist").getJSONArray("songs").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("song_id") } }
        AppRun.tap(view(R.id.iv_operate))
        batch { it.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); it.findViewHolderForAdapterPosition(2)!!.itemView.performClick() }
        tapText("喜欢")
        wait { songs("sponsor$userId").takeIf { it == listOf("100001", "100003") } }
        swipeAway()
        AppRun.tap(view(R.id.end_close))

        // One's own playlist, from the library: a song removed in batch edit, then the playlist deleted.
        val mine = JSONArray(listOf("100004", "100006", "100008").map { JSONObject().put("song_id", it).put("name", "name $it").put("artist", "artist $it").put("route", "CoolMe") })
        val pid = StandIn.post("userhub/playlist_api", "action" to "create", "user_id" to userId, "token" to token, "name" to "我的歌单", "songs" to mine.toString())
            .getJSONObject("daten").getString("playlist_id")
        (main.binding.bottomNavigation.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        AppRun.tap(main.findViewById(R.id.rongle_playlist))
        tapText("我的歌单")
        wait { text(R.id.tv_playlistCount).takeIf { it == "播放全部3首" } }
        assertEquals("删除歌单", text(R.id.tv_state))
        AppRun.tap(view(R.id.iv_operate))
        batch { it.findViewHolderForAdapterPosition(1)!!.itemView.performClick() }
        tapText("删除")
        tapText("确定")
        wait { songs(pid).takeIf { it == listOf("100004", "100008") } }
        swipeAway()
        AppRun.tap(view(R.id.card_state))
        tapText("确定删除")
        wait { (!TipsOverlayManager.isShowing()).takeIf { it } }
        val left = StandIn.post("userhub/playlist_api", "action" to "list", "user_id" to userId, "token" to token).getJSONObject("daten").getJSONArray("list")
        assertEquals(listOf("sponsor$userId"), (0 until left.length()).map { left.getJSONObject(it).getString("playlist_id") })
        wait { AppRun.findText(main.window.decorView, "我的喜欢")?.takeIf { AppRun.findText(main.window.decorView, "我的歌单") == null } }
    }

    /** The batch editor's list once it shows its songs, handed to [select]. */
    private fun batch(select: (RecyclerView) -> Unit) {
        val rv = wait { AppRun.find(main.window.decorView) { it.id == R.id.rv_batch && it.isShown } as RecyclerView? }
        AppRun.waitFor(300) { null }
        select(rv)
    }

    /** The dimmed layer of the tips card on top: a tap on it, beside the card, closes the card. */
    private fun topOverlay(): View = main.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }

    /** Drags the card on top to the right, which closes it. */
    private fun swipeAway() {
        val top = topOverlay()
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) = top.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, 200f, 0))
        send(MotionEvent.ACTION_DOWN, 20f)
        for (x in 40..300 step 20) send(MotionEvent.ACTION_MOVE, x.toFloat())
        send(MotionEvent.ACTION_UP, 300f)
        AppRun.waitFor(600) { null }
    }
}
