/*
 * Puts a zero song count on the label, then calls hideLoadingWithFade.
 */
package com.seltanix.rongle.fragment

class EmptySongsUpdater(private val fragment: PlaylistDetailFragment) {
    fun run() {
        fragment.binding.tvPlaylistCount.text = "共 0 首"
        fragment.hideLoadingWithFade()
    }
}
