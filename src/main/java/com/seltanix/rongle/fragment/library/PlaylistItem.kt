/*
 * Holds one playlist row's data; playlistId is the key used for batch selection.
 */
package com.seltanix.rongle.fragment.library

data class PlaylistItem(
    val id: Long,
    val playlistId: String,
    val name: String,
    val songCount: Int,
    val source: String,
    val cover: String,
    val route: String? = null,
    val privacy_status: String
)
