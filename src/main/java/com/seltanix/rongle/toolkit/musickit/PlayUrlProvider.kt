/*
 * Resolves a song's playback URL from one of two backend calls chosen by a route string, and
 * drives downloading that URL into the on-disk music cache. The route is lowercased first. "cloud"
 * goes to LogicalCode.getCloudData, while "", "coolme" and any unknown route go to
 * LogicalCode.getCoolData, each with a quality read from AppSettingsManager or the fixed
 * "128kmp3". requestPlayUrl uses the q0 quality settings for playback. cachePlayUrlAsync first
 * checks MusicDiskCache, then uses the q1 settings through requestPlayUrlWithQuality and hands the
 * URL to the cache. All lookups run in CompletableFuture.supplyAsync, so callers get a future or a
 * callback rather than a value.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context
import android.util.Log
import com.seltanix.rongle.toolkit.LogicalCode
import com.seltanix.rongle.util.AppSettingsManager
import java.util.Locale
import java.util.concurrent.CompletableFuture

/**
 * 播放地址提供者
 * 
 * 职责：
 * - 统一处理播放地址请求
 * - 统一处理音乐文件缓存
 */
object PlayUrlProvider {
    
    /**
     * 请求播放URL
     * 
     * 根据路由类型选择对应的逻辑接口：
     * - "coolme" 或 "" -> CoolMe接口
     * - "cloud" -> Cloud接口
     * - 其他 -> CoolMe接口（音质使用 128kmp3）
     * 
     * @param context 上下文
     * @param route 路由类型（"coolme"、""、"cloud"）
     * @param songId 歌曲ID
     * @return CompletableFuture<String?> 播放URL，失败返回null
     */
    fun requestPlayUrl(context: Context, route: String, songId: String): CompletableFuture<String?> {
        // An empty id short-circuits with an already completed null future, so no settings are
        // read and no backend call is made.
        if (songId.isEmpty()) {
            return CompletableFuture.completedFuture(null)
        }
        // 根据路由类型从设置中读取对应的音质（标准音质 q0），未知路由使用 128kmp3
        val quality = when (route.lowercase(Locale.ROOT)) {
            "cloud" -> AppSettingsManager.getCloudQ0(context)
            "", "coolme" -> AppSettingsManager.getCoolmeQ0(context)
            else -> "128kmp3"
        }
        
        // This catch only covers exceptions thrown while the future is being built. An exception
        // thrown by getCloudData or getCoolData inside a supplyAsync block completes the returned
        // future exceptionally instead of with null.
        return try {
            // 根据路由类型选择对应的逻辑接口
            when (route.lowercase(Locale.ROOT)) {
                "cloud" -> {
                    // 调用Cloud接口（使用配置的音质）
                    CompletableFuture.supplyAsync {
                        val cloudResp = LogicalCode.getCloudData(songId, quality)
                        // A URL is returned only for a non-null response with status 200. Any
                        // other status, or a null daten or url, yields null.
                        if (cloudResp != null && cloudResp.status == 200) {
                            val daten = cloudResp.daten
                            daten?.url
                        } else {
                            null
                        }
                    }
                }
                "", "coolme" -> {
                    // 调用CoolMe接口（使用配置的音质）
                    CompletableFuture.supplyAsync {
                        val resp = LogicalCode.getCoolData(songId, quality)
                        if (resp != null && resp.status == 200) {
                            resp.daten?.url
                        } else {
                            null
                        }
                    }
                }
                else -> {
                    // 未知路由类型，默认使用 CoolMe 接口
                    Log.w("PlayUrlProvider", "Unknown route: $route, fallback to CoolMe")
                    // Unknown routes use the same call as "coolme", but with the fixed quality
                    // "128kmp3" chosen above.
                    CompletableFuture.supplyAsync {
                        val resp = LogicalCode.getCoolData(songId, quality)
                        if (resp != null && resp.status == 200) {
                            resp.daten?.url
                        } else {
                            null
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("PlayUrlProvider", "requestPlayUrl failed route=$route songId=$songId, msg=${e.message}")
            CompletableFuture.completedFuture(null)
        }
    }
    
    /**
     * 缓存播放URL
     * 
     * 根据路由类型和音质参数获取URL，然后缓存音乐文件。
     * 如果音乐文件已缓存（且未过期），则跳过缓存。
     * 
     * 缓存key格式：{route}:{songId}，例如：
     * - cloud路由：cloud:songId
     * - coolme路由：coolme:songId
     * - 其他路由：{route}:songId
     * 
     * @param context 上下文
     * @param route 路由类型（"cloud"走Cloud接口，其他走CoolMe接口；同时用于构造key）
     * @param songId 歌曲ID
     * @param onComplete 完成回调，参数为true表示成功（包括已缓存的情况），false表示失败
     */
    fun cachePlayUrlAsync(
        context: Context, 
        route: String, 
        songId: String, 
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        // 构造缓存key：{route}:{songId}
        val cacheKey = "$route:$songId"
        
        // The key keeps the route exactly as passed, while quality and backend are picked from its
        // lowercased form. For example, route "Cloud" and id "7" give key "Cloud:7" yet call the
        // cloud backend, so an entry saved under "cloud:7" is not found.
        val cache = MusicDiskCache.getInstance(context)
        
        // 检查缓存是否有效
        if (cache.isCachedAndValid(cacheKey)) {
            Log.d("PlayUrlProvider", "音乐文件已缓存: key=$cacheKey")
            // On a cache hit the callback runs synchronously on the caller's thread and nothing is
            // fetched.
            onComplete?.invoke(true)
            return
        }
        
        // 根据路由类型从设置中读取对应的音质（标准音质 q1，用于自动缓存），未知路由使用 128kmp3
        // 注意：缓存音质配置是 q1，而不是 q0
        val quality = when (route.lowercase(Locale.ROOT)) {
            "cloud" -> AppSettingsManager.getCloudQ1(context)
            "", "coolme" -> AppSettingsManager.getCoolmeQ1(context)
            else -> "128kmp3"
        }
        
        Log.d("PlayUrlProvider", "开始缓存音乐文件（标准音质）: key=$cacheKey, quality=$quality")
        
        // 获取播放URL（根据路由类型和音质）
        val urlFuture = requestPlayUrlWithQuality(route, songId, quality)
        
        // An exceptional completion of urlFuture is mapped to null, so this stage reports false.
        urlFuture.exceptionally { e ->
            Log.w("PlayUrlProvider", "获取缓存链接异常: key=$cacheKey, error=${e.message}")
            // Mapping the failure to null lets the single thenAccept below handle both errors and
            // missing URLs the same way.
            null
        }.thenAccept { url ->
            if (url.isNullOrEmpty()) {
                Log.w("PlayUrlProvider", "获取缓存链接失败: key=$cacheKey")
                onComplete?.invoke(false)
                return@thenAccept
            }
            
            // 异步缓存音乐文件
            try {
                // 缓存key到URL的映射
                val musicItems = mapOf(cacheKey to url)
                
                // 异步缓存（使用默认延迟）
                cache.cacheSingleAsyncDelayed(musicItems) { result ->
                    when (result) {
                        is MusicDiskCache.CacheResult.Success -> {
                            // A skipped download still counts as success, so onComplete(true) is
                            // reported for it too.
                            if (result.skipped) {
                                Log.d("PlayUrlProvider", "音乐文件已缓存，跳过: key=$cacheKey")
                            } else {
                                Log.i("PlayUrlProvider", "音乐文件缓存完成: key=$cacheKey")
                            }
                            onComplete?.invoke(true)
                        }
                        is MusicDiskCache.CacheResult.Error -> {
                            Log.e("PlayUrlProvider", "音乐文件缓存失败: key=$cacheKey, error=${result.message}")
                            onComplete?.invoke(false)
                        }
                    }
                }
            } catch (e: Exception) {
                // Only exceptions thrown while starting the cache job land here. A failed download
                // arrives as CacheResult.Error instead.
                Log.e("PlayUrlProvider", "启动缓存失败: key=$cacheKey, error=${e.message}")
                onComplete?.invoke(false)
            }
        }
    }
    
    /**
     * 根据路由和音质请求播放URL（内部方法）
     */
    private fun requestPlayUrlWithQuality(route: String, songId: String, quality: String): CompletableFuture<String?> {
        if (songId.isEmpty()) {
            return CompletableFuture.completedFuture(null)
        }
        
        return try {
            // This uses the same routing as requestPlayUrl, except that the quality comes from the
            // caller and the cloud route is delegated to requestCloudUrlWithQuality.
            when (route.lowercase(Locale.ROOT)) {
                "cloud" -> requestCloudUrlWithQuality(songId, quality)
                "", "coolme" -> {
                    // 调用CoolMe接口（使用指定音质）
                    CompletableFuture.supplyAsync {
                        val resp = com.seltanix.rongle.toolkit.LogicalCode.getCoolData(songId, quality)
                        if (resp != null && resp.status == 200) {
                            resp.daten?.url
                        } else {
                            null
                        }
                    }
                }
                else -> {
                    // 未知路由类型，默认使用 CoolMe 接口
                    Log.w("PlayUrlProvider", "Unknown route: $route, fallback to CoolMe")
                    // Unknown routes fall back to getCoolData with whatever quality the caller
                    // passed, which from cachePlayUrlAsync is "128kmp3".
                    CompletableFuture.supplyAsync {
                        val resp = com.seltanix.rongle.toolkit.LogicalCode.getCoolData(songId, quality)
                        if (resp != null && resp.status == 200) {
                            resp.daten?.url
                        } else {
                            null
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("PlayUrlProvider", "requestPlayUrlWithQuality failed route=$route songId=$songId, msg=${e.message}")
            CompletableFuture.completedFuture(null)
        }
    }
    
    /**
     * 请求Cloud播放URL（使用指定音质）
     * 
     * @param songId 歌曲ID
     * @param quality 音质参数
     * @return CompletableFuture<String?> 播放URL，失败返回null
     */
    fun requestCloudUrlWithQuality(songId: String, quality: String): CompletableFuture<String?> {
        if (songId.isEmpty()) {
            return CompletableFuture.completedFuture(null)
        }
        return CompletableFuture.supplyAsync {
            // The try sits inside the supplier, so a backend exception completes this future with
            // null rather than exceptionally, unlike the CoolMe branches above.
            try {
                val resp = com.seltanix.rongle.toolkit.LogicalCode.getCloudData(songId, quality)
                if (resp != null && resp.status == 200) {
                    resp.daten?.url
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e("PlayUrlProvider", "requestCloudUrlWithQuality error: ${e.message}")
                null
            }
        }
    }
}
