/*
 * Describes one stored lyric file for LyricFileAdapter. lastModified drives its age text, and name
 * and artist drive its title.
 */
package com.seltanix.rongle.adapter

data class LyricFileItem(
    val route: String,
    val songId: String,
    val fileName: String,
    val path: String,
    val lastModified: Long, // 最后修改时间（毫秒）
    val name: String? = null,
    val artist: String? = null,
)
