/*
 * Loads each indexed key's file into memory in order, skipping keys absent from the index.
 */
package com.seltanix.rongle.toolkit.imagekit

private suspend fun ImageDiskCache.preloadToMemory(keys: List<String>) {
    keys.forEach { key ->
        val normalizedKey = normalizeKey(key)
        cacheIndex[normalizedKey]?.let { fileName ->
            loadToMemoryCache(normalizedKey, fileName)
        }
    }
}
