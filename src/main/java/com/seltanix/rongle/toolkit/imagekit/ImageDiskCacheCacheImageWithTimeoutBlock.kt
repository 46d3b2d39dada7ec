/*
 * Delegates straight to cacheImage and returns its string result unchanged.
 */
package com.seltanix.rongle.toolkit.imagekit

private suspend fun ImageDiskCache.cacheImageWithTimeoutBlock(key: String, url: String): String {
    return cacheImage(key, url)
}
