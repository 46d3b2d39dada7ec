/*
 * Holds one song entry; any field may be null.
 */
package com.seltanix.rongle.fragment.home

data class HeartbeatSongItem(
    val albumid: String?,
    val songname: String?,
    val artist: String?,
    val img: String?
)
