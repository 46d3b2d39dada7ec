/*
 * Shows a loaded song list. It sets the play-all label with the item count, hides loading,
 * attaches a vertical LinearLayoutManager and the fragment's unifyAdapter, then passes the items
 * to applyLazyUnifiedList.
 */
package com.seltanix.rongle.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import com.seltanix.rongle.adapter.UnifiedSongItem

class SongsListUpdater(
    private val unifiedList: List<UnifiedSongItem>,
    private val fragment: PlaylistDetailFragment
) {
    fun run() {
        // For example, 12 items give the label 播放全部12首.
        val total = unifiedList.size
        fragment.binding.tvPlaylistCount.text = "播放全部${total}首"
        fragment.hideLoadingWithFade()

        // 设置到RecyclerView
        fragment.binding.musicList.layoutManager = LinearLayoutManager(fragment.requireContext())
        fragment.binding.musicList.adapter = fragment.unifyAdapter

        // 懒加载列表内容
        fragment.applyLazyUnifiedList(unifiedList)
    }
}
