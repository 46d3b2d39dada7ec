/*
 * Groups three plain data holders for favorite, play-history and search-result items. Only
 * PlayedItem has a mutable field, its count, while the others are fixed at construction.
 */
package com.seltanix.rongle.adapter

class ItemModels {
    // 收藏项：img 为图片URL，playCount 为播放次数
    data class FavorItem(
        val songId: String,
        val name: String,
        val artist: String,
        val route: String,
        val img: String,
        val playCount: Int = 0
    )

    // 播放历史项
    data class PlayedItem(
        val localId: Long,
        val songId: String,
        val songName: String,
        val songArtist: String,
        val route: String,
        var count: Int
    )

    // 搜索结果项
    data class SearchItem(
        val id: String,
        val name: String,
        val artist: String,
        val coverUrl: String
    )
}
