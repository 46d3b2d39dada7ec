/*
 * Shows a zero count, then hides loading after the remainder of 300 ms, returning whether
 * postDelayed queued it.
 */
package com.seltanix.rongle.fragment

internal fun PlaylistDetailFragment.showEmptyCoolMix(loadingStartTime: Long): Boolean {
    binding.tvPlaylistCount.text = "共 0 首"
    val loadingTime = 300L - (System.currentTimeMillis() - loadingStartTime)
    return binding.loadingLayout.postDelayed({ hideLoadingWithFade() }, loadingTime.coerceAtLeast(0))
}
