package com.seltanix.rongle.adapter

/** A download-quality choice: the label shown and the quality value sent to the server. */
data class DownQuality(val label: String, val value: String)
