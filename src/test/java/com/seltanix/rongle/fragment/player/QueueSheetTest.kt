package com.seltanix.rongle.fragment.player

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.player.PlayerRun.advance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The queue sheet from the player tab: rows with name and artist, a drag by the handle saved to Queue.json, a delete after the confirm, a clear that keeps the playing song.
@RunWith(RobolectricTestRunner::class)
class QueueSheetTest {
    @Test
    fun queueSheetListsReordersByDragAndDeletesAfterConfirm() {
        val (main, view) = PlayerRun.start("100001", "100002", "100003")
        view.findViewById<View>(R.id.playlist_button).performClick()
        advance(500)
        val list = main.findViewById<RecyclerView>(R.id.listView)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun rows() = (0 until list.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.name).text.toString() + " / " + row(it).findViewById<TextView>(R.id.artist).text }
        fun queue() = PlayerRun.storage.getSongs("Queue.json", "QueueList").map { it.songId }
        assertEquals(listOf("name 100001 / artist 100001", "name 100002 / artist 100002", "name 100003 / artist 100003"), rows())

        // hold the first row's handle, then move it below the second row and let go
        val handle = row(0).findViewById<View>(R.id.drag_icon)
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] - origin[0] + handle.width / 2f
        var y = at[1] - origin[1] + handle.height / 2f
        fun touch(action: Int) = list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN)
        advance(600)
        repeat(10) { y += row(0).height * 0.15f; touch(MotionEvent.ACTION_MOVE); advance(20) }
        touch(MotionEvent.ACTION_UP)
        advance(1000)
        assertEquals(listOf("100002", "100001", "100003"), queue())
        assertEquals("name 100002 / artist 100002", rows()[0])

        row(2).findViewById<View>(R.id.delete_item).performClick()
        advance(300)
        AppRun.visibleTexts(main.window.decorView).let { assert("确定将该歌曲从播放队列中删除吗？" in it) { it } }
        main.findViewById<View>(bm.ui.overlay.R.id.one_confirm_button).performClick()
        advance(300)
        assertEquals(listOf("100002", "100001"), queue())
        assertEquals(2, list.adapter!!.itemCount)

        // a tapped row plays; clearing then keeps that song as the only entry
        row(0).performClick()
        advance(300)
        main.findViewById<View>(R.id.card_content1).performClick()
        advance(300)
        main.findViewById<View>(bm.ui.overlay.R.id.one_confirm_button).performClick()
        advance(300)
        assertEquals(listOf("100002"), queue())
    }
}
