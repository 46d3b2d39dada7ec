/*
 * Carries one song's display fields plus an untyped raw object; only cover can be reassigned.
 */
package com.seltanix.rongle.adapter

data class UnifiedSongItem(
    val route: String,
    var cover: String?,
    val name: String,
    val artist: String,
    val sourceType: SourceType,
    val raw: Any,
    val downloadQuality: String? = null
)
