/*
 * Reorders the play queue by vertical drags. Each onMove swaps two entries of the songs list the
 * adapter shows and marks the drag as moved. clearView runs when the drag ends; it then saves once
 * and resets the mark.
 */
package com.seltanix.rongle.fragment.player

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.adapter.PlayQueueAdapter
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import java.util.Collections

/**
 * 播放队列拖动排序：拖动手柄开始拖动（不支持长按、不支持滑动删除），松手后保存 Queue.json。
 */
class PlayQueueTouchCallback(
    private val songs: MutableList<Song>,
    private val adapter: PlayQueueAdapter,
    private val recycler: RecyclerView,
    private val mgr: SongStorageManager
) : ItemTouchHelper.Callback() {

    private var moved = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // bindingAdapterPosition can be NO_POSITION (-1) while the adapter is changing; such moves
        // are refused and the row stays put.
        if (from !in songs.indices || to !in songs.indices) return false
        Collections.swap(songs, from, to)
        adapter.notifyItemMoved(from, to)
        moved = true
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // clearView also runs after a drag that never left its row; the moved flag keeps those
        // drags from rewriting Queue.json.
        if (!moved) return
        moved = false
        // The new order is saved once per drop; the rows are rebound afterwards for their numbers.
        mgr.resequenceAndSave("Queue.json", "QueueList", songs)
        // Posted so the full rebind runs after ItemTouchHelper has finished clearing the dragged
        // view.
        recycler.post { adapter.notifyDataSetChanged() }
    }
}
