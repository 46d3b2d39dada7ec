/*
 * Carries the bottom bar's player progress across Activity recreation in a Bundle. save reads
 * duration, position and playing state from MusicPlayerManager and stores them as clamped Ints
 * next to the tab index. restore reads the progress keys back to switch the bar's progress on or
 * off, and calls loadCover only when it switches it on.
 */
package com.seltanix.rongle.util

import android.os.Bundle
import com.seltanix.rongle.widget.BottomTabBar
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * 底部导航栏状态保存/恢复工具类
 *
 * 用法：
 * - 在 Activity 的 onSaveInstanceState 中调用 save(outState, currentIndex)
 * - 在 Activity 的 onCreate 中调用 restore(bottomBar, savedInstanceState)
 */
object BottomBarStateHelper {

    private const val KEY_CURRENT_INDEX = "key_current_index"
    private const val KEY_BOTTOM_PLAYER_PROGRESS_ENABLED = "bottom_player_progress_enabled"
    private const val KEY_BOTTOM_PLAYER_PROGRESS_MAX = "bottom_player_progress_max"
    private const val KEY_BOTTOM_PLAYER_PROGRESS_VALUE = "bottom_player_progress_value"

    /**
     * 保存底部导航栏状态
     */
    fun save(outState: Bundle, currentIndex: Int) {
        outState.putInt(KEY_CURRENT_INDEX, currentIndex)

        // The floor of 1 keeps the saved max positive, so a duration of 0 still stores max 1.
        val durationMs = MusicPlayerManager.getDuration().coerceAtLeast(1L)
        val positionMs = MusicPlayerManager.getCurrentPosition().coerceAtLeast(0L)
        val enabled = MusicPlayerManager.isPlaying()

        outState.putBoolean(KEY_BOTTOM_PLAYER_PROGRESS_ENABLED, enabled)
        outState.putInt(
            KEY_BOTTOM_PLAYER_PROGRESS_MAX,
            durationMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        )
        // Position is capped to the duration before the Int range: 5000 ms against a 4000 ms track
        // saves 4000.
        outState.putInt(
            KEY_BOTTOM_PLAYER_PROGRESS_VALUE,
            positionMs.coerceAtMost(durationMs).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        )
    }

    /**
     * 恢复底部导航栏状态
     */
    fun restore(
        bottomBar: BottomTabBar,
        state: Bundle?,
        loadCover: (() -> Unit)? = null
    ) {
        state ?: return

        val enabled = state.getBoolean(KEY_BOTTOM_PLAYER_PROGRESS_ENABLED, false)
        val max = state.getInt(KEY_BOTTOM_PLAYER_PROGRESS_MAX, 0)
        val value = state.getInt(KEY_BOTTOM_PLAYER_PROGRESS_VALUE, 0)

        // Keys absent from the Bundle read as false and 0, which falls through to the disabled
        // branch.
        if (enabled && max > 0) {
            bottomBar.setPlayerProgressEnabled(true, max, value)
            loadCover?.invoke()
        } else {
            bottomBar.setPlayerProgressEnabled(false)
        }
    }
}
