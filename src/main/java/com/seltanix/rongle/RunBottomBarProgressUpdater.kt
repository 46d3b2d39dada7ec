/*
 * Every 800 ms, pushes the playback position to the bottom navigation progress while the screen is
 * on, page 1 is not current, duration is known and music plays. Each decision's reason is logged
 * only when it changes.
 */
package com.seltanix.rongle

import android.util.Log
import com.seltanix.rongle.util.MusicPlayerManager
import kotlinx.coroutines.delay

suspend fun MainActivity.runBottomBarProgressUpdater() {
    // Starts null so the first pass always logs.
    var lastLoggedUpdateDecisionReason: String? = null
    Log.d(progressLogicTag, "MainActivity bottomBar updater STARTED")

    // Runs until the coroutine is cancelled (delay throws on cancellation)
    while (true) {
        val totalDurationMs = MusicPlayerManager.getDuration()
        val currentPositionMs = MusicPlayerManager.getCurrentPosition()

        val shouldUpdateProgressNow =
            Application.isScreenInteractive &&
                currentIndex != 1 &&
                totalDurationMs > 0 &&
                MusicPlayerManager.isPlaying()

        // Checks run in the same order as above, so the first failing condition names the skip.
        val updateDecisionReason = when {
            !Application.isScreenInteractive -> "SKIP(screen off)"
            currentIndex == 1 -> "SKIP(PlayerFragment visible)"
            totalDurationMs <= 0 -> "SKIP(duration<=0)"
            !MusicPlayerManager.isPlaying() -> "SKIP(not playing)"
            else -> "RUN"
        }

        if (lastLoggedUpdateDecisionReason != updateDecisionReason) {
            Log.d(progressLogicTag, "MainActivity bottomBar updater $updateDecisionReason")
            lastLoggedUpdateDecisionReason = updateDecisionReason
        }

        if (shouldUpdateProgressNow) {
            binding.bottomNavigation.updatePlayerProgress(
                currentPositionMs.coerceAtMost(totalDurationMs).toInt()
            )
        }
        delay(800)
    }
}
