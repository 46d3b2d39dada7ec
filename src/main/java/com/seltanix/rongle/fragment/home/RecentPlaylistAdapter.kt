/*
 * Shows a fixed list of recent playlists, one row per item with its title and count. The list is
 * taken at construction and nothing here replaces it, so showing new data needs a new adapter.
 */
package com.seltanix.rongle.fragment.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.databinding.ItemRecentPlaylistBinding

/** 首页“最近播放”歌单：标题与歌曲数。 */
class RecentPlaylistAdapter(
    private val items: List<RecentPlaylistRepository.RecentPlaylist>
) : RecyclerView.Adapter<RecentPlaylistAdapter.Holder>() {

    class Holder(val binding: ItemRecentPlaylistBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemRecentPlaylistBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.tvPlaylistTitle.text = items[position].title
        holder.binding.tvPlaylistCount.text = items[position].count
    }

    override fun getItemCount() = items.size
}
