/*
 * Forwards a tapped opponent playlist to the same onFavePlaylistClick handler used for favourites,
 * read at click time, so both lists share one click behaviour.
 */
package com.seltanix.rongle.fragment.profile

import com.seltanix.rongle.fragment.library.PlaylistAdapter
import com.seltanix.rongle.fragment.library.PlaylistItem

/**
 * 对手歌单点击监听器
 * 复用收藏歌单的点击回调
 */
class OpponentPlaylistClickListener(
    private val adapter: ProfilePagerAdapter
) : PlaylistAdapter.OnItemClickListener {
    override fun onItemClick(item: PlaylistItem) {
        adapter.onFavePlaylistClick?.invoke(item)
    }
}
