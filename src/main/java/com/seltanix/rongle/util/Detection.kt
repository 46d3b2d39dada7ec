package com.seltanix.rongle.util

import android.content.Context
import com.seltanix.rongle.toolkit.network.NetworkManager
import com.seltanix.rongle.toolkit.network.NetworkState

/**
 * The check that gates every server call: the device must have a default network that reaches the
 * internet. Callers run it off the main thread and show a false result as a network failure.
 */
class Detection {
    fun implement(context: Context): Boolean =
        NetworkManager.getInstance(context).getCurrentNetworkState() != NetworkState.NONE
}
