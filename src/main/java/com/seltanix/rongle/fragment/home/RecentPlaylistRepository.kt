/*
 * Supplies a fixed in-memory list of playlists for the recent section: six entries repeated twice,
 * twelve in all, each with a title and a ready-formatted song-count label. Nothing is fetched or
 * cached, and every call builds a new list.
 */
package com.seltanix.rongle.fragment.home

/**
 * 最近歌单的数据仓库，目前提供本地模拟数据。
 */
object RecentPlaylistRepository {

    data class RecentPlaylist(val title: String, val count: String)

    fun getMockRecentPlaylists(): List<RecentPlaylist> {
        return listOf(
            RecentPlaylist("摇滚精选 2024", "共 32 首"),
            RecentPlaylist("睡前轻音乐", "共 18 首"),
            RecentPlaylist("日推每日歌单", "共 50 首"),
            RecentPlaylist("经典粤语金曲", "共 40 首"),
            RecentPlaylist("纯音乐工作专用", "共 26 首"),
            RecentPlaylist("节奏电音合集", "共 60 首"),
            // 重复上述条目
            RecentPlaylist("摇滚精选 2024", "共 32 首"),
            RecentPlaylist("睡前轻音乐", "共 18 首"),
            RecentPlaylist("日推每日歌单", "共 50 首"),
            RecentPlaylist("经典粤语金曲", "共 40 首"),
            RecentPlaylist("纯音乐工作专用", "共 26 首"),
            RecentPlaylist("节奏电音合集", "共 60 首")
        )
    }
}
