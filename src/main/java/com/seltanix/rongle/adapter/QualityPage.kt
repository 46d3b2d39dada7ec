/*
 * Holds one page's title, its options and the initially selected value, if any.
 */
package com.seltanix.rongle.adapter

data class QualityPage(
    val title: String,
    val options: List<QualityOption>,
    val selectedValue: String?
)
