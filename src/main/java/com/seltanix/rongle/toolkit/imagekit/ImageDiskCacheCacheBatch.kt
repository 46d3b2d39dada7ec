/*
 * Sorts a batch of key-to-URL pairs into memory hits, valid disk hits and misses, then downloads
 * the misses concurrently in the caller's scope. Lookups use normalized keys, while results are
 * reported under the caller's original keys. Download state moves from Started, through one
 * Progress per job, to Completed, or to Error if the batch throws.
 */
package com.seltanix.rongle.toolkit.imagekit

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.cacheBatch(cache: ImageDiskCache, imageMap: Map<String, String>): ImageDiskCache.CacheResult {
    return try {
        val cachedImages = mutableMapOf<String, String>()
        val memoryHits = mutableMapOf<String, String>()
        val skippedUrls = mutableMapOf<String, String>()
        val urlsToDownload = mutableMapOf<String, String>()
        val keyToOriginalKey = mutableMapOf<String, String>()

        // When several original keys normalize to the same key, the first one seen is kept for
        // reporting.
        imageMap.forEach { (key, _) ->
            val normalizedKey = cache.normalizeKey(key)
            if (!keyToOriginalKey.containsKey(normalizedKey)) {
                keyToOriginalKey[normalizedKey] = key
            }
        }

        imageMap.forEach { (key, url) ->
            // memoryCache 以规范化后的 key 作为缓存键
            val normalizedKey = cache.normalizeKey(key)
            if (cache.memoryCache.get(normalizedKey) != null) {
                val cacheFileName = cache.cacheIndex[normalizedKey] ?: ""
                memoryHits[key] = cacheFileName
            } else if (cache.isCachedAndValid(normalizedKey)) {
                val cacheFileName = cache.cacheIndex[normalizedKey]!!
                // The load into memory is launched without waiting, so the result can return
                // before the bytes are in memory.
                cache.scope.launch { cache.loadToMemoryCache(normalizedKey, cacheFileName) }
                skippedUrls[key] = cacheFileName
                cache.skippedKeys.add(normalizedKey)
            } else {
                // Keyed by normalized key, so duplicates collapse into one download and the last
                // URL wins.
                urlsToDownload[normalizedKey] = url
            }
        }

        if (urlsToDownload.isEmpty()) {
            return ImageDiskCache.CacheResult.Success(
                cachedImages = memoryHits + skippedUrls,
                cacheHitCount = memoryHits.size,
                memoryCacheHitCount = skippedUrls.size
            )
        }

        cache._downloadState.value = ImageDiskCache.DownloadState.Started(urlsToDownload.size)

        // 并发下载：使用 async
        val jobs = urlsToDownload.map { (key, url) ->
            async {
                try {
                    cache.downloadingKeys.add(key)
                    cache.taskCounter.incrementAndGet()
                    val cacheFileName = cache.cacheImageWithTimeout(key, url, 60000)
                    val cacheFile = File(cache.cacheDir, cacheFileName)
                    // 检查文件是否存在且大小有效
                    if (cacheFile.exists() && cacheFile.length() in 1..500 * 1024) {
                        cache.memoryCache.put(key, cacheFile.readBytes())
                    }
                    cache.scope.launch { cache.updateIndexFile(key, cacheFileName) }
                    Pair(key, cacheFileName)
                } catch (e: Exception) {
                    Pair(key, null)
                } finally {
                    // Runs on failure too, so the key and the counter are always released.
                    cache.downloadingKeys.remove(key)
                    cache.taskCounter.decrementAndGet()
                }
            }
        }

        var completedCount = 0

        // Jobs are awaited in submission order, so progress also counts failures and can lag
        // behind jobs that finished earlier.
        jobs.forEach { job ->
            val (key, cacheFileName) = job.await()
            completedCount++
            cache._downloadState.value = ImageDiskCache.DownloadState.Progress(completedCount, urlsToDownload.size)
            if (cacheFileName != null) {
                // 使用原始 key 作为返回结果的 key
                val originalKey = keyToOriginalKey[key] ?: key
                cachedImages[originalKey] = cacheFileName
            }
        }

        val successCache = cachedImages + memoryHits + skippedUrls
        cache._downloadState.value = ImageDiskCache.DownloadState.Completed
        // Listeners get the normalized keys of every attempted download, including failed ones.
        cache.notifyCacheUpdated(urlsToDownload.keys)

        ImageDiskCache.CacheResult.Success(
            cachedImages = successCache,
            downloadCount = cachedImages.size,
            cacheHitCount = memoryHits.size,
            memoryCacheHitCount = skippedUrls.size
        )
    } catch (e: Exception) {
        cache._downloadState.value = ImageDiskCache.DownloadState.Error(e.message ?: "批量下载失败")
        ImageDiskCache.CacheResult.Error(e.message ?: "批量下载失败")
    }
}
