/*
 * Resets the bottom navigation's player icon to its default look.
 */
package com.seltanix.rongle

suspend fun MainActivity.resetBottomBarIconFirst() {
    binding.bottomNavigation.resetPlayerIconToDefault()
}
