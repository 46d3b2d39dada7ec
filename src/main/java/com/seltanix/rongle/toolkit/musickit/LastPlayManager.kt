/*
 * Resolves a song into something playable and keeps one copy of the most recently played track in
 * a fixed file, Last-Time.m, under a .tmp folder. requestPlayablePath tries the download
 * directory, then MusicDiskCache, then a network link from TrappedRabbit, and always posts its
 * answer to the main thread. Each hit also starts a background thread that fills Last-Time.m.
 * requestPlayablePathWithCover wraps that call and then looks up a cover on its own worker thread.
 * All writers of Last-Time.m run prepareLastPlayFileInternal while holding the object's monitor,
 * so copies and downloads into the shared file happen one at a time.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.seltanix.rongle.toolkit.LogicalCode
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache
import com.seltanix.rongle.util.MusicDowManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

object LastPlayManager {
    private const val TAG = "LastPlayManager"

    // 播放结果携带封面（优先使用缓存或下载目录封面）
    data class PlayWithCover(val playPath: String?, val coverPath: String?)

    /**
     * Uses external app storage, or internal filesDir when that is null, and creates the .tmp
     * folder as a side effect so every caller gets a location to write to.
     */
    private fun getLastPlayFile(context: Context): File {
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(baseDir, ".tmp").apply { if (!exists()) mkdirs() }
        return File(dir, "Last-Time.m")
    }

    fun getLastPlayLocalPath(context: Context): String? {
        return try {
            val f = getLastPlayFile(context)
            // A missing file, a directory or a zero-byte file counts as absent, and any exception
            // also yields null.
            if (f.exists() && f.isFile && f.length() > 0L) f.absolutePath else null
        } catch (_: Exception) { null }
    }

    /**
     * Cover lookup only starts after a non-empty play path arrives, so the callback fires once on
     * the main thread, either with both nulls or with the path plus whatever cover was found.
     */
    fun requestPlayablePathWithCover(context: Context, route: String, songId: String, onResult: (PlayWithCover) -> Unit) {
        requestPlayablePath(context, route, songId) { playPath ->
            if (playPath.isNullOrEmpty()) {
                Handler(Looper.getMainLooper()).post { onResult(PlayWithCover(null, null)) }
                return@requestPlayablePath
            }
            val appCtx = context.applicationContext
            Thread {
                var coverPath: String? = null
                try {
                    // 统一路由（沿用上面逻辑）
                    val baseRoute = route.ifEmpty { "CoolMe" }
                    // Example: route "Heartbeat" gives baseRoute "Heartbeat", normalizedRoute
                    // "CoolMe" and key "Heartbeat:42"; an empty route gives "CoolMe" for both and
                    // key "CoolMe:42".
                    val normalizedRoute = when (baseRoute.lowercase(Locale.ROOT)) {
                        "rongle", "", "heartbeat" -> "CoolMe"
                        else -> baseRoute
                    }
                    // 封面缓存键使用未规范化的路由
                    val key = "$baseRoute:$songId"
                    // 优先缓存封面
                    try {
                        val cached = ImageDiskCache.getInstance(appCtx).getCachedFile(key)
                        if (cached != null && cached.exists()) coverPath = cached.absolutePath
                    } catch (e: Exception) { Log.w(TAG, "requestPlayablePathWithCover getCached cover failed: ${e.message}") }

                    // Each later source is tried only while coverPath is still null or empty, so
                    // the first hit wins: image cache, downloaded local cover, downloaded remote
                    // cover, then the cover provider.
                    if (coverPath.isNullOrEmpty()) {
                        // 下载目录本地封面
                        try {
                            coverPath = MusicDowManager.getDownloadedCoverLocal(normalizedRoute, songId)
                        } catch (e: Exception) { Log.w(TAG, "requestPlayablePathWithCover getDownloadedCoverLocal failed: ${e.message}") }
                    }

                    if (coverPath.isNullOrEmpty()) {
                        // 下载记录中的远程封面
                        try {
                            coverPath = MusicDowManager.getDownloadedCoverRemote(normalizedRoute, songId)
                        } catch (e: Exception) { Log.w(TAG, "requestPlayablePathWithCover getDownloadedCoverRemote failed: ${e.message}") }
                    }

                    if (coverPath.isNullOrEmpty()) {
                        // 向封面提供者请求 URL，并预取到缓存
                        try {
                            val provided = CoverProvider.requestCoverUrl(baseRoute, songId)
                            // Only an answer beginning with http, in any letter case, is accepted;
                            // anything else leaves coverPath null.
                            if (!provided.isNullOrBlank() && provided.startsWith("http", true)) {
                                coverPath = provided
                                // Prefetching stores the image under the same key checked above,
                                // so a later request for this song can stop at the image cache.
                                try { ImageDiskCache.getInstance(appCtx).cacheSingleAsync(mapOf(key to provided)) } catch (e: Exception) { Log.w(TAG, "requestPlayablePathWithCover cacheSingleAsync cover failed: ${e.message}") }
                            }
                        } catch (e: Exception) { Log.w(TAG, "requestPlayablePathWithCover CoverProvider.requestCoverUrl failed: ${e.message}") }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "requestPlayablePathWithCover resolve cover error: ${e.message}")
                }
                // A cover failure never drops the play path; coverPath just stays null.
                Handler(Looper.getMainLooper()).post { onResult(PlayWithCover(playPath, coverPath)) }
            }.start()
        }
    }

    /**
     * Callers always get onResult posted to the main looper, even for hits found synchronously, so
     * the callback runs after this method returns.
     */
    fun requestPlayablePath(context: Context, route: String, songId: String, onResult: (String?) -> Unit) {
        // An empty songId ends the request with null and starts no copy or download.
        if (songId.isEmpty()) {
            Handler(Looper.getMainLooper()).post { onResult(null) }
            return
        }

        val appCtx = context.applicationContext
        val normalizedRoute = when (route.lowercase(Locale.ROOT)) {
            "rongle", "", "heartbeat" -> "CoolMe"
            else -> route
        }

        try {
            // The downloaded-file check runs before the cache. The cache key below uses the
            // normalized route, so route "rongle" with songId "7" looks up "CoolMe:7".
            val downloadedPath = MusicDowManager.getDownloadedLocalPath(normalizedRoute, songId)
            if (!downloadedPath.isNullOrEmpty()) {
                Log.i(TAG, "使用已下载文件播放: route=$normalizedRoute, songId=$songId, path=$downloadedPath")
                // 后台准备 Last-Time.m（直接由下载目录复制）
                prepareLastPlayFileAsync(appCtx, normalizedRoute, songId, downloadedPath)
                Handler(Looper.getMainLooper()).post { onResult(downloadedPath) }
                return
            }
        } catch (e: Exception) {
            // A failed lookup is logged and treated as a miss, falling through to the cache check.
            Log.e(TAG, "检查下载目录失败: ${e.message}", e)
        }

        val key = "$normalizedRoute:$songId"
        try {
            val cache = MusicDiskCache.getInstance(appCtx).getCachedFile(key)
            if (cache != null && cache.exists()) {
                val path = cache.absolutePath
                Log.i(TAG, "使用缓存文件播放: key=$key, path=$path")
                // 后台准备 Last-Time.m（直接由缓存复制）
                prepareLastPlayFileAsync(appCtx, normalizedRoute, songId, path)
                Handler(Looper.getMainLooper()).post { onResult(path) }
                return
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查音乐缓存失败: ${e.message}", e)
        }

        // 网络获取播放链接
        Log.d(TAG, "缓存未命中，从网络获取: key=$key")
        Thread {
            // Any exception becomes an empty string, so onResult may receive null or "" when no
            // link is available; only a non-empty link triggers the Last-Time.m download.
            var url = try { TrappedRabbit.getPlayUrl(normalizedRoute, songId, appCtx) } catch (_: Exception) { "" }
            if (url.isNullOrEmpty()) {
                Log.w(TAG, "获取播放链接失败: key=$key")
            } else {
                Log.d(TAG, "获取播放链接成功: key=$key, url=$url")
                // 网络链接也触发 Last-Time.m 的后台下载（标准音质）
                prepareLastPlayFileAsync(appCtx, normalizedRoute, songId, url)
            }
            Handler(Looper.getMainLooper()).post { onResult(url) }
        }.start()
    }

    private fun prepareLastPlayFileAsync(context: Context, route: String, songId: String, playPathOrUrl: String) {
        // 后台线程处理，避免阻塞调用线程
        Thread {
            try {
                // The object is the lock, so two quick plays cannot write the target file at once;
                // a later request waits and then overwrites the earlier result.
                synchronized(this) {
                    prepareLastPlayFileInternal(context, route, songId, playPathOrUrl)
                }
            } catch (e: Exception) {
                Log.e(TAG, "prepareLastPlayFile 异常: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Works through the sources in order and stops at the first one that applies; if none applies,
     * Last-Time.m keeps its previous content.
     */
    private fun prepareLastPlayFileInternal(context: Context, route: String, songId: String, playPathOrUrl: String) {
        val target = getLastPlayFile(context)
        // 1) 优先直接复制当前播放源（本地已下载/缓存可用）
        val playFile = File(playPathOrUrl)
        // A network link does not exist as a file, so only local paths from the download directory
        // or cache take this shortcut.
        if (playFile.exists()) {
            copyFile(playFile, target)
            Log.d(TAG, "Last-Time.m 直接由本地播放源复制: ${playFile.absolutePath}")
            return
        }

        // 下载前规范化 route（与获取链接保持一致）
        val permissionRoute = when (route.lowercase(Locale.ROOT)) {
            "rongle", "", "heartbeat" -> "CoolMe"
            else -> route
        }
        val key = "$permissionRoute:$songId"

        // Cloud requests its own standard-quality link and returns in every case, so the
        // download-directory and cache checks below never run for Cloud.
        if (permissionRoute.equals("Cloud", true)) {
            try {
                Log.d(TAG, "为 Last-Time.m 请求 Cloud 标准音质: songId=$songId")
                val resp = LogicalCode.getCloudData(songId, "standard")
                val directUrl = if (resp != null && resp.status == 200) resp.daten?.url else null
                if (!directUrl.isNullOrEmpty()) {
                    downloadToFile(directUrl, target)
                    Log.d(TAG, "Last-Time.m 由 Cloud 标准音质 URL 下载完成: ${target.absolutePath}, size=${target.length()}")
                } else {
                    Log.w(TAG, "Cloud 标准音质 URL 获取失败，跳过 Last-Time.m 下载")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Cloud 标准音质 Last-Time.m 下载失败: ${e.message}", e)
            }
            return
        }

        // 2) 如果是 URL 且此刻恰好存在下载目录文件，优先复制
        val dl = try {
            MusicDowManager.getDownloadedLocalPath(permissionRoute, songId)
        } catch (e: Exception) {
            Log.e(TAG, "再次检查下载目录失败: ${e.message}")
            null
        }
        // A path that is returned but missing on disk falls through to the cache check.
        if (!dl.isNullOrEmpty()) {
            val df = File(dl)
            if (df.exists()) {
                copyFile(df, target)
                Log.d(TAG, "Last-Time.m 由下载目录复制: ${dl}")
                return
            }
        }

        // 3) 如果是 URL 且此刻恰好命中缓存，优先复制缓存
        try {
            // The key uses the normalized route, matching the key requestPlayablePath used for
            // MusicDiskCache.
            val cache = MusicDiskCache.getInstance(context).getCachedFile(key)
            if (cache != null && cache.exists()) {
                copyFile(cache, target)
                Log.d(TAG, "Last-Time.m 由音乐缓存复制: ${cache.absolutePath}")
                return
            }
        } catch (e: Exception) { Log.e(TAG, "再次检查音乐缓存失败: ${e.message}") }

        // 4) 仅 CoolMe 请求标准音质（128kmp3）并下载到 Last-Time.m
        try {
            // Other routes that reach this point leave Last-Time.m as it was.
            if (permissionRoute.lowercase(Locale.ROOT) == "coolme") {
                Log.d(TAG, "为 Last-Time.m 额外请求标准音质: route=$permissionRoute, songId=$songId")
                val resp = LogicalCode.getCoolData(songId, "128kmp3")
                val directUrl = if (resp != null && resp.status == 200) resp.daten?.url else null
                if (!directUrl.isNullOrEmpty()) {
                    downloadToFile(directUrl, target)
                    Log.d(TAG, "Last-Time.m 直接下载完成: ${target.absolutePath}, size=${target.length()}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "请求标准音质或下载 Last-Time.m 失败: ${e.message}")
        }
    }

    private fun copyFile(src: File, dst: File) {
        try {
            // FileOutputStream truncates dst first, so the copy replaces the earlier track rather
            // than appending to it; an IOException is logged and not passed on.
            FileInputStream(src).use { fis ->
                FileOutputStream(dst).use { fos ->
                    fis.copyTo(fos)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "复制 Last-Time.m 失败: ${e.message}", e)
        }
    }

    private fun downloadToFile(url: String, target: File) {
        try {
            // Uses a 15-second connect timeout and a 60-second read timeout; the call blocks, and
            // every caller here runs it on a worker thread.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder()
                .url(url)
                .header("Accept", "audio/*")
                .build()
            // A response that is not successful, or one with a missing body, throws before the
            // target is opened, so the old file stays intact in those cases.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: ${resp.message}")
                val body = resp.body ?: throw IOException("空响应体")
                try {
                    FileOutputStream(target).use { fos ->
                        body.byteStream().use { input ->
                            input.copyTo(fos)
                        }
                    }
                } catch (e: Exception) {
                    // A failure during streaming deletes the half-written target, so
                    // getLastPlayLocalPath then reports no file; the rethrow reaches the outer
                    // catch, which only logs it.
                    target.delete()
                    throw e
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "下载 Last-Time.m 失败: ${e.message}", e)
        }
    }
}
