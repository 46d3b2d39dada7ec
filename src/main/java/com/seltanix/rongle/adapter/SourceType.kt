package com.seltanix.rongle.adapter

// 来源类型枚举
enum class SourceType {
    /**
     * Four sources, one per list screen named in each comment.
     */
    SEARCH, // 搜索结果页列表
    PLAYED, // 最近播放
    FAVORITE, // 喜欢音乐列表
    LOCAL, // 本地歌曲列表
}
