/*
 * Holds one global, nullable callback with two string arguments that any code can set.
 */
package com.seltanix.rongle.fragment.library

/**
 * 用于歌单之间的通信
 */
object LibraryPlaylistEvents {
    var onPlaylistSongsChanged: ((String, String) -> Unit)? = null
}
