/*
 * One local song entry; the last four fields default when a caller omits them.
 */
package com.seltanix.rongle.toolkit

data class LocalAudioItem (
    val localId: Long,
    val songId: String,
    val songName: String,
    val songArtist: String,
    val fileType: String = "media_store",
    val play_path: String = "",
    val audioSize: String = "",
    val count: Int = 0
)
