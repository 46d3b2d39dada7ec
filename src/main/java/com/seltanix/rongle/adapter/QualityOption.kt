package com.seltanix.rongle.adapter

/** A play-quality choice: the label shown and the quality value sent to the server. */
data class QualityOption(val label: String, val value: String)
