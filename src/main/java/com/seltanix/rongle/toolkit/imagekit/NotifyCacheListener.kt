/*
 * Forwards the updated keys to the listener and does nothing when it is null.
 */
package com.seltanix.rongle.toolkit.imagekit

private fun notifyCacheListener(listener: ImageDiskCache.DiskCacheListener?, keys: Set<String>) {
    listener?.onCacheUpdated(keys)
}
