/*
 * Watches the network state and calls onNetworkRecovered whenever a connection appears after none,
 * keeping the last seen state in lastNetworkState.
 */
package com.seltanix.rongle

import com.seltanix.rongle.toolkit.network.NetworkManager
import com.seltanix.rongle.toolkit.network.NetworkState

suspend fun MainActivity.collectNetworkState(networkManager: NetworkManager) {
    networkManager.observeNetworkState().collect { newNetworkState ->
        val previousNetworkState = lastNetworkState
        lastNetworkState = newNetworkState
        // A null previous state also counts, so a first emission with a connection triggers
        // recovery.
        if ((previousNetworkState == null || previousNetworkState == NetworkState.NONE) &&
            newNetworkState != NetworkState.NONE
        ) {
            onNetworkRecovered()
        }
    }
}
