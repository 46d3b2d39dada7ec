/*
 * Sets the song count label to zero and calls the fragment's hideLoadingWithFade.
 */
package com.seltanix.rongle.fragment

class EmptySongsFallbackUpdater(private val fragment: PlaylistDetailFragment) {
    fun run() {
        fragment.binding.tvPlaylistCount.text = "共 0 首"
        fragment.hideLoadingWithFade()
    }
}
