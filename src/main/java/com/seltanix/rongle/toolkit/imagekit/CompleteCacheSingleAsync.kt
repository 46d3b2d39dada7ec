/*
 * Invokes the callback with the result, synchronously on the calling thread.
 */
package com.seltanix.rongle.toolkit.imagekit

private fun completeCacheSingleAsync(onComplete: (ImageDiskCache.CacheResult) -> Unit, result: ImageDiskCache.CacheResult) {
    onComplete(result)
}
