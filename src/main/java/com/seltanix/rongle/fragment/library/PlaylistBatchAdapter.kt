/*
 * Shows playlists in a recycler list and lets the user select several at once for a batch action.
 * Each row shows the cover and a blurred copy of it as background, a source icon, a privacy badge
 * and a check mark. Selection is stored as a set of playlistId strings rather than positions, so
 * it survives a new list for any id still present. Tapping a row toggles its id. Every selection
 * change rebinds the whole list and reports the new count through onSelectionChanged.
 */
package com.seltanix.rongle.fragment.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView
import com.seltanix.rongle.R
import jp.wasabeef.glide.transformations.BlurTransformation

class PlaylistBatchAdapter :
    RecyclerView.Adapter<PlaylistBatchAdapter.PlaylistViewHolder>() {

    /**
     * Backing rows in display order; only setItems replaces its contents.
     */
    private val items = mutableListOf<PlaylistItem>()
    /**
     * Ids of the checked playlists; onBindViewHolder reads it to show the check mark, and
     * getSelectedItems maps it back to rows.
     */
    private val selectedIds = mutableSetOf<String>()

    /**
     * Receives the selected count after every change, e.g. 3 after a third row is tapped and 0
     * after clearSelection.
     */
    var onSelectionChanged: ((Int) -> Unit)? = null

    class PlaylistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBg: ImageView = itemView.findViewById(R.id.iv_bg)
        val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_avatar0)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_playlistTitle)
        val tvCount: TextView = itemView.findViewById(R.id.tv_playlistCount)
        val ivRoute: ImageView = itemView.findViewById(R.id.iv_route)
        val ivLeftBadge: CardView = itemView.findViewById(R.id.iv_left_badge)
        val tvLeft: TextView = itemView.findViewById(R.id.tv_left)
        /**
         * Nullable because findViewById returns null when the inflated layout has no iv_check; the
         * check mark step is then skipped.
         */
        val ivCheck: ImageView? = itemView.findViewById(R.id.iv_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recent_playlist, parent, false)
        return PlaylistViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val item = items[position]

        holder.tvTitle.text = item.name
        holder.tvCount.text = "总${item.songCount}首"

        // 封面 + 模糊背景
        if (item.cover.isNotEmpty()) {
        // ✅ 加载封面
        Glide.with(holder.itemView)
            .load(item.cover)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(DrawableTransitionOptions.withCrossFade(50))
            .placeholder(R.drawable.bm_zhan)
            .error(R.drawable.bm_zhan)
            .into(holder.ivCover)

        // ✅ 模糊背景
        Glide.with(holder.itemView)
            .load(item.cover)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(DrawableTransitionOptions.withCrossFade(50))
            .apply(
                RequestOptions.bitmapTransform(BlurTransformation(25, 8))
                    .placeholder(R.drawable.bm_zhan)
                    .error(R.drawable.bm_zhan)
            )
            .into(holder.ivBg)
        } else {
            // Cancels any Glide load still pending for a recycled holder, so an earlier row's
            // cover cannot arrive late and overwrite the placeholder.
            Glide.with(holder.itemView).clear(holder.ivCover)
            Glide.with(holder.itemView).clear(holder.ivBg)
            holder.ivCover.setImageResource(R.drawable.bm_zhan)
            holder.ivBg.setImageResource(R.drawable.bm_zhan)
        }

        // 来源图标
        when (item.source.lowercase()) {
            "coolme" -> {
                // Matching uses the lowercased source, so "Cloud" also gets the cloud icon; an
                // unknown source uses INVISIBLE, which hides the icon but keeps its space.
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.coolme_icon)
            }
            "rongle" -> {
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.rongle_icon)
            }
            "cloud" -> {
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.cloud_icon)
            }
            else -> holder.ivRoute.visibility = View.INVISIBLE
        }

        // 公开状态徽章
        when (item.privacy_status.lowercase()) {
            "0" -> {
                // privacy_status is compared as text "0", "1" or "2" (private, public, shared);
                // any other value hides the badge with GONE.
                holder.ivLeftBadge.visibility = View.VISIBLE
                holder.tvLeft.text = "私密"
            }
            "1" -> {
                holder.ivLeftBadge.visibility = View.VISIBLE
                holder.tvLeft.text = "公开"
            }
            "2" -> {
                holder.ivLeftBadge.visibility = View.VISIBLE
                holder.tvLeft.text = "共享"
            }
            else -> holder.ivLeftBadge.visibility = View.GONE
        }

        // 勾选状态
        val isSelected = selectedIds.contains(item.playlistId)
        // Both branches set the visibility, so a recycled view never keeps a previous row's check
        // mark.
        holder.ivCheck?.apply {
            if (isSelected) {
                visibility = View.VISIBLE
                setImageResource(R.drawable.selected_24)
            } else {
                visibility = View.GONE
            }
        }

        // 点击切换选择
        holder.itemView.setOnClickListener {
            // The listener captures this bound item; it is refreshed on each rebind, which every
            // selection change triggers.
            toggleSelection(item)
        }
    }

    override fun getItemCount(): Int = items.size

    fun setItems(newItems: List<PlaylistItem>) {
        items.clear()
        items.addAll(newItems)

        // 同步清理不存在的 ID
        val currentIds = newItems.mapNotNull { it.playlistId }.toSet()
        // Drops selected ids that the new list lacks, e.g. selected {a, b} with new ids {b, c}
        // leaves {b} and reports 1.
        selectedIds.retainAll(currentIds)

        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedIds.size)
    }

    fun clearSelection() {
        selectedIds.clear()
        notifyDataSetChanged()
        onSelectionChanged?.invoke(0)
    }

    /** ✅ 是否全选 */
    fun isAllSelected(): Boolean {
        val allIds = items.mapNotNull { it.playlistId }.toSet()
        // An empty list counts as not all selected, so this returns false when there are no rows.
        return allIds.isNotEmpty() && selectedIds.containsAll(allIds)
    }

    fun selectAll(selected: Boolean) {
        // Passing false runs clearSelection, which empties the set and reports 0.
        if (selected) {
            // Clearing first means the set ends up holding exactly the current rows' ids.
            selectedIds.clear()
            selectedIds.addAll(items.mapNotNull { it.playlistId })
            notifyDataSetChanged()
            onSelectionChanged?.invoke(selectedIds.size)
        } else {
            // 取消全选
            clearSelection()
        }
    }

    fun getSelectedItems(): List<PlaylistItem> {
        // Results keep the display order of items, not the order in which rows were tapped.
        return if (selectedIds.isEmpty()) emptyList()
        else items.filter { it.playlistId != null && selectedIds.contains(it.playlistId) }
    }

    private fun toggleSelection(item: PlaylistItem) {
        val id = item.playlistId ?: return
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
        } else {
            selectedIds.add(id)
        }
        // Every row is rebound, so each check mark matches the updated set.
        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedIds.size)
    }
}
