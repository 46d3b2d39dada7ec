/*
 * Resolves one image request from memory, then disk, then network, and returns a CacheResult
 * rather than throwing. Lookups use the normalized key, while results use the caller's original
 * key. downloadingKeys and taskCounter mark a download until the finally block releases them.
 */
package com.seltanix.rongle.toolkit.imagekit

import java.io.File
import kotlinx.coroutines.launch

private suspend fun ImageDiskCache.cacheSingle(imageMap: Map<String, String>): ImageDiskCache.CacheResult {
    return try {
        // An empty map makes first() throw, and the outer catch turns that into an Error.
        val (imageKey, url) = imageMap.entries.first()
        val key = normalizeKey(imageKey)

        when {
            // A key that is already being fetched is reported as an error rather than waited on.
            key in downloadingKeys -> ImageDiskCache.CacheResult.Error("图片正在下载中")
            memoryCache.get(key) != null -> {
                val cachedFileName = cacheIndex[key]
                // The path can be empty when memory holds the bytes but the index has no entry for
                // the key.
                ImageDiskCache.CacheResult.Success(cachedPaths = mapOf(imageKey to (cachedFileName ?: "")), isMemoryCache = true)
            }
            isCachedAndValid(key) -> {
                val fileName = cacheIndex[key]!!
                loadToMemoryCache(key, fileName)
                skippedKeys.add(key)
                ImageDiskCache.CacheResult.Success(cachedPaths = mapOf(imageKey to fileName), cachedUrlKeys = setOf(imageKey), isMemoryCache = false)
            }
            else -> {
                downloadingKeys.add(key)
                taskCounter.incrementAndGet()
                try {
                    val fileName = cacheImageWithTimeout(key, url, 45000L)
                    val file = File(cacheDir, fileName)
                    // Only small files (up to 512000 bytes) are kept in memory
                    if (file.exists() && file.length() in 1L..512000L) {
                        memoryCache.put(key, file.readBytes())
                    }
                    // The index write is launched in scope and is not awaited before the result
                    // returns.
                    scope.launch { updateIndexFile(key, fileName) }
                    notifyCacheUpdated(setOf(key))
                    ImageDiskCache.CacheResult.Success(cachedPaths = mapOf(imageKey to fileName), isMemoryCache = false)
                } finally {
                    downloadingKeys.remove(key)
                    taskCounter.decrementAndGet()
                }
            }
        }
    } catch (e: Exception) {
        ImageDiskCache.CacheResult.Error(e.message ?: "缓存失败")
    }
}
