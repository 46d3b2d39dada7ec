/*
 * Feeds Robolectric's ConnectivityManager made-up capabilities and checks NetworkManager's current
 * state and its state flow, along with Detection's yes/no view of the network. The capabilities
 * helper builds capabilities for one transport, with or without the internet capability. The first
 * test sends callbacks by hand while a flow collector runs, then cancels it; the second shows that
 * a network without internet, or no active network, counts as none.
 */
package com.seltanix.rongle.toolkit.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.seltanix.rongle.util.Detection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    private fun capabilities(transport: Int, internet: Boolean = true): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            // Without NET_CAPABILITY_INTERNET, a Wi-Fi network counts as NONE.
            if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

    @Test
    fun reportsTheDefaultNetworkAndItsChanges() {
        val network = connectivity.activeNetwork
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        val manager = NetworkManager.getInstance(context)
        assertEquals(NetworkState.WIFI, manager.getCurrentNetworkState())
        assertTrue(Detection().implement(context))

        val seen = mutableListOf<NetworkState>()
        // Unconfined runs the collector in the calling thread until its first suspension, so each
        // callback below is recorded before the next line.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { manager.observeNetworkState().collect { seen += it } }
        // A copy of the registered callbacks is taken before they are called.
        val callbacks = shadowOf(connectivity).networkCallbacks.toList()
        callbacks.forEach { it.onCapabilitiesChanged(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR)) }
        // The same cellular change twice yields one CELLULAR in the expected list, so a repeated
        // state is not emitted again.
        callbacks.forEach { it.onCapabilitiesChanged(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR)) }
        callbacks.forEach { it.onLost(network) }
        job.cancel()
        assertEquals(listOf(NetworkState.WIFI, NetworkState.CELLULAR, NetworkState.NONE), seen)
        // Once the collector is cancelled, no network callback remains registered.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun aNetworkWithoutInternetOrNoNetworkIsNone() {
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_WIFI, internet = false))
        assertEquals(NetworkState.NONE, NetworkManager.getInstance(context).getCurrentNetworkState())
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // With no active network info, activeNetwork becomes null, and Detection then reports
        // false.
        assertEquals(null, connectivity.activeNetwork)
        assertFalse(Detection().implement(context))
    }
}
