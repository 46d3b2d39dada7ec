/*
 * Shows playlist cards with a title, cover image and formatted listen count, and reports taps to
 * an optional listener. Items live in a mutable list held by the adapter. updateItems replaces all
 * of its content and redraws every card. Taps pass through a debounce shared by all cards before
 * they reach the listener.
 */
package com.seltanix.rongle.fragment.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.seltanix.rongle.R
import com.seltanix.rongle.databinding.ItemBoutiqueBinding

/**
 * 歌单推荐数据适配器
 */
class RecommendPlaylistAdapter(
    private val items: MutableList<RecommendPlaylistItem>,
    private val itemClickListener: OnItemClickListener? = null
) : RecyclerView.Adapter<RecommendPlaylistAdapter.RecommendPageViewHolder>() {

    // 点击防抖
    private var lastClickTime = 0L
    /**
     * lastClickTime belongs to the adapter, so the 300 ms window covers all cards: a tap on a
     * second card within 300 ms of the last accepted tap is dropped. Only accepted taps restart
     * the window.
     */
    private val clickInterval = 300L

    private fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime < clickInterval) {
            return true
        }
        lastClickTime = currentTime
        return false
    }

    /**
     * 点击事件接口
     */
    interface OnItemClickListener {
        fun onItemClick(item: RecommendPlaylistItem)
    }

    inner class RecommendPageViewHolder(
        private val binding: ItemBoutiqueBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(data: RecommendPlaylistItem) {
            binding.tagName.text = data.name ?: ""
            // 加载封面
            Glide.with(binding.tagImage)
                .load(data.img)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .placeholder(R.drawable.iv_load)
                .into(binding.tagImage)

            // A null or blank count formats to an empty string, so the label is cleared.
            val formattedCount = formatListenCount(data.listencnt)
            if (formattedCount.isNotEmpty()) {
                binding.tagPlayCount.setCountText(formattedCount)
            } else {
                binding.tagPlayCount.setCountText("")
            }

            // The click handler is set again on each bind, so a reused holder reports the item it
            // now shows.
            binding.root.setOnClickListener {
                if (!isFastClick()) {
                    itemClickListener?.onItemClick(data)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendPageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemBoutiqueBinding.inflate(inflater, parent, false)
        return RecommendPageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecommendPageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * 数据更新
     */
    fun updateItems(newItems: List<RecommendPlaylistItem>) {
        // Copies the elements of newItems into the adapter's own list, then notifyDataSetChanged
        // rebinds every visible card.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Counts below 1000 get the 次 suffix. Larger counts show whole thousands as k, then whole
     * ten-thousands as w, rounding down: 1500 gives 1k and 25000 gives 2w. Text that isn't an Int,
     * including numbers past Int range, is returned unchanged.
     */
    private fun formatListenCount(rawCount: String?): String {
        if (rawCount.isNullOrBlank()) return ""
        return try {
            val count = rawCount.toInt()
            when {
                count < 1_000 -> "${count}次"
                count < 10_000 -> "${count / 1_000}k"
                else -> "${count / 10_000}w"
            }
        } catch (e: NumberFormatException) {
            rawCount
        }
    }
}
