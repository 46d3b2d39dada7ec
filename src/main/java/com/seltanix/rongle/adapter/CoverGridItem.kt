/*
 * Pairs an image path or URI string with the label shown on its cover.
 */
package com.seltanix.rongle.adapter

data class CoverGridItem(
    val path: String,
    val type: String
)
