package com.seltanix.rongle.toolkit

/**
 * .AudioFlie/audio_data.json 的根对象：保存时间与本地歌曲列表（见 [LocalAudioStore]）。
 */
data class LocalAudioFile(
    val timestamp: Long,
    val items: List<LocalAudioItem>
)
