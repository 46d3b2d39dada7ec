/*
 * Shows a list of songs as rows that can be ticked, dimmed or dragged into a new order, and
 * reports the number of ticked rows through onSelectionChanged. Each row wraps a UnifiedSongItem
 * with a mutable selected flag kept in the items list, and a tap flips that flag and redraws the
 * row. Rows are matched against outside key sets by a "route|songId" string built from the raw
 * played or favorite record, and that key drives both dimming and deselectByKeys. Dragging starts
 * only while showDragHandle is true and the host has set onStartDrag, and the host then reorders
 * rows with moveItem.
 */
package com.seltanix.rongle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.R
import com.seltanix.rongle.databinding.ItemBatchEditorMediaBinding

class BatchEditorAdapter(
    private val items: MutableList<BatchEditorItem> = mutableListOf()
) : RecyclerView.Adapter<BatchEditorAdapter.BatchViewHolder>() {

    data class BatchEditorItem(
        val song: UnifiedSongItem,
        var selected: Boolean = false
    )

    var onSelectionChanged: ((selectedCount: Int) -> Unit)? = null
    var showDragHandle: Boolean = false
    var onStartDrag: ((RecyclerView.ViewHolder) -> Unit)? = null
    /**
     * Keys of rows drawn at 0.55 alpha; setDimmedKeys replaces the set and addDimmedKeys only
     * grows it.
     */
    private val dimmedKeys: MutableSet<String> = mutableSetOf()

    class BatchViewHolder(val binding: ItemBatchEditorMediaBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
        val binding = ItemBatchEditorMediaBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return BatchViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
        val item = items[position]
        val song = item.song

        val key = buildKey(song)
        // A song with no key is never dimmed.
        holder.itemView.alpha = if (key != null && dimmedKeys.contains(key)) 0.55f else 1f

        holder.binding.name.text = song.name
        holder.binding.artist.text = song.artist

        // The badge is shown only for played items with a count above zero, and every other path
        // hides it, because a recycled holder may still show the badge of an earlier row.
        if (song.sourceType == SourceType.PLAYED) {
            val played = song.raw as? ItemModels.PlayedItem
            if (played != null && played.count > 0) {
                holder.binding.cardCount.visibility = View.VISIBLE
                holder.binding.tvCount.text = played.count.toString()
            } else {
                holder.binding.cardCount.visibility = View.GONE
            }
        } else {
            holder.binding.cardCount.visibility = View.GONE
        }

        holder.binding.rlLayout.setBackgroundColor(
            ContextCompat.getColor(holder.itemView.context, R.color.b_0)
        )

        // Clearing the tint lets the selected and unselected drawables show in their own colors on
        // every rebind.
        holder.binding.ivType.imageTintList = null
        holder.binding.ivType.setImageResource(
            if (item.selected) R.drawable.selected_24 else R.drawable.unselected_24
        )

        holder.binding.ivDragHandle.visibility =
            if (showDragHandle) View.VISIBLE else View.GONE
        // The listener returns true only on ACTION_DOWN, so the drag begins as soon as the handle
        // is touched; later events, and any touch while the handle is hidden, are not consumed.
        holder.binding.ivDragHandle.setOnTouchListener { _, event ->
            if (!showDragHandle) return@setOnTouchListener false
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                onStartDrag?.invoke(holder)
                true
            } else {
                false
            }
        }

        holder.binding.ivType.setOnClickListener {
            // The position is read when the click happens, since moveItem may have shifted the row
            // after it was bound; NO_POSITION means the row has no adapter position right now, so
            // the click is ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) toggleSelected(item, this, pos)
        }
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) toggleSelected(item, this, pos)
        }
    }

    /**
     * Flips the flag, redraws only that row, then counts across the whole list so the callback
     * always gets the full selected total rather than a change.
     */
    private fun toggleSelected(item: BatchEditorItem, adapter: BatchEditorAdapter, position: Int) {
        item.selected = !item.selected
        adapter.notifyItemChanged(position)
        val count = adapter.items.count { it.selected }
        adapter.onSelectionChanged?.invoke(count)
    }

    override fun getItemCount(): Int = items.size

    fun setItemsFromUnified(list: List<UnifiedSongItem>) {
        items.clear()
        items.addAll(list.map { BatchEditorItem(it) })
        notifyDataSetChanged()
    }

    fun setDimmedKeys(keys: Set<String>) {
        dimmedKeys.clear()
        dimmedKeys.addAll(keys)
        notifyDataSetChanged()
    }

    /**
     * A full rebind happens only when at least one key is new; adding {"r|1"} when "r|1" is
     * already dimmed changes nothing.
     */
    fun addDimmedKeys(keys: Set<String>) {
        var changed = false
        for (key in keys) {
            if (dimmedKeys.add(key)) {
                changed = true
            }
        }
        if (changed) {
            notifyDataSetChanged()
        }
    }

    fun deselectByKeys(keys: Set<String>) {
        // An empty set returns at once without rebinding or calling the callback.
        if (keys.isNullOrEmpty()) return
        var changed = false
        for (item in items) {
            if (!item.selected) continue
            val key = buildKey(item.song)
            if (key != null && keys.contains(key)) {
                item.selected = false
                changed = true
            }
        }
        if (changed) {
            notifyDataSetChanged()
            onSelectionChanged?.invoke(selectedCount())
        }
    }

    /**
     * Played records are checked before favorite records; a raw value of any other type, or one
     * with an empty songId, gives null. A route r with songId 42 gives "r|42".
     */
    private fun buildKey(song: UnifiedSongItem): String? {
        val played = song.raw as? ItemModels.PlayedItem
        if (played != null && played.songId.isNotEmpty()) {
            return "${played.route}|${played.songId}"
        }
        val favor = song.raw as? ItemModels.FavorItem
        if (favor != null && favor.songId.isNotEmpty()) {
            return "${favor.route}|${favor.songId}"
        }
        return null
    }

    /**
     * Positions out of range, or equal ones, are ignored. Removing and then inserting at toPos
     * matches notifyItemMoved: moving 0 to 2 in [A,B,C] gives [B,C,A].
     */
    fun moveItem(fromPos: Int, toPos: Int) {
        if (fromPos < 0 || fromPos >= items.size || toPos < 0 || toPos >= items.size) return
        if (fromPos == toPos) return
        val item = items.removeAt(fromPos)
        items.add(toPos, item)
        notifyItemMoved(fromPos, toPos)
    }

    fun getSelectedItems(): List<UnifiedSongItem> = items.filter { it.selected }.map { it.song }
    fun getCurrentItems(): List<UnifiedSongItem> = items.map { it.song }
    fun selectedCount(): Int = items.count { it.selected }
    fun isAllSelected(): Boolean = items.isNotEmpty() && items.all { it.selected }

    fun selectAll(selected: Boolean) {
        var changed = false
        for (item in items) {
            if (item.selected != selected) {
                item.selected = selected
                changed = true
            }
        }
        if (changed) {
            notifyDataSetChanged()
        }
        // Unlike the rebind, the callback fires even when nothing changed.
        onSelectionChanged?.invoke(selectedCount())
    }

    /** 清空所有选中状态 */
    fun clearSelection() {
        // Unlike selectAll(false), the callback fires only when at least one row was deselected.
        var changed = false
        for (item in items) {
            if (item.selected) {
                item.selected = false
                changed = true
            }
        }
        if (changed) {
            notifyDataSetChanged()
            onSelectionChanged?.invoke(0)
        }
    }
}
