/*
 * Keeps downloaded images on disk under the app cache directory, with an index that maps
 * lowercased keys to MD5-named files and an LRU memory layer of raw bytes for small files. Callers
 * pass key-to-URL maps to cacheSingle or cacheBatch. Misses are fetched with OkHttp,
 * center-cropped to a 500-pixel square when decodable, written to disk, recorded in the in-memory
 * index and then persisted as JSON on a background coroutine, after which listeners are told on
 * the main thread. Readers go through the index, check that the file exists and is within the size
 * limit, and may promote small files into memory. One instance per process comes from getInstance,
 * and construction starts loading the index file asynchronously.
 */
package com.seltanix.rongle.toolkit.imagekit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.collection.LruCache
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The private constructor forces use of getInstance, so every caller shares one index, memory
 * cache, scope and HTTP client.
 */
class ImageDiskCache private constructor(context: Context) {
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic type at runtime, so Gson builds a Map<String, String> from
     * the index JSON.
     */
    private val mapType: Type = object : TypeToken<Map<String, String>>() {}.type
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in the scope;
     * release() cancels them all.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val batchChannel = Channel<DownloadTask>(Channel.UNLIMITED)
    /**
     * Maps each normalized key to a file name relative to cacheDir. Readers use it without
     * locking, while index loading and index-file writes take indexLock.
     */
    private val cacheIndex = ConcurrentHashMap<String, String>()
    /**
     * Guards index loading and rewrites of indexFile, so two coroutines never write the JSON at
     * the same time.
     */
    private val indexLock = Any()
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState
    /**
     * The first pattern contained in the lowercased key picks the file suffix. mapOf keeps
     * insertion order, so a key containing both "coolme" and "cloud" gets "coolme".
     */
    private val keySuffixRules = mapOf(
        "coolme" to "coolme",
        "cloud"  to "cloud"
    )

    /**
     * Unit of work on batchChannel. Workers return a copy with success and fileName filled in.
     */
    data class DownloadTask(
        val key: String,
        val url: String,
        val success: Boolean = false,
        val fileName: String = ""
    )
    private val skippedKeys = ConcurrentHashMap.newKeySet<String>()
    private val downloadingKeys = ConcurrentHashMap.newKeySet<String>()
    private val taskCounter = AtomicInteger(0)
    /**
     * Created eagerly during construction, so every later file operation can assume the directory
     * exists.
     */
    private val cacheDir = File(context.cacheDir, "image_disk_cache").apply {
        if (!exists()) mkdirs()
    }
    private val indexFile = File(cacheDir, "cache_index.json")
    /**
     * Keeps up to five idle connections for five minutes. release() evicts them.
     */
    private val connectionPool = ConnectionPool(5, 5L, TimeUnit.MINUTES)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .connectionPool(connectionPool)
        .retryOnConnectionFailure(true)
        .build()

    companion object {
        // 500 KB, which is 512,000 bytes. It also serves as the limit for putting a file's bytes
        // into memory.
        private const val MAX_SMALL_FILE_SIZE_BYTES = 500 * 1024
        // 10 MB, which is 10,485,760 bytes. It is the upper bound on any stored file, checked both
        // before and after writing.
        private const val MAX_BIG_FILE_SIZE_BYTES = 10 * 1024 * 1024
        // Capacity in bytes, because sizeOf returns the array length. For example, about 40 files
        // at the 500 KB limit fill it.
        private const val MEMORY_CACHE_SIZE = 20 * 1024 * 1024
        private const val MAX_MEMORY_CACHE_FILE_SIZE_BYTES = MAX_SMALL_FILE_SIZE_BYTES

        @Volatile
        private var instance: ImageDiskCache? = null
        // Double-checked locking with @Volatile. Only the application context is kept, so the
        // singleton holds no Activity.
        fun getInstance(context: Context): ImageDiskCache =
            instance ?: synchronized(this) {
                instance ?: ImageDiskCache(context.applicationContext).also { instance = it }
            }
    }

    // Entries are weighed by their byte count
    private val memoryCache = object : LruCache<String, ByteArray>(MEMORY_CACHE_SIZE) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }
    /**
     * In Success, data maps each key that is available to its URL. skippedKeys lists keys that
     * could not be fetched.
     */
    sealed class CacheResult {
        data class Success(
            val data: Map<String, String>,
            val skippedKeys: Set<String> = emptySet(),
            val cachedCount: Int = 0,
            val memoryCacheCount: Int = 0,
            val skippedCount: Int = 0,
            val fromMemoryCache: Boolean = false
        ) : CacheResult()

        data class Error(val message: String) : CacheResult()
    }
    /**
     * Describes batch download progress for observers of downloadState.
     */
    sealed class DownloadState {
        object Idle : DownloadState()
        data class Started(val total: Int) : DownloadState()
        data class Progress(val current: Int, val total: Int) : DownloadState()
        object Completed : DownloadState()
        data class Error(val message: String) : DownloadState()
    }
    /**
     * Called on the main thread with the keys whose files were just written.
     */
    interface DiskCacheListener {
        fun onCacheUpdated(keys: Set<String>)
    }

    /**
     * A copy-on-write list lets notifyCacheUpdated iterate while other threads add or remove
     * listeners.
     */
    private val diskCacheListeners = CopyOnWriteArrayList<DiskCacheListener>()
    /**
     * Kotlin runs initializers in textual order. This block sits below cacheDir, indexFile,
     * memoryCache and the listener list, so the coroutines it launches see them initialized.
     */
    init {
        scope.launch { preloadCacheIndex() }
        startParallelBatchProcessors(3)
    }

    /**
     * Every lookup and write passes keys through here, so "Hero" and "hero" share one entry.
     * Kotlin's lowercase() is locale-invariant.
     */
    private fun String.normalizeKey(): String {
        return lowercase()
    }

    /**
     * Returns a center-cropped 500x500 image, or null when decoding fails. Example: a 3000x2000
     * source gets sampleSize 4 and decodes to 750x500. The scale stays 1.0, and the crop starts at
     * x=125, y=0. A 200x100 source is upscaled to 1000x500 and then cropped at x=250. Callers keep
     * the original bytes when this returns null.
     */
    private fun resizeTo500Square(bytes: ByteArray): ByteArray? {
        val targetSize = 500
        return try {
            // This first pass reads only the header, filling width, height and MIME type without
            // allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val srcW = bounds.outWidth
            val srcH = bounds.outHeight
            if (srcW <= 0 || srcH <= 0) return null

            var sampleSize = 1
            // Doubles the power-of-two sample size while the next halving would still leave both
            // sides at least 500, so the sampled bitmap never drops below the target.
            while ((srcW / 2) / sampleSize >= targetSize && (srcH / 2) / sampleSize >= targetSize) {
                sampleSize *= 2
            }
            val opts = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inSampleSize = sampleSize
                // RGB_565 uses 2 bytes per pixel and has no alpha, so even PNG output comes out
                // opaque.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null

            val minSide = minOf(sampled.width, sampled.height)
            // Scales so the shorter side becomes exactly 500, which may enlarge small images.
            val scaleToFit = if (minSide == 0) 1f else targetSize.toFloat() / minSide
            val fitW = (sampled.width * scaleToFit).toInt().coerceAtLeast(1)
            val fitH = (sampled.height * scaleToFit).toInt().coerceAtLeast(1)
            val scaledFit = if (fitW != sampled.width || fitH != sampled.height) {
                Bitmap.createScaledBitmap(sampled, fitW, fitH, true)
            } else {
                sampled
            }

            // Centers the crop. coerceAtLeast and minOf cover a side that truncation by toInt()
            // left just under 500.
            val cropX = ((scaledFit.width - targetSize) / 2).coerceAtLeast(0)
            val cropY = ((scaledFit.height - targetSize) / 2).coerceAtLeast(0)
            val finalBmp = Bitmap.createBitmap(
                scaledFit,
                cropX,
                cropY,
                minOf(targetSize, scaledFit.width),
                minOf(targetSize, scaledFit.height)
            )

            val mime = bounds.outMimeType ?: ""
            // PNG sources stay PNG, where the quality value has no effect. Every other format,
            // such as WebP or GIF, is re-encoded as JPEG at quality 85.
            val (format, quality) = if (mime.contains("png", true)) {
                Bitmap.CompressFormat.PNG to 100
            } else {
                Bitmap.CompressFormat.JPEG to 85
            }

            val out = ByteArrayOutputStream()
            val ok = finalBmp.compress(format, quality, out)

            // createScaledBitmap and createBitmap may return their input unchanged, so only
            // distinct objects are recycled, to avoid recycling a bitmap twice.
            if (finalBmp !== scaledFit) finalBmp.recycle()
            if (scaledFit !== sampled) scaledFit.recycle()
            sampled.recycle()

            if (!ok) return null
            out.toByteArray()
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Takes a map with exactly one entry; any other size becomes an Error through require and
     * runCatching. A valid cached file returns at once. Otherwise the download has a 10-second
     * limit. A failed download still yields Success, with the key in skippedKeys and skippedCount
     * 1, so callers must check skippedCount, not just the result type.
     */
    suspend fun cacheSingle(imageMap: Map<String, String>): CacheResult = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            require(imageMap.size == 1) { "cacheSingle仅处理单个元素" }
            val originalEntry = imageMap.entries.first()
            val originalKey = originalEntry.key.normalizeKey()
            val url = originalEntry.value
            if (url.isEmpty()) {
                return@withContext CacheResult.Error("URL不能为空")
            }
            // isCachedAndValid has already checked existence and size. The second lookup guards
            // against the entry changing in between.
            if (isCachedAndValid(originalKey)) {
                val indexFileName = cacheIndex[originalKey]
                if (indexFileName != null) {
                    val file = File(cacheDir, indexFileName)
                    if (file.exists()) {
                        return@withContext CacheResult.Success(
                            data = mapOf(originalKey to url),
                            cachedCount = 1,
                            fromMemoryCache = false
                        )
                    }
                }
            }
            // An empty string means failure, whether from an exception or the timeout.
            val cacheResult = cacheImageWithTimeout(originalKey, url, timeoutMillis = 10000)
            if (cacheResult.isNotEmpty()) {
                CacheResult.Success(
                    data = mapOf(originalKey to url),
                    cachedCount = 1,
                    fromMemoryCache = false
                )
            } else {
                CacheResult.Success(
                    data = mapOf(originalKey to url),
                    skippedKeys = setOf(originalKey),
                    skippedCount = 1,
                    fromMemoryCache = false
                )
            }
        }.getOrElse { e ->
            CacheResult.Error(e.message ?: "单图片缓存失败")
        }
    }

    /**
     * Runs on the shared IO scope and delivers the result on the main thread. Nothing runs after
     * release().
     */
    fun cacheSingleAsync(imageMap: Map<String, String>, onComplete: (CacheResult) -> Unit = {}) {
        scope.launch {
            val result = cacheSingle(imageMap)
            withContext(Dispatchers.Main) {
                onComplete(result)
            }
        }
    }

    /**
     * Resolves keys in three tiers: memory, then disk, then network. Downloads run one after
     * another in map order. Example: a is in memory, b is on disk, and c fails to download. The
     * result is data {a, b}, cachedCount 2, memoryCacheCount 1, skippedKeys {c} and
     * fromMemoryCache true.
     */
    suspend fun cacheBatch(imageMap: Map<String, String>, maxConcurrent: Int = 4): CacheResult = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            // Keys that only differ by case collapse into one entry, and the later URL wins.
            val normalizedMap = imageMap.mapKeys { it.key.normalizeKey() }
            val cachedResults = mutableMapOf<String, String>()
            val memoryCacheKeys = mutableSetOf<String>()
            val missingMap = mutableMapOf<String, String>()
            normalizedMap.forEach { (key, url) ->
                val memData = memoryCache.get(key)
                if (memData != null) {
                    cachedResults[key] = url
                    memoryCacheKeys.add(key)
                } else {
                    missingMap[key] = url
                }
            }
            val diskCachedKeys = missingMap.filterKeys { isCachedAndValid(it) }
            cachedResults.putAll(diskCachedKeys)
            val realMissingMap = missingMap.filterKeys { it !in diskCachedKeys }
            val cachedCount = cachedResults.size
            val memoryCacheCount = memoryCacheKeys.size
            val allSkipped = realMissingMap.keys.toMutableSet()
            val realCachedData = mutableMapOf<String, String>()
            realMissingMap.forEach { (key, url) ->
                val cachedFileName = runCatching { cacheImage(key, url) }.getOrElse { "" }
                if (cachedFileName.isNotEmpty()) {
                    allSkipped.remove(key)
                    realCachedData[key] = url
                }
            }
            val successData = (cachedResults + realCachedData).filter { (k, _) -> k !in allSkipped }
            CacheResult.Success(
                data = successData,
                skippedKeys = allSkipped,
                cachedCount = cachedCount + realCachedData.size,
                memoryCacheCount = memoryCacheCount,
                skippedCount = allSkipped.size,
                fromMemoryCache = memoryCacheKeys.isNotEmpty()
            )
        }.getOrElse { e ->
            CacheResult.Error(e.message ?: "批量处理失败")
        }
    }

    /**
     * Same as cacheBatch, with the result posted to the main thread.
     */
    fun cacheBatchAsync(imageMap: Map<String, String>, maxConcurrent: Int = 4, onComplete: (CacheResult) -> Unit = {}) {
        scope.launch {
            val result = cacheBatch(imageMap, maxConcurrent)
            withContext(Dispatchers.Main) { onComplete(result) }
        }
    }

    /**
     * withTimeout throws TimeoutCancellationException on expiry, which runCatching turns into an
     * empty string like any other failure.
     */
    private suspend fun cacheImageWithTimeout(key: String, url: String, timeoutMillis: Long): String = withContext(Dispatchers.IO) {
        runCatching {
            withTimeout(timeoutMillis) {
                cacheImage(key, url)
            }
        }.getOrElse { "" }
    }

    /**
     * Checks memory first, then disk. Example: a 300 KB file is returned and kept in memory, a 2
     * MB file is returned but not kept, and a 12 MB file yields null.
     */
    suspend fun getImageBytes(key: String): ByteArray? = withContext(Dispatchers.IO) {
        val normalizedKey = key.normalizeKey()
        memoryCache.get(normalizedKey)?.let { return@withContext it }
        val fileName = cacheIndex[normalizedKey] ?: return@withContext null
        val file = File(cacheDir, fileName)
        if (!file.exists() || file.length() <= 0L) return@withContext null
        if (file.length() > MAX_BIG_FILE_SIZE_BYTES) return@withContext null
        val bytes = file.readBytes()
        if (bytes.size <= MAX_MEMORY_CACHE_FILE_SIZE_BYTES) {
            memoryCache.put(normalizedKey, bytes)
        }
        bytes
    }

    /**
     * Unlike the byte readers, this applies no size check; an empty or oversized file is still
     * returned if it exists.
     */
    fun getCachedFile(key: String): File? {
        val normalizedKey = key.normalizeKey()
        val fileName = cacheIndex[normalizedKey] ?: return null
        val file = File(cacheDir, fileName)
        return file.takeIf { it.exists() }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    fun openImageInputStream(key: String): InputStream? {
        val normalizedKey = key.normalizeKey()
        val fileName = cacheIndex[normalizedKey] ?: return null
        val file = File(cacheDir, fileName)
        if (!file.exists() || file.length() <= 0L) return null
        if (file.length() > MAX_BIG_FILE_SIZE_BYTES) return null
        return runCatching { FileInputStream(file) }.getOrNull()
    }

    /**
     * Closes only the file stream. The caller's outputStream is flushed but left open. Returns
     * false on a missing entry, a bad size or any copy error.
     */
    suspend fun copyImageTo(key: String, outputStream: OutputStream): Boolean = withContext(Dispatchers.IO) {
        val normalizedKey = key.normalizeKey()
        val fileName = cacheIndex[normalizedKey] ?: return@withContext false
        val file = File(cacheDir, fileName)
        if (!file.exists() || file.length() <= 0L) return@withContext false
        if (file.length() > MAX_BIG_FILE_SIZE_BYTES) return@withContext false
        return@withContext runCatching {
            file.inputStream().use { input ->
                input.copyTo(outputStream)
                outputStream.flush()
            }
            true
        }.getOrElse { false }
    }

    /**
     * Example: "MyCloudPic" lowercases to a string containing "cloud" and gets "cloud". "banner"
     * matches nothing and gets the default "coolme".
     */
    fun getFileSuffixForKey(key: String): String {
        val lowerKey = key.lowercase()
        return keySuffixRules.entries.firstOrNull { (pattern, _) ->
            lowerKey.contains(pattern)
        }?.value ?: "coolme"
    }

    /**
     * Returns a copy, so callers can iterate it while downloads keep changing the live index.
     */
    fun getCacheIndex(): Map<String, String> {
        return cacheIndex.toMap()
    }

    /**
     * Blocks the caller while it reads the index file. It does nothing if the index already has
     * any entry, even one just added by a download, so it never merges. Parsing happens before
     * clear(), so a corrupt file leaves the current index untouched.
     */
    fun ensureIndexLoadedSync() {
        synchronized(indexLock) {
            if (cacheIndex.isNotEmpty()) return
            if (!indexFile.exists() || indexFile.length() == 0L) return
            try {
                val jsonContent = indexFile.readText()
                if (jsonContent.isNotBlank()) {
                    val indexMap: Map<String, String> = gson.fromJson(jsonContent, mapType)
                    cacheIndex.clear()
                    indexMap.forEach { (key, value) -> cacheIndex[key.normalizeKey()] = value }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Groups by the suffix rule applied to the key, not by the stored file's extension. The two
     * usually agree because cacheImage derives the extension from the same rule.
     */
    fun getCacheIndexGroupedBySuffix(): Map<String, Map<String, String>> {
        return cacheIndex.entries
            .groupBy { (key, _) -> getFileSuffixForKey(key) }
            .mapValues { (_, entries) ->
                entries.associate { (key, fileName) -> key to fileName }
            }
    }

    fun getSkippedKeys(): Set<String> = skippedKeys.toSet()
    fun clearSkippedKeys() {
        skippedKeys.clear()
    }

    /**
     * Deletes every file directly in cacheDir, including the index JSON. Downloads already in
     * progress are not cancelled and can add entries again afterwards.
     */
    fun clearAllCache() {
        memoryCache.evictAll()
        cacheDir.listFiles()?.forEach { file ->
            file.delete()
        }
        cacheIndex.clear()
        indexFile.delete()
        _downloadState.value = DownloadState.Idle
        skippedKeys.clear()
        downloadingKeys.clear()
    }

    /**
     * Matches on the stored file's extension. Keys are collected first and removed afterwards.
     * Only files actually deleted are counted, so entries whose file is already gone stay in the
     * index. Each removal relaunches a full rewrite of the index file.
     */
    fun clearCacheBySuffix(suffix: String): Int {
        var clearedCount = 0
        val keysToRemove = mutableListOf<String>()

        cacheIndex.forEach { (key, fileName) ->
            if (fileName.endsWith(".$suffix")) {
                val file = File(cacheDir, fileName)
                if (file.delete()) {
                    keysToRemove.add(key)
                    clearedCount++
                    memoryCache.remove(key)
                }
            }
        }
        keysToRemove.forEach { key ->
            cacheIndex.remove(key)
            removeFromIndexFile(key)
        }
        return clearedCount
    }

    /**
     * If the delete fails, including when the file is already missing, the method returns false
     * and leaves the index entry in place.
     */
    fun removeCache(key: String): Boolean {
        val normalizedKey = key.normalizeKey()
        val fileName = cacheIndex[normalizedKey] ?: return false
        val file = File(cacheDir, fileName)
        return if (file.delete()) {
            cacheIndex.remove(normalizedKey)
            removeFromIndexFile(normalizedKey)
            memoryCache.remove(normalizedKey)
            skippedKeys.remove(normalizedKey)
            true
        } else {
            false
        }
    }

    /**
     * The range is inclusive: a file of exactly 10,485,760 bytes is valid, and an empty file is
     * not.
     */
    fun isCachedAndValid(key: String): Boolean {
        val normalizedKey = key.normalizeKey()
        val fileName = cacheIndex[normalizedKey] ?: return false
        val file = File(cacheDir, fileName)
        return file.exists() && file.length() in 1..MAX_BIG_FILE_SIZE_BYTES.toLong()
    }

    /**
     * Filters only on existence and a non-zero length. There is no upper size bound here, unlike
     * isCachedAndValid.
     */
    fun getCachedKeys(suffix: String? = null): List<String> {
        val validFiles = mutableMapOf<String, String>()
        cacheIndex.forEach { (key, fileName) ->
            val file = File(cacheDir, fileName)
            if (file.exists() && file.length() > 0) {
                validFiles[key] = fileName
            }
        }
        return if (suffix == null) {
            validFiles.keys.toList()
        } else {
            validFiles.filterValues { it.endsWith(".$suffix") }.keys.toList()
        }
    }

    /**
     * Fire-and-forget: only files of at most 500 KB are loaded, and keys missing from the index
     * are skipped silently.
     */
    fun preloadToMemory(keys: List<String>) {
        scope.launch {
            keys.forEach { key ->
                val normalizedKey = key.normalizeKey()
                val fileName = cacheIndex[normalizedKey] ?: return@forEach
                val file = File(cacheDir, fileName)
                if (file.exists() && file.length() > 0 && file.length() <= MAX_MEMORY_CACHE_FILE_SIZE_BYTES) {
                    val bytes = file.readBytes()
                    memoryCache.put(normalizedKey, bytes)
                }
            }
        }
    }

    fun clearMemoryCache() {
        memoryCache.evictAll()
    }

    fun addDiskCacheListener(listener: DiskCacheListener) {
        diskCacheListeners.add(listener)
    }

    fun removeDiskCacheListener(listener: DiskCacheListener) {
        diskCacheListeners.remove(listener)
    }

    /**
     * Sizes are in bytes, because sizeOf weighs entries by array length.
     */
    fun getMemoryCacheStats(): MemoryCacheStats {
        return MemoryCacheStats(
            hitCount = memoryCache.hitCount(),
            missCount = memoryCache.missCount(),
            currentSize = memoryCache.size(),
            maxSize = memoryCache.maxSize(),
            evictionCount = memoryCache.evictionCount()
        )
    }

    data class MemoryCacheStats(
        val hitCount: Int,
        val missCount: Int,
        val currentSize: Int,
        val maxSize: Int,
        val evictionCount: Int
    )

    /**
     * After this call, coroutines launched on the scope are cancelled immediately, while
     * getInstance keeps returning this same instance.
     */
    fun release() {
        scope.cancel()
        connectionPool.evictAll()
    }

    /**
     * All workers share one channel, so each task sent is taken by exactly one worker. The outcome
     * is sent back on the same channel as a copy.
     */
    private fun startParallelBatchProcessors(workerCount: Int) {
        repeat(workerCount) {
            scope.launch {
                for (task in batchChannel) {
                    try {
                        val fileName = cacheImage(task.key, task.url)
                        batchChannel.send(task.copy(success = true, fileName = fileName))
                    } catch (e: Exception) {
                        batchChannel.send(task.copy(success = false, fileName = ""))
                    }
                }
            }
        }
    }

    /**
     * Merges the file's entries into the index with putAll rather than replacing it, so entries
     * added by early downloads survive. Then it warms memory with the first ten keys in file
     * order. A parse failure goes to repairIndexFile.
     */
    private suspend fun preloadCacheIndex() {
        withContext(Dispatchers.IO) {
            if (!indexFile.exists()) return@withContext
            try {
                val jsonContent = indexFile.readText()
                if (jsonContent.isBlank()) return@withContext

                val indexMap: Map<String, String> = gson.fromJson(jsonContent, mapType)
                val normalizedMap = indexMap.mapKeys { it.key.normalizeKey() }
                cacheIndex.putAll(normalizedMap)
                normalizedMap.keys.take(10).forEach { key ->
                    val fileName = normalizedMap[key] ?: return@forEach
                    loadToMemoryCache(key, fileName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                repairIndexFile()
            }
        }
    }

    /**
     * Swallows errors, so one unreadable file does not stop the warm-up loop.
     */
    private suspend fun loadToMemoryCache(key: String, fileName: String): Unit = withContext(Dispatchers.IO) {
        try {
            val file = File(cacheDir, fileName)
            if (file.exists() && file.length() > 0 && file.length() <= MAX_MEMORY_CACHE_FILE_SIZE_BYTES) {
                val bytes = file.readBytes()
                memoryCache.put(key, bytes)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The file name is the MD5 of "key|url" plus the suffix, so the same key with a new URL gets a
     * new file. The steps run in order: write, validate, index, persist, notify, and only then
     * delete the previous file, so the key is never left pointing at a missing file. Returns the
     * stored file name or throws IOException.
     */
    private suspend fun cacheImage(key: String, url: String): String = withContext(Dispatchers.IO) {
        val normalizedKey = key.normalizeKey()
        val fileSuffix = getFileSuffixForKey(normalizedKey)
        val fileName = generateFileName(normalizedKey, url, fileSuffix)
        val file = File(cacheDir, fileName)
        // This reuse path skips the network and only updates the in-memory index. The JSON catches
        // up on the next full rewrite.
        if (file.exists() && file.length() > 0 && file.length() <= MAX_BIG_FILE_SIZE_BYTES) {
            synchronized(indexLock) {
                cacheIndex[normalizedKey] = fileName
            }
            return@withContext fileName
        }

        val oldFileName = cacheIndex[normalizedKey]
        val request = Request.Builder()
            .url(url)
            .header("Accept", "image/*")
            .header("Cache-Control", "no-cache")
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: ${response.message}")
            val responseBody = response.body ?: throw IOException("空响应体")
            // The whole body is read into memory before any size check.
            var bytesToWrite = responseBody.bytes()
            if (bytesToWrite.isEmpty()) throw IOException("文件为空")
            // When decoding fails, the original bytes are stored unchanged.
            resizeTo500Square(bytesToWrite)?.let { bytesToWrite = it }
            if (bytesToWrite.size > MAX_BIG_FILE_SIZE_BYTES) {
                throw IOException("文件过大: ${bytesToWrite.size / 1024}KB")
            }
            file.outputStream().use { it.write(bytesToWrite) }
            // Checks the written length as well, in case the file on disk differs from the buffer.
            if (file.length() > MAX_BIG_FILE_SIZE_BYTES) {
                file.delete()
                throw IOException("文件过大: ${file.length() / 1024}KB")
            }
            if (file.length() == 0L) {
                file.delete()
                throw IOException("文件为空")
            }
            synchronized(indexLock) {
                cacheIndex[normalizedKey] = fileName
            }
            updateIndexFile(normalizedKey, fileName)
            notifyCacheUpdated(setOf(normalizedKey))
            // Example: key "hero" first stored from url1, then refetched from url2, gets a new
            // file, and the url1 file is removed.
            if (!oldFileName.isNullOrEmpty() && oldFileName != fileName) {
                runCatching { File(cacheDir, oldFileName).delete() }
            }
        }
        fileName
    }

    /**
     * Produces 32 hex characters, a dot and the suffix, such as a hash followed by ".coolme".
     */
    private fun generateFileName(key: String, url: String, suffix: String): String {
        val hash = "$key|$url".md5Hex()
        return "$hash.$suffix"
    }

    private fun String.md5Hex(): String {
        val md5 = MessageDigest.getInstance("MD5")
        val digest = md5.digest(this.toByteArray())
        // Formatting a Byte with %02x treats it as unsigned, so each of the 16 digest bytes yields
        // exactly two hex digits.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Sets the entry again and serializes the whole index under indexLock on every call. If
     * writing fails, it falls back to saveFullIndexFile.
     */
    private fun updateIndexFile(key: String, fileName: String) {
        scope.launch(Dispatchers.IO) {
            try {
                synchronized(indexLock) {
                    cacheIndex[key.normalizeKey()] = fileName
                    indexFile.bufferedWriter().use { writer ->
                        writer.write(gson.toJson(cacheIndex))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                saveFullIndexFile()
            }
        }
    }

    /**
     * Returns early without touching the index when the file is absent or empty. Otherwise it
     * removes the key and rewrites the whole JSON.
     */
    private fun removeFromIndexFile(key: String) {
        scope.launch(Dispatchers.IO) {
            try {
                synchronized(indexLock) {
                    if (!indexFile.exists() || indexFile.length() == 0L) return@launch
                    cacheIndex.remove(key.normalizeKey())
                    indexFile.bufferedWriter().use { writer ->
                        writer.write(gson.toJson(cacheIndex))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                saveFullIndexFile()
            }
        }
    }

    /**
     * Runs synchronously on the calling thread. Both index writers call it outside their own lock,
     * after an exception.
     */
    private fun saveFullIndexFile() {
        try {
            synchronized(indexLock) {
                val json = gson.toJson(cacheIndex)
                indexFile.writeText(json)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun repairIndexFile() {
        try {
            val validIndex = mutableMapOf<String, String>()
            // Matches names shaped like generateFileName output: 32 lowercase hex characters and
            // one of the two suffixes.
            val pattern = "^[a-f0-9]{32}\\.(coolme|cloud)$"

            cacheDir.listFiles()?.forEach { file ->
                if (file.isFile && file.name.matches(pattern.toRegex())) {
                }
            }
            cacheIndex.clear()
            cacheIndex.putAll(validIndex)
            saveFullIndexFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Launches one main-thread coroutine per listener, so listener work does not hold up the
     * download coroutine.
     */
    private fun notifyCacheUpdated(keys: Set<String>) {
        diskCacheListeners.forEach { listener ->
            scope.launch(Dispatchers.Main) {
                listener.onCacheUpdated(keys)
            }
        }
    }
}
