package com.seltanix.rongle.adapter

// 歌曲数据模型
data class PlaylistSong(
    val albumId: String,   // 专辑ID
    val artist: String,    // 歌手名称
    val name: String,      // 歌曲名称
    val songId: String,    // 歌曲ID
    var coverUrl: String? = null,  // 专辑封面URL（可选）
    var route: String? = null      // 路由（可选）
)
