/*
 * Wraps TrappedRabbit.getCoverUrl for one route and song id, returning its result unchanged.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context

/**
 * 负责封面 URL 的获取。
 */
class CoverUrlFetch(
    private val songRoute: String,
    private val songId: String,
    private val context: Context
) {
    suspend fun execute(): String {
        return TrappedRabbit.getCoverUrl(songRoute, songId, context)
    }
}
