package com.seltanix.rongle.util

/**
 * The server's envelope: status (200 on success), message, and daten holding the payload.
 */
data class ApiResponse<T>(
    val status: Int,
    val message: String?,
    val daten: T?
)
