package com.seltanix.rongle.toolkit.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reads the default network from the system's connectivity service.
 */
class NetworkManager private constructor(context: Context) {

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    fun getCurrentNetworkState(): NetworkState =
        stateOf(connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) })

    /**
     * Emits the current state at once, then each change of the default network, until the
     * collector stops.
     */
    fun observeNetworkState(): Flow<NetworkState> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(stateOf(connectivity.getNetworkCapabilities(network)))
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(stateOf(capabilities))
            }

            // The default network is gone with no replacement.
            override fun onLost(network: Network) {
                trySend(NetworkState.NONE)
            }
        }
        trySend(getCurrentNetworkState())
        connectivity.registerDefaultNetworkCallback(callback)
        awaitClose { connectivity.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    private fun stateOf(capabilities: NetworkCapabilities?): NetworkState = when {
        capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkState.NONE
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkState.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkState.CELLULAR
        else -> NetworkState.OTHER
    }

    companion object {
        /** A light wrapper over the system service, so each call may make its own. */
        fun getInstance(context: Context): NetworkManager = NetworkManager(context.applicationContext)
    }
}
