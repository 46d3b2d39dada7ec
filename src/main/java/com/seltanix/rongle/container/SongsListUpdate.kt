/*
 * Shows the loaded song count, hides the loading state, and binds the panel's shared adapter to
 * the list before handing it the songs.
 */
package com.seltanix.rongle.container

import androidx.recyclerview.widget.LinearLayoutManager
import com.seltanix.rongle.adapter.UnifiedSongItem

internal class SongsListUpdate(
    private val unifiedList: List<UnifiedSongItem>,
    private val panel: PlaylistDetailPanel,
) {
    fun run() {
        val totalCount = unifiedList.size
        // For example, 12 items shows 播放全部12首.
        panel.binding.tvPlaylistCount.text = "播放全部${totalCount}首"
        panel.hideLoadingWithFade()
        with(panel.binding.musicList) {
            layoutManager = LinearLayoutManager(panel.host.requireContext())
            adapter = panel.unifyAdapter
        }
        panel.applyLazyUnifiedList(unifiedList)
    }
}
