/*
 * Runs fetchAndStore under withTimeout, which cancels it and throws TimeoutCancellationException
 * once timeoutMillis passes.
 */
package com.seltanix.rongle.toolkit.imagekit

import kotlinx.coroutines.withTimeout

private suspend fun ImageDiskCache.cacheImageWithTimeout(
        key: String,
        url: String,
        timeoutMillis: Long
): String {
    return withTimeout(timeoutMillis) { fetchAndStore(key, url) }
}
