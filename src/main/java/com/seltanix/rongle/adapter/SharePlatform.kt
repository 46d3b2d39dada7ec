/*
 * Pairs a drawable resource id with a platform label for the share list.
 */
package com.seltanix.rongle.adapter

data class SharePlatform(
    val iconRes: Int,
    val name: String
)
