package com.seltanix.rongle.toolkit.network

/**
 * The default network as the app sees it: none that reaches the internet, Wi-Fi, mobile data, or
 * another transport (ethernet, for example).
 */
enum class NetworkState { NONE, WIFI, CELLULAR, OTHER }
