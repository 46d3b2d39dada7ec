package com.seltanix.rongle.adapter

/**
 * Song and playlist fields default to null; counts and dates arrive as display text.
 */
data class ShareRecordUi(
        val type: String,              // 分享类型
        val shareCode: String,         // 分享码
        val songName: String? = null,  // 歌名
        val artist: String? = null,    // 歌手
        val playlistName: String? = null, // 歌单名
        val playlistCount: String? = null, // 包含数量
        val playlistRoute: String? = null, // 歌单跳转路由
        val shareDateText: String,     // 分享时间
        val expireInDaysText: String   // 剩余有效期
)
