/*
 * Wraps TrappedRabbit.getPlayUrl for one route and song id, returning its result unchanged.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context

/**
 * 负责播放链接的获取。
 */
class PlayUrlFetch(
    private val routeForLast: String,
    private val songId: String,
    private val context: Context
) {
    suspend fun execute(): String {
        return TrappedRabbit.getPlayUrl(routeForLast, songId, context)
    }
}
