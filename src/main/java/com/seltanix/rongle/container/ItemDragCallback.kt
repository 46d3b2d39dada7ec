/*
 * Lets ItemTouchHelper reorder rows vertically; swiping and long-press dragging are both off, so a
 * drag starts only when other code starts it. Each step of a drag goes through onMove to the
 * adapter.
 */
package com.seltanix.rongle.container

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.adapter.BatchEditorAdapter
import kotlin.jvm.internal.Ref

/**
 * 批量编辑中的拖动排序（由拖动手柄开始）。每次移动都把 [orderDirty] 置为 true，面板据此在关闭时提交新顺序。
 */
class ItemDragCallback(
    private val adapter: BatchEditorAdapter,
    private val orderDirty: Ref.BooleanRef
) : ItemTouchHelper.Callback() {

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
        // A stale holder (NO_POSITION) or a move onto itself is refused without touching the
        // adapter or the dirty flag.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || from == to) return false
        adapter.moveItem(from, to)
        orderDirty.element = true
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
