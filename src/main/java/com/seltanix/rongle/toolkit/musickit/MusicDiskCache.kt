/*
 * Downloads music files over HTTP into an app-private directory and tracks them in a
 * key-to-file-name map that is persisted as JSON. A download streams into a temporary file under
 * an app-level speed limit. The file is then checked for length and size, renamed into place, and
 * given a companion ".ok" marker before the index is updated. A cached entry counts as valid only
 * while the file exists, its marker exists and its size is in range; lookups drop stale entries
 * from the index. The index is loaded in the background from the constructor, and all index writes
 * go through indexLock.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import okio.buffer
import okio.sink

class MusicDiskCache private constructor(context: Context) {

    /**
     * 缓存结果
     * Success 的 skipped 为 true 表示已命中有效缓存（跳过下载）
     */
    sealed class CacheResult {
        /**
         * skipped is true when a valid cached file was found and no download ran; data maps the
         * key to a file name inside cacheDir.
         */
        data class Success(val data: Map<String, String>, val skipped: Boolean = false) : CacheResult()
        data class Error(val message: String) : CacheResult()
    }

    /**
     * Maps a cache key such as "platform:id" to a bare file name resolved against cacheDir; only
     * changed under indexLock.
     */
    private val cacheIndex = ConcurrentHashMap<String, String>()
    private val indexLock = Any()
    /**
     * Read and written only under indexLock; saveIndexLocked does nothing until it is true, so an
     * early save cannot overwrite the file before it has been read.
     */
    private var indexLoaded = false
    private val gson = Gson()
    private val mapType: Type = object : TypeToken<Map<String, String>>() {}.type
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 缓存带宽上限（字节/秒），下载时按此做应用级限速。
     */
    private val cacheRateLimitBytesPerSecond = 512_000L

    /**
     * getExternalFilesDir returns null when external storage is unavailable, in which case
     * internal storage is used; the directory is fixed by the context of the first getInstance
     * call.
     */
    private val cacheDir: File = File(
        context.getExternalFilesDir(null)
            ?: context.filesDir,
        CACHE_DIR_NAME
    ).apply {
        if (!exists()) mkdirs()
    }

    private val indexFile: File = File(cacheDir, INDEX_FILE)

    /**
     * ==================== 音乐下载专用 OkHttpClient ====================
     *
     * 专门为音乐大文件下载设计：
     * 1. connectTimeout: 10秒 — 连接阶段（TCP 握手 + TLS）
     * 2. readTimeout: 60秒 — 读数据阶段
     * 3. writeTimeout: 30秒 — 写请求阶段
     * 4. connectionPool: 3个空闲连接 + 5分钟存活 — 复用连接
     * 5. retryOnConnectionFailure: true — 连接断开时自动重试
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(3, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Derived from httpClient, so it keeps the same timeouts, retry setting and connection pool,
     * and adds its own one-request dispatcher.
     */
    private val cacheHttpClient = httpClient.newBuilder()
        .dispatcher(Dispatcher().apply {
            maxRequests = 1
            maxRequestsPerHost = 1
        })
        .build()

    /**
     * At most one delayed job per key is tracked; each job removes its own entry when it ends.
     */
    private val pendingCacheJobs = ConcurrentHashMap<String, Job>()

    init {
        // Started without waiting, so calls made right after construction may run before the index
        // is loaded.
        scope.launch { preloadIndex() }
    }

    /**
     * 异步缓存单首音乐（IO 在 scope 内执行，回调在 Main 线程）。
     * 回调 onComplete 无需再 launch(Main)，可直接更新 State 或手动刷新 UI。
     */
    fun cacheSingleAsync(
        musicMap: Map<String, String>,
        onComplete: (CacheResult) -> Unit = {}
    ) {
        scope.launch {
            val res = cacheSingle(musicMap)
            withContext(Dispatchers.Main) { onComplete(res) }
        }
    }

    /**
     * 延迟异步缓存。
     *
     * 注意：已在缓存则立即返回 Success(skipped=true)，**无需等延迟**。
     * 仅当确实需要下载时，才延迟 [delayMs] 毫秒再开始。
     *
     * 若同一 key 已有活动中的任务，再次调用会直接返回，不重复创建任务。
     *
     * 回调在 Main，可直接改 UI；若在延迟期间缓存已被其他路径完成，
     * 任务会走 cacheSingle 的「已有有效缓存」分支。
     */
    fun cacheSingleAsyncDelayed(
        musicMap: Map<String, String>,
        delayMs: Long = 4000L,
        onComplete: (CacheResult) -> Unit = {}
    ) {
        // Only the first entry of musicMap is used; an empty map returns without ever calling
        // onComplete.
        val (musicId, _) = musicMap.entries.firstOrNull() ?: return
        // 已命中有效缓存：立即回调 skipped=true，不延迟
        if (isCachedAndValid(musicId)) {
            // The fallback covers the entry being removed by another thread between the check and
            // this read.
            val fileName = cacheIndex[musicId] ?: ""
            scope.launch {
                withContext(Dispatchers.Main) {
                    onComplete(CacheResult.Success(mapOf(musicId to fileName), skipped = true))
                }
            }
            return
        }
        // 需要下载：若已有延迟任务则跳过，避免重复
        if (pendingCacheJobs[musicId]?.isActive == true) return
        // Cancelling through cancelDelayedCache during the delay stops the job before any
        // download, and onComplete is not called.
        val job = scope.launch {
            try {
                delay(delayMs)
                val result = cacheSingle(musicMap)
                withContext(Dispatchers.Main) { onComplete(result) }
            } finally {
                pendingCacheJobs.remove(musicId)
            }
        }
        pendingCacheJobs[musicId] = job
    }

    /**
     * 取消指定 key 的延迟缓存任务。
     */
    fun cancelDelayedCache(key: String) {
        pendingCacheJobs.remove(key)?.cancel()
    }

    /**
     * Failures, including the withTimeout expiry, are caught and returned as Error rather than
     * thrown; the cache check is repeated here so delayed jobs also skip finished downloads.
     */
    suspend fun cacheSingle(musicMap: Map<String, String>): CacheResult {
        return withContext(Dispatchers.IO) {
            try {
                val (musicId, url) = musicMap.entries.firstOrNull() ?: return@withContext CacheResult.Error("空的 musicMap")
                Log.d(TAG, "cacheSingle: 开始处理 key=$musicId")
                if (isCachedAndValid(musicId)) {
                    val fileName = cacheIndex[musicId].orEmpty()
                    Log.i(TAG, "cacheSingle: 文件已有效缓存，跳过下载 key=$musicId, fileName=$fileName")
                    return@withContext CacheResult.Success(mapOf(musicId to fileName), skipped = true)
                }
                Log.d(TAG, "cacheSingle: 开始下载 key=$musicId, url=$url")
                // 按最大文件大小与缓存带宽估算期望下载耗时（毫秒），再额外给 10s 容错。
                val expectedMs = if (cacheRateLimitBytesPerSecond > 0L) {
                    (MAX_FILE_SIZE * 1000L / cacheRateLimitBytesPerSecond)
                } else {
                    15_000L
                }
                // With a 200 MiB limit at 512000 bytes per second: 209715200 * 1000 / 512000 =
                // 409600 ms, plus 10000 gives a timeout of 419600 ms.
                val timeout = max(15_000L, expectedMs + 10_000L)
                val fileName = cacheMusicWithTimeout(musicId, url, timeout)
                Log.i(TAG, "cacheSingle: 下载完成 key=$musicId, fileName=$fileName")
                CacheResult.Success(mapOf(musicId to fileName))
            } catch (e: Exception) {
                Log.e(TAG, "cacheSingle: 缓存失败 error=${e.message}", e)
                CacheResult.Error(e.message ?: "缓存音乐失败")
            }
        }
    }

    private suspend fun cacheMusicWithTimeout(musicId: String, url: String, timeOut: Long): String {
        return withContext(Dispatchers.IO) {
            withTimeout(timeOut) {
                cacheMusicInternal(musicId, url)
            }
        }
    }

    /**
     * Order matters: temp file, length check, size check, rename, ok marker, then index entry; a
     * crash at any earlier step leaves no marker, so the file is never reported as valid.
     */
    private suspend fun cacheMusicInternal(musicId: String, url: String): String {
        return withContext(Dispatchers.IO) {
            // 生成带随机串的文件名（.m 扩展名）
            val fileName = generateFileNameForKey(musicId, "m")
            val outFile = File(cacheDir, fileName)
            val tmpFile = File(cacheDir, "$fileName.tmp")
            val okFile = okFileForMusic(fileName)

            // 使用音乐专用 HTTP 客户端下载
            val request = Request.Builder()
                .url(url)
                .header("Accept", "audio/*")
                .header("Cache-Control", "no-cache")
                .build()

            // A non-2xx status becomes an IOException, which cacheSingle turns into Error.
            cacheHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code}: ${response.message}")
                }

                val body = response.body ?: throw IOException("空响应体")

                // 流式下载：按已读字节与耗时计算速度，
                // 超出 cacheRateLimitBytesPerSecond 时 delay 补偿。
                val expectedLength = body.contentLength().takeIf { it > 0 }
                val sink = tmpFile.sink().buffer()
                try {
                    val source = body.source()
                    val buffer = Buffer()
                    var totalRead = 0L
                    val startedAt = System.nanoTime()
                    var read: Long
                    // Each pass reads up to 8 KiB; writing it to the sink drains the buffer for
                    // the next read.
                    while (source.read(buffer, 8 * 1024).also { read = it } != -1L) {
                        sink.write(buffer, read)
                        totalRead += read

                        val elapsedNanos = System.nanoTime() - startedAt
                        if (cacheRateLimitBytesPerSecond > 0L) {
                            // Throttling compares bytes read with elapsed time: after 1024000
                            // bytes the transfer should have taken 2 s, so if only 0.5 s has
                            // passed the loop sleeps 1500 ms.
                            val expectedNanos = totalRead * 1_000_000_000L / cacheRateLimitBytesPerSecond
                            if (expectedNanos > elapsedNanos) {
                                val sleepMs = ((expectedNanos - elapsedNanos) / 1_000_000L)
                                    .coerceAtLeast(1L)
                                delay(sleepMs)
                            }
                        }
                    }
                    sink.flush()
                } catch (e: Throwable) {
                    runCatching { sink.close() }
                    tmpFile.delete()
                    throw e
                } finally {
                    sink.close()
                }

                val actualLength = tmpFile.length()
                // Catches a connection that ended early without an error from the source.
                if (expectedLength != null && actualLength != expectedLength) {
                    tmpFile.delete()
                    throw IOException("音乐文件长度不完整: expected=$expectedLength actual=$actualLength")
                }
            }

            val size = tmpFile.length()
            // Allowed range is 1024 to 209715200 bytes inclusive.
            if (size !in MIN_FILE_SIZE..MAX_FILE_SIZE) {
                tmpFile.delete()
                throw IOException("音乐文件大小异常: $size 字节")
            }

            if (!tmpFile.renameTo(outFile)) {
                tmpFile.delete()
                throw IOException("重命名音乐缓存文件失败")
            }
            try {
                // The marker is what isCachedAndValid and getCachedFile require; if it cannot be
                // written, the renamed file is deleted so no unmarked file is left behind.
                okFile.writeText("ok")
            } catch (e: Exception) {
                outFile.delete()
                throw IOException("写入缓存完成标记失败", e)
            }

            synchronized(indexLock) {
                cacheIndex[musicId] = fileName
                saveIndexLocked()
            }

            Log.d(TAG, "缓存音乐成功 key=$musicId file=$fileName size=$size")
            return@withContext fileName
        }
    }

    /**
     * Unlike isCachedAndValid, falls back to scanning the directory when the index has no entry,
     * which recovers files whose index was lost or not yet loaded.
     */
    fun getCachedFile(key: String): File? {
        var fileName: String? = cacheIndex[key]
        // 索引中无记录时：尝试从磁盘按前缀扫描回填索引
        if (fileName == null) {
            try {
                // Uses the same naming as generateFileNameForKey: key "Ab:12-3" gives prefix
                // "ab_12_3_", and a match must be followed by eight name characters, an optional
                // "_digits" suffix and ".m".
                val parts = key.split(":", limit = 2)
                val platform = parts.getOrNull(0) ?: "unknown"
                val idPart = parts.getOrNull(1) ?: "id"
                val safePlatform = platform.replace("[^a-zA-Z0-9_]".toRegex(), "_").lowercase()
                val prefix = "${safePlatform}_${idPart.replace("[^a-zA-Z0-9_]".toRegex(), "_")}_"
                val generatedPart = Regex("[$FILE_NAME_CHARS]{$FILE_NAME_LENGTH}(_[0-9]+)?")
                val files = cacheDir.listFiles { f ->
                    f.isFile &&
                        f.name.startsWith(prefix) &&
                        f.name.endsWith(".m") &&
                        f.name.removePrefix(prefix).removeSuffix(".m").matches(generatedPart)
                }?.toList().orEmpty()
                // Among matching files with a marker and at least MIN_FILE_SIZE bytes, the most
                // recently modified one wins; errors during the scan are ignored and the method
                // carries on as if nothing was found.
                val best = files
                    .filter { file ->
                        file.length() >= MIN_FILE_SIZE &&
                            okFileForMusic(file.name).exists()
                    }
                    .maxByOrNull { it.lastModified() }
                if (best != null) {
                    fileName = best.name
                    synchronized(indexLock) {
                        cacheIndex[key] = best.name
                        saveIndexLocked()
                    }
                }
            } catch (_: Exception) {}
        }
        if (fileName == null) {
            Log.d(TAG, "getCachedFile: key=$key, 索引中无记录")
            return null
        }
        val file = File(cacheDir, fileName)
        val okFile = okFileForMusic(fileName)
        val exists = file.exists()
        val fileSize = file.length()
        val okExists = okFile.exists()
        Log.d(TAG, "getCachedFile: key=$key, fileName=$fileName, exists=$exists, size=$fileSize, ok=$okExists")
        // The same validity rule as isCachedAndValid, including the upper size limit that the
        // directory scan does not check.
        val valid = exists && okExists && fileSize >= MIN_FILE_SIZE && fileSize <= MAX_FILE_SIZE
        return if (valid) {
            Log.i(TAG, "getCachedFile: 返回有效缓存文件 key=$key")
            file
        } else {
            Log.w(TAG, "getCachedFile: 文件无效 key=$key, exists=$exists, ok=$okExists, size=$fileSize, minSize=$MIN_FILE_SIZE")
            synchronized(indexLock) {
                // The two-argument remove deletes the entry only if it still points to this file
                // name, so a newer download's entry for the same key is kept.
                cacheIndex.remove(key, fileName)
                saveIndexLocked()
            }
            null
        }
    }

    /**
     * Only checks the index; a key missing from the index, for example before preloadIndex
     * finishes, reports false even when a file is on disk.
     */
    fun isCachedAndValid(key: String): Boolean {
        val fileName = cacheIndex[key]
        if (fileName == null) {
            Log.d(TAG, "isCachedAndValid: key=$key, 索引中无记录, 返回false")
            return false
        }
        val file = File(cacheDir, fileName)
        val okFile = okFileForMusic(fileName)
        val exists = file.exists()
        val fileSize = file.length()
        val okExists = okFile.exists()
        val valid = exists && okExists && fileSize >= MIN_FILE_SIZE && fileSize <= MAX_FILE_SIZE
        Log.d(TAG, "isCachedAndValid: key=$key, fileName=$fileName, exists=$exists, ok=$okExists, size=$fileSize, valid=$valid")
        if (!valid) {
            synchronized(indexLock) {
                cacheIndex.remove(key, fileName)
                saveIndexLocked()
            }
        }
        return valid
    }

    private suspend fun preloadIndex() {
        withContext(Dispatchers.IO) {
            // This runs asynchronously from init. Until it finishes, lookups see an empty index
            // and report nothing cached. Entries added in the meantime are kept over loaded ones,
            // and the index file is not written until this load has finished.
            if (!indexFile.exists() || indexFile.length() == 0L) {
                Log.d(TAG, "预加载索引: 索引文件不存在或为空")
            } else {
                try {
                    val json = indexFile.readText()
                    if (json.isNotBlank()) {
                        val loaded = gson.fromJson<Map<String, String>>(json, mapType)
                        synchronized(indexLock) {
                            loaded.forEach { (k, v) -> cacheIndex.putIfAbsent(k, v) }
                        }
                        Log.i(TAG, "预加载索引成功: 加载了 ${loaded.size} 条记录")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "预加载索引失败: ${e.message}", e)
                }
            }
            // Marks the load done and saves at once, so entries added before loading finished are
            // written together with the loaded ones.
            synchronized(indexLock) {
                indexLoaded = true
                saveIndexLocked()
            }
        }
    }

    /**
     * Callers must hold indexLock. Nothing is written until the startup load has finished; after
     * that the whole map is rewritten each time, and write failures are only logged.
     */
    private fun saveIndexLocked() {
        if (!indexLoaded) return
        try {
            indexFile.bufferedWriter().use { writer ->
                writer.write(gson.toJson(cacheIndex))
            }
            Log.d(TAG, "保存索引成功: 当前 ${cacheIndex.size} 条记录")
        } catch (e: Exception) {
            Log.e(TAG, "写入索引失败: ${e.message}", e)
        }
    }

    /**
     * A key without ":" uses "id" as the id part, so key "Foo" gives names like
     * "foo_id_xxxxxxxx.m"; characters other than letters, digits and "_" become "_", and only the
     * platform part is lowercased.
     */
    private fun generateFileNameForKey(key: String, suffix: String): String {
        val parts = key.split(":", limit = 2)
        val platform = parts.getOrNull(0) ?: "unknown"
        val idPart = parts.getOrNull(1) ?: "id"
        val safePlatform = platform.replace("[^a-zA-Z0-9_]".toRegex(), "_").lowercase()
        val keyPart = "${safePlatform}_${idPart.replace("[^a-zA-Z0-9_]".toRegex(), "_")}"
        var attempt = 0
        var randomStr: String
        do {
            randomStr = (1..FILE_NAME_LENGTH)
                .map { FILE_NAME_CHARS.random() }
                .joinToString("")
            val candidate = "${keyPart}_$randomStr.$suffix"
            // A candidate is rejected if any index entry or any file on disk already uses it.
            val inIndex = synchronized(indexLock) { cacheIndex.values.contains(candidate) }
            val existsOnDisk = File(cacheDir, candidate).exists()
            if (!inIndex && !existsOnDisk) return candidate
            attempt++
        } while (attempt < 20)
        // After 20 collisions the last random string gets a millisecond timestamp, a form the
        // lookup regex in getCachedFile still accepts.
        return "${keyPart}_${randomStr}_${System.currentTimeMillis()}.$suffix"
    }

    private fun okFileForMusic(musicFileName: String): File {
        // "name.m" gives "name.ok"; any other name gets ".ok" appended.
        val base = if (musicFileName.endsWith(".m")) musicFileName.removeSuffix(".m") else musicFileName
        return File(cacheDir, "$base.ok")
    }

    companion object {
        private const val TAG = "MusicDiskCache"
        private const val CACHE_DIR_NAME = ".music_cache"
        private const val INDEX_FILE = "music_cache_index.json"
        private const val MIN_FILE_SIZE = 1024L
        private const val MAX_FILE_SIZE = 200L * 1024L * 1024L
        private const val FILE_NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
        private const val FILE_NAME_LENGTH = 8

        @Volatile
        private var instance: MusicDiskCache? = null

        /**
         * Double-checked locking on the volatile field creates a single instance; only
         * applicationContext is passed to the constructor, and later calls ignore their context.
         */
        fun getInstance(context: Context): MusicDiskCache {
            return instance ?: synchronized(this) {
                instance ?: MusicDiskCache(context.applicationContext).also { instance = it }
            }
        }
    }
}
