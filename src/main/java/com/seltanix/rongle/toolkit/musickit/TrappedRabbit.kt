/*
 * Works out where a song's audio and cover art should come from, given a route string and a song
 * id, and returns either an absolute local file path or a network URL built by ApiConfig. For the
 * "local" route it looks only at on-device sources: the LocalAudioStore record, MediaStore, or a
 * fixed cover directory. For every other route it checks, in order, download records in
 * MusicDowManager and the disk caches before falling back to a URL. Record and cache keys have the
 * form "route:id", with "rongle", "heartbeat" and blank routes treated as "CoolMe". getPlayUrl may
 * also start a background thread that queues the song into MusicDiskCache. resolvePlayAndCover
 * runs both lookups on the IO dispatcher.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context
import android.provider.MediaStore
import com.seltanix.rongle.toolkit.LocalAudioStore
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.MusicDowManager
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 音乐数据管理工具：通过 route 与 song_id 获取音质/播放/封面地址。
 * - 根据 route 配置音质（由[AppSettingsManager]读取）
 * - 播放地址/封面地址
 * -选择服务器
 */
object TrappedRabbit {

    /**
     * 根据 route 获取音质配置参数
     * - cloud -> cloud_q0
     * - coolme/空 -> coolme_q0
     * - 其他 -> 128kmp3
     */
    fun getQualityByRoute(route: String, context: android.content.Context? = null): String {
        // Trimming and lowercasing make " Cloud " match "cloud", and make a blank route fall into
        // the coolme branch.
        val routeKey = route.trim().lowercase(Locale.ROOT)
        // Without a context, both cloud and coolme fall back to "128kmp3", just like unknown
        // routes.
        return when (routeKey) {
            "cloud" -> context?.let { com.seltanix.rongle.util.AppSettingsManager.getCloudQ0(it) } ?: "128kmp3"
            "coolme", "" -> context?.let { com.seltanix.rongle.util.AppSettingsManager.getCoolmeQ0(it) } ?: "128kmp3"
            else -> "128kmp3"
        }
    }

    /**
     * 播放地址和封面地址的组合结果。
     */
    data class PlayWithCover(val playPath: String, val coverPath: String)

    /**
     * 异步获取播放地址和封面地址，在 IO 线程中依次调用 [getPlayUrl] 与 [getCoverUrl]，
     * 避免在主线程中执行查库和 URL 拼接。
     */
    suspend fun resolvePlayAndCover(
        route: String,
        songId: String,
        context: android.content.Context
    ): PlayWithCover {
        val s = songId.trim()
        /**
         * A blank id returns two empty strings without switching dispatcher.
         */
        if (s.isEmpty()) return PlayWithCover("", "")
        /**
         * Only the application context is passed into the IO block, so the lookups do not keep the
         * caller's context.
         */
        val appCtx = context.applicationContext
        return withContext(Dispatchers.IO) {
            // Each lookup is wrapped on its own, so a failing play lookup still lets the cover be
            // resolved.
            val play = try { getPlayUrl(route, s, appCtx) } catch (_: Exception) { "" }
            val cover = try { getCoverUrl(route, s, appCtx) } catch (_: Exception) { "" }
            PlayWithCover(play, cover)
        }
    }

    /**
     * 获取封面地址
     * -如果能找到已缓存的本地封面文件，优先返回本地文件路径；
     * -否则返回网络URL
     * 
     * @param route 渠道标识
     * @param songId 歌曲ID
     * @param context 上下文（用于查找本地封面）
     */
    fun getCoverUrl(route: String, songId: String, context: android.content.Context? = null): String {
        val s = songId.trim()
        if (s.isEmpty()) return ""
        // 先尝试获取本地封面路径（非 null）
        val localPath = getCoverLocalPath(route, s, context)
        // A local cover always wins over the network URL.
        if (localPath.isNotEmpty()) {
            return localPath
        }
        // 否则返回网络 URL
        // 获取 server 参数（0=coolme，1=cloud）
        val serverValue = if (route.trim().lowercase(Locale.ROOT) == "cloud") 1 else 0
        // 获取 server 字符串（用于拼接 URL）
        val serverStr = if (route.trim().lowercase(Locale.ROOT) == "cloud") "cloud" else "cool"
        return ApiConfig.coverPicLink(s, serverValue, serverStr)
    }

    /**
     * 获取封面本地路径
     * - 如果 route 为 "local"，尝试从封面本地目录获取本地封面；
     * - 否则依次查找图片磁盘缓存与已下载封面；
     * - 如果本地封面不存在，返回空字符串。
     * 
     * @param route 渠道标识
     * @param songId 歌曲ID
     * @param context 上下文（为 null 时直接返回空字符串）
     * @return 封面本地路径（如果不存在则返回空字符串）
     */
    fun getCoverLocalPath(
        route: String, 
        songId: String, 
        context: android.content.Context?
    ): String {
        // A null context disables every local lookup, so getCoverUrl goes straight to the network
        // URL.
        if (context == null) return ""
        
        val s = songId.trim()
        if (s.isEmpty()) return ""
        
        // 检查是否为本地
        if (route.trim().equals("local", ignoreCase = true)) {
            // This branch returns on every path, so local songs never consult the image cache or
            // the download records.
            return try {
                // 获取封面本地目录：/.AudioFlie/LocalCove/
                val coverDir = File(context.getExternalFilesDir(null) ?: context.filesDir, ".AudioFlie/LocalCove")
                // For example, song id 42 maps to the file "audio_42" in that directory.
                val coverFile = File(coverDir, "audio_$s")
                if (coverFile.exists() && coverFile.isFile) {
                    coverFile.absolutePath
                } else {
                    // 本地封面不存在，返回空字符串表示没有本地封面
                    ""
                }
            } catch (_: Exception) {
                ""
            }
        }

        // 磁盘缓存键使用原始 route（route 为空时用 CoolMe）
        val rawRoute = if (route.isEmpty()) "CoolMe" else route
        // 查询下载记录用的 route：rongle/空/heartbeat 统一为 CoolMe
        val resolvedRoute = when (rawRoute.trim().lowercase(Locale.ROOT)) {
            "rongle", "", "heartbeat" -> "CoolMe"
            else -> rawRoute
        }

        // 优先从 ImageDiskCache 查找
        try {
            // The key uses the untrimmed raw route rather than the resolved one. Route "rongle"
            // with id 7 gives "rongle:7", while the download lookup below uses "CoolMe", and an
            // empty route gives "CoolMe:7".
            val cacheKey = "$rawRoute:$s"
            val cacheFile = ImageDiskCache.getInstance(context).getCachedFile(cacheKey)
            // A cache entry counts only if its file still exists. Otherwise the lookup falls
            // through to the download records.
            if (cacheFile != null && cacheFile.exists()) return cacheFile.absolutePath
        } catch (_: Exception) {}

        // 从 MusicDowManager 已下载封面列表查找
        return try {
            // A null result from the download manager becomes an empty string, meaning no local
            // cover.
            MusicDowManager.getDownloadedCoverLocal(resolvedRoute, s) ?: ""
        } catch (_: Exception) { "" }
    }

    /**
     * 获取本地音频路径（不拼接网络地址）
     * - route 为 local：从 MediaStore 获取本地音频路径
     * - 其他：先查 MusicDowManager 已下载文件；开启缓存时再查 MusicDiskCache
     * - 返回：本地文件绝对路径，未找到则返回空字符串
     */
    fun getLocalPath(
        route: String,
        songId: String,
        context: android.content.Context?
    ): String {
        if (context == null) return ""
        
        val s = songId.trim()
        if (s.isEmpty()) return ""
        
        // 本地资料库：从 MediaStore 获取本地音频路径
        if (route.trim().equals("local", ignoreCase = true)) {
            // Local songs are resolved through MediaStore alone here. getPlayUrl checks
            // LocalAudioStore first.
            return getLocalAudioPathFromMediaStore(context, s)
        }
        
        // Other routes keep their original, untrimmed text as the key prefix.
        val resolvedRoute: String = when (route.trim().lowercase(Locale.ROOT)) {
            "rongle", "heartbeat" -> "CoolMe"
            "" -> "CoolMe"  // 空 route 默认当作 CoolMe
            else -> route
        }
        
        // 先查已下载文件
        try {
            val downloaded = MusicDowManager.getDownloadedLocalPath(resolvedRoute, s)
            // A downloaded file takes precedence over a cached copy.
            if (!downloaded.isNullOrEmpty()) return downloaded
        } catch (e: Exception) {}

        // 开启缓存时再查磁盘缓存
        return try {
            // The music cache is consulted only when the cache setting is exactly 1.
            if (AppSettingsManager.getCacheConfig(context) == 1) {
                MusicDiskCache.getInstance(context).getCachedFile("$resolvedRoute:$s")?.absolutePath ?: ""
            } else {
                ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * 检索并返回"可播放的 URL"。
     * 这里只做地址拼装，不做网络请求探测。
     *
     * 1. route 为 local：先查 LocalAudioStore 记录的文件，再查 MediaStore
     * 2. 已下载或已缓存的本地文件：直接返回
     * 3. 否则返回 [ApiConfig.playUrlLink] 拼接的 URL；开启缓存时在后台线程把该歌曲加入磁盘缓存
     *
     * @param route 音乐类型（如 "CoolMe"、"cloud"、"Local"）
     */
    fun getPlayUrl(
        route: String,
        songId: String,
        context: android.content.Context? = null
    ): String {
        val id = songId.trim()
        if (id.isEmpty()) return ""

        if (route.trim().equals("local", ignoreCase = true)) {
            var localPath = ""
            if (context != null) {
                try {
                    // This takes the first stored record with a matching id. Its path is used only
                    // if it still exists as a regular file.
                    val song = LocalAudioStore.load(context).firstOrNull { it.songId == id }
                    val fromDb = song?.play_path ?: ""
                    if (fromDb.isNotEmpty()) {
                        val file = File(fromDb)
                        if (file.exists() && file.isFile) {
                            localPath = file.absolutePath
                        }
                    }
                } catch (_: Exception) {}
                if (localPath.isEmpty()) {
                    // If there is no usable stored record, the MediaStore row with this id is
                    // tried next.
                    localPath = getLocalAudioPathFromMediaStore(context, id)
                }
            }
            // Local routes never produce a network URL. Without a context the result is empty.
            return localPath
        }

        val quality = getQualityByRoute(route, context)
        // An empty quality from the settings stops resolution with no URL at all.
        if (quality.isEmpty()) return ""

        // 1. 已下载或已缓存（本地文件）→ 直接返回
        val localPath = getLocalPath(route, id, context)
        if (localPath.isNotEmpty()) return localPath

        // 2. 再查下载记录与网络缓存
        if (context != null) {
            val networkRoute = when (route.trim().lowercase(Locale.ROOT)) {
                "rongle", "", "heartbeat" -> "CoolMe"
                else -> route
            }
            val downloaded = try {
                MusicDowManager.getDownloadedLocalPath(networkRoute, id)
            } catch (_: Exception) { null }
            if (!downloaded.isNullOrEmpty()) return downloaded

            // This cache check runs whatever the cache setting, so a cached file found here is
            // returned even when caching is off.
            val cachedPath = try {
                val key = "$networkRoute:$id"
                MusicDiskCache.getInstance(context).getCachedFile(key)?.absolutePath
            } catch (_: Exception) { null }
            if (!cachedPath.isNullOrEmpty()) {
                return cachedPath  // 网络缓存命中，优先缓存
            }
        }

        // 3. 网络缓存没有 → 拼接 API 地址
        val serverRouteKey = when (route.trim().lowercase(Locale.ROOT)) {
            "cloud" -> "cloud"
            else -> "cool"
        }
        // The fallback URL uses the Q0 quality chosen above and the server key "cloud" or "cool".
        val fallback = ApiConfig.playUrlLink(id, quality, serverRouteKey)

        // 4. 开启缓存时在后台把歌曲加入网络缓存（使用缓存音质 Q1）
        if (context != null) {
            val cacheConfig = try {
                AppSettingsManager.getCacheConfig(context)
            } catch (_: Exception) {
                // If the cache setting cannot be read, the URL is returned without any background
                // caching.
                return fallback
            }
            if (cacheConfig == 1 && fallback.isNotEmpty()) {
                // The thread is started and not awaited, so the caller gets the URL at once while
                // caching proceeds separately.
                Thread {
                    try {
                        val appCtx = context.applicationContext
                        val cacheRoute = when (route.trim().lowercase(Locale.ROOT)) {
                            "rongle", "", "heartbeat" -> "CoolMe"
                            else -> route
                        }
                        val key = "$cacheRoute:$id"
                        val cache = MusicDiskCache.getInstance(appCtx)
                        val downloaded = try {
                            MusicDowManager.getDownloadedLocalPath(cacheRoute, id)
                        } catch (_: Exception) { null }
                        // Already downloaded songs are not cached again.
                        if (!downloaded.isNullOrEmpty()) return@Thread
                        if (!cache.isCachedAndValid(key)) {
                            // Caching uses the Q1 settings, so the cached file's quality can
                            // differ from the Q0 stream. Route "heartbeat" becomes "CoolMe" and so
                            // reads getCoolmeQ1.
                            val cacheQuality = when (cacheRoute.trim().lowercase(Locale.ROOT)) {
                                "cloud" -> AppSettingsManager.getCloudQ1(appCtx)
                                "coolme", "" -> AppSettingsManager.getCoolmeQ1(appCtx)
                                else -> "128kmp3"
                            }
                            val server = if (cacheRoute.trim().equals("cloud", ignoreCase = true)) "cloud" else "cool"
                            val cacheUrl = ApiConfig.playUrlLink(id, cacheQuality, server)
                            if (cacheUrl.isNotEmpty()) {
                                // The single entry uses the same "route:id" key that the lookups
                                // use, so a later call can find the cached file.
                                cache.cacheSingleAsyncDelayed(mapOf(key to cacheUrl))
                            }
                        }
                    } catch (_: Exception) {}
                }.start()
            }
        }

        return fallback
    }

    /**
     * 从 MediaStore 获取本地音频文件路径（Local route 专用）
     * @param audioId 音频文件的 ID（字符串格式）
     * @return 实际文件路径，失败返回空字符串
     */
    private fun getLocalAudioPathFromMediaStore(context: Context, audioId: String): String {
        // Any failure in the query, such as a missing permission or a non-numeric id, yields an
        // empty string.
        return try {
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Audio.Media.DATA)
            val selection = "${MediaStore.Audio.Media._ID}=?"
            val selectionArgs = arrayOf(audioId)
            context.contentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                val dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                // Only the first row is read. A missing DATA column also yields an empty string.
                if (cursor.moveToFirst() && dataColumn >= 0) {
                    val path = cursor.getString(dataColumn)
                    // The stored path is returned only if it is non-empty and still exists as a
                    // regular file.
                    if (path?.isNotEmpty() == true && File(path).exists() && File(path).isFile) File(path).absolutePath else ""
                } else {
                    ""
                }
            } ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
