package com.seltanix.rongle.fragment.home

/**
 * 推荐歌单接口返回
 */
data class RecommendPlaylistResponse(
    val data: List<RecommendPlaylistItem>?
)
