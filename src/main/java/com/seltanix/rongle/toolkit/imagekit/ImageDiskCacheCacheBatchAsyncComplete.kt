/*
 * Passes a finished batch result straight to the caller's completion callback.
 */
package com.seltanix.rongle.toolkit.imagekit

private fun notifyCacheBatchComplete(
    onComplete: (ImageDiskCache.CacheResult) -> Unit,
    result: ImageDiskCache.CacheResult
) {
    onComplete(result)
}
