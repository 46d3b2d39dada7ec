/*
 * Shows a zero song count and fades out the loading indicator.
 */
package com.seltanix.rongle.container

internal class EmptySongsUpdate(
    private val panel: PlaylistDetailPanel,
) {
    fun run() {
        panel.binding.tvPlaylistCount.text = "共 0 首"
        panel.hideLoadingWithFade()
    }
}
