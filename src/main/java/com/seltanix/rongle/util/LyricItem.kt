package com.seltanix.rongle.util

/**
 * 歌词数据类
 * @param time 时间
 * @param lineLyric 歌词行内容
 */
data class LyricItem(
    val time: Double,
    val lineLyric: String
)
