/*
 * Shows a zero-song header and schedules the loading fade so it lasts at least 300 ms in total, as
 * in the other panel helpers.
 */
package com.seltanix.rongle.container

internal fun showEmptyPlaylistCount(panel: PlaylistDetailPanel, loadingStartTime: Long): Boolean {
            panel.binding.tvPlaylistCount.text = "共 0 首"
            val elapsedTime = System.currentTimeMillis() - loadingStartTime
            val remainingTime = (300 - elapsedTime).coerceAtLeast(0)
            
            // Returns View.postDelayed's result, which is true when the fade runnable was queued.
            return panel.binding.loadingLayout.postDelayed({
                // 渐隐加载动画
                panel.hideLoadingWithFade()
            }, remainingTime)
    }
