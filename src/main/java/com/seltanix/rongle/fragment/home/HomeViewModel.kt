package com.seltanix.rongle.fragment.home

import androidx.lifecycle.ViewModel

/**
 * 首页 ViewModel：持有页面级数据
 */
class HomeViewModel : ViewModel() {

    /** 心动的信号数据 */
    var heartbeatData: List<HeartbeatSongItem>? = null

    /** 推荐歌单数据 */
    var recommendData: List<RecommendPlaylistItem>? = null

    /** 抖音热歌数据 */
    var tiktokData: List<RecommendPlaylistItem>? = null

    /** 热歌数据 */
    var hotData: List<RecommendPlaylistItem>? = null

    /** 是否已执行过一次首页加载 */
    var hasLoadedHomeOnce: Boolean = false
}
