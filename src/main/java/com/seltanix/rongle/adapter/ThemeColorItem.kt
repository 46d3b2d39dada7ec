/*
 * Holds one theme choice: key is compared with the selection, while name and hex are displayed.
 */
package com.seltanix.rongle.adapter

data class ThemeColorItem(
    val key: String,
    val name: String,
    val hex: String
)
