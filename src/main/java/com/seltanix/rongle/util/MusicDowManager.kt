/*
 * Keeps track of songs downloaded to external storage through a JSON index named DownData.json, in
 * which each entry is keyed by "route:id". A download first gets a play URL on a background future
 * through LogicalCode. It then tries up to three storage roots in turn: it creates the folders and
 * the index, saves the audio and an optional cover, and appends an entry under a lock. Lookups and
 * deletion scan the candidate index files in that same root order, and within each file they walk
 * entries from the newest. needRefreshDownloads is set after each successful save or delete.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.seltanix.rongle.Application
import com.seltanix.rongle.BmLogger
import com.seltanix.rongle.toolkit.LogicalCode
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CompletableFuture
import okhttp3.OkHttpClient
import okhttp3.Request

object MusicDowManager {
    /**
     * Volatile so that a value set on a future's thread is seen by readers on other threads; code
     * in this object only ever sets it to true.
     */
    @Volatile
    var needRefreshDownloads: Boolean = false

    private const val TAG = "SponsorDownloadMgr"
    /**
     * One Gson instance serves every read and write of the index.
     */
    private val gson = Gson()

    /**
     * Builds one line of key=value pairs in a fixed order, with quality and url added only when
     * non-empty; stage "validate", route "cloud", songId "", quality "320k" and message "songId
     * empty" give "download failed: stage=validate route=cloud songId= quality=320k msg=songId
     * empty".
     */
    private fun logDownloadFailed(
        stage: String,
        route: String,
        songId: String,
        quality: String? = null,
        url: String? = null,
        message: String,
        throwable: Throwable? = null,
    ) {
        val sb = buildString {
            append("download failed")
            append(": stage=").append(stage)
            append(" route=").append(route)
            append(" songId=").append(songId)
            if (!quality.isNullOrEmpty()) append(" quality=").append(quality)
            if (!url.isNullOrEmpty()) append(" url=").append(url)
            append(" msg=").append(message)
        }
        BmLogger.error(TAG, sb, throwable)
    }

    /**
     * 返回对应下载源、歌曲 ID 的本地已下载音乐完整文件路径。
     * 不存在则返回 null。
     */
    fun getDownloadedLocalPath(route: String, songId: String): String? {
        // Index entries store the composite id, so route "cloud" and id "123" are matched against
        // "cloud:123".
        val uniqueKey = "$route:$songId"
        return try {
            // Index files are tried in listCandidateDataFiles order, and the first entry whose
            // audio file still exists wins; entries whose file is gone are skipped instead of
            // ending the search.
            for (file in listCandidateDataFiles()) {
                if (!file.exists()) continue
                val data = loadDownData(file)
                // Walking backwards makes the most recently appended entry for a key win when the
                // same song was downloaded more than once.
                for (i in data.items.lastIndex downTo 0) {
                    val it = data.items[i]
                    if (it.songId == uniqueKey) {
                        if (it.url.isNotEmpty()) {
                            val f = File(it.url)
                            if (f.exists() && f.isFile) return f.absolutePath
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "getDownloadedLocalPath error: ${e.message}", e)
            null
        }
    }

    /**
     * 返回对应下载源、歌曲 ID 的本地封面完整路径。
     * 不存在则返回 null。
     */
    fun getDownloadedCoverLocal(route: String, songId: String): String? {
        val uniqueKey = "$route:$songId"
        return try {
            for (file in listCandidateDataFiles()) {
                if (!file.exists()) continue
                val data = loadDownData(file)
                for (i in data.items.lastIndex downTo 0) {
                    val it = data.items[i]
                    if (it.songId == uniqueKey) {
                        // Only a locally saved cover counts here; an entry with none, or whose
                        // file has been removed, falls through to older entries and later index
                        // files.
                        val img = it.img
                        if (!img.isNullOrEmpty()) {
                            val f = File(img)
                            if (f.exists() && f.isFile) return f.absolutePath
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "getDownloadedCoverLocal error: ${e.message}", e)
            null
        }
    }

    /**
     * 返回对应下载源、歌曲 ID 的封面远程 URL（若有）。
     * 不存在则返回 null。
     */
    fun getDownloadedCoverRemote(route: String, songId: String): String? {
        val uniqueKey = "$route:$songId"
        return try {
            for (file in listCandidateDataFiles()) {
                if (!file.exists()) continue
                val data = loadDownData(file)
                for (i in data.items.lastIndex downTo 0) {
                    val it = data.items[i]
                    if (it.songId == uniqueKey) {
                        // The remote URL is returned without any check that it still resolves, and
                        // only entries whose cover came from an http or https URL carry one.
                        val remote = it.coverRemote
                        if (!remote.isNullOrEmpty()) return remote
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "getDownloadedCoverRemote error: ${e.message}", e)
            null
        }
    }

    /**
     * Shape of the index as Gson reads and writes it: one object with an "items" array, to which
     * attemptDownload appends.
     */
    private data class DownData(
        val items: MutableList<DownItem> = mutableListOf()
    )

    /**
     * songId holds the composite key rather than the source id; url and img are absolute paths
     * under a root's DownMusic and MusicCover folders.
     */
    private data class DownItem(
        val songId: String,            // 复合ID：{route}:{original_id}
        val name: String?,             // 歌名
        val artist: String?,           // 歌手
        val img: String?,              // 封面本地路径
        val url: String,               // 音乐本地路径
        val coverRemote: String? = null // 可选：远程封面URL
    )

    /**
     * The base name prefers "name - artist", then whichever of the two is not blank, then the id
     * with ":" turned into "_".
     */
    private fun buildMusicFileName(id: String, name: String?, artist: String?, quality: String, withId: Boolean = false): String {
        val baseName = when {
            !name.isNullOrBlank() && !artist.isNullOrBlank() -> "$name - $artist"
            !name.isNullOrBlank() -> name
            !artist.isNullOrBlank() -> artist
            else -> id.replace(":", "_")
        }
        /**
         * Characters that are illegal in file names become "_". For example, name "A/B", artist
         * "C" and quality "320k" give "A_B - C_320k.m", or "A_B - C_cloud_123_320k.m" withId for
         * id "cloud:123". With no name or artist, id "cloud:123" gives "cloud_123_320k.m".
         */
        val illegalChars = Regex("[\\\\/:*?\"<>|]")
        val safeName = baseName.replace(illegalChars, "_").trim()
        val safeQuality = quality.replace(illegalChars, "_")
        val safeId = id.replace(illegalChars, "_")
        /**
         * withId adds the id only when the base came from a name or artist, since otherwise the id
         * already forms the base.
         */
        return if (withId && !(name.isNullOrBlank() && artist.isNullOrBlank())) "${safeName}_${safeId}_${safeQuality}.m" else "${safeName}_${safeQuality}.m"
    }

    /**
     * The folders and index file of one storage root as built by ensureDirsAt; all three sit
     * directly under root.
     */
    private data class Dirs(
        val root: File,
        val coverDir: File,
        val musicDir: File,
        val dataFile: File
    )

    /**
     * The dot-prefixed folder in shared external storage, which downloads and lookups try first.
     */
    private fun getPrimaryRootDir(): File {
        val sdRoot = Environment.getExternalStorageDirectory()
        return File(sdRoot, ".SponsorMusic")
    }

    /**
     * Second root, the same folder without the dot, used when the primary cannot be set up or
     * written.
     */
    private fun getFallbackRootDir(): File {
        val sdRoot = Environment.getExternalStorageDirectory()
        return File(sdRoot, "SponsorMusic")
    }

    /**
     * Third root in the app's own external files folder, or in internal files when
     * getExternalFilesDir returns null.
     */
    private fun getAppFilesRootDir(context: Context): File {
        val files = context.getExternalFilesDir(null) ?: context.filesDir
        return File(files, "SponsorMusic")
    }

    /**
     * The app-files index needs Application.appContext; when it is null or reading it throws, only
     * the two shared-storage indexes are searched. The order matches the write order in
     * downloadToSponsorDir.
     */
    private fun listCandidateDataFiles(): List<File> {
        val primary = File(getPrimaryRootDir(), "DownData.json")
        val legacy = File(getFallbackRootDir(), "DownData.json")
        val appFiles = try {
            val ctx = Application.appContext
            if (ctx != null) File(getAppFilesRootDir(ctx), "DownData.json") else null
        } catch (e: Exception) {
            null
        }
        return if (appFiles != null) listOf(primary, legacy, appFiles) else listOf(primary, legacy)
    }

    private fun pickReadableDataFileOrNull(): File? {
        for (f in listCandidateDataFiles()) {
            if (f.exists() && f.isFile) return f
        }
        return null
    }

    /**
     * Creates the root, MusicCover, DownMusic and the index file when any is missing and leaves
     * existing ones as they are; every failure throws IOException so the caller can move on to the
     * next root.
     */
    private fun ensureDirsAt(root: File): Dirs {
        if (!root.exists()) {
            val ok = root.mkdirs()
            if (!ok) throw IOException("mkdirs failed: ${root.absolutePath}")
        }
        // Checked again because an existing path may be a plain file, which the mkdirs branch
        // would not have touched.
        if (!root.exists() || !root.isDirectory) {
            throw IOException("root is not directory: ${root.absolutePath}")
        }

        val coverDir = File(root, "MusicCover")
        if (!coverDir.exists()) {
            val ok1 = coverDir.mkdirs()
            if (!ok1) throw IOException("mkdirs failed: ${coverDir.absolutePath}")
        }

        val musicDir = File(root, "DownMusic")
        if (!musicDir.exists()) {
            val ok2 = musicDir.mkdirs()
            if (!ok2) throw IOException("mkdirs failed: ${musicDir.absolutePath}")
        }

        val dataFile = File(root, "DownData.json")
        if (!dataFile.exists()) {
            val ok3 = dataFile.createNewFile()
            if (!ok3) throw IOException("create file failed: ${dataFile.absolutePath}")
            // Seeds an empty items array so a new index parses as an empty list.
            FileWriter(dataFile).use { it.write("{\"items\":[]}") }
        }

        return Dirs(root, coverDir, musicDir, dataFile)
    }

    /**
     * Tries the primary root, then the fallback; an error from the fallback reaches the caller.
     */
    private fun ensureDirsWithFallback(): Dirs {
        return try {
            ensureDirsAt(getPrimaryRootDir())
        } catch (e: Exception) {
            Log.w(TAG, "ensureDirs primary failed, fallback to SponsorMusic: ${'$'}{e.message}")
            ensureDirsAt(getFallbackRootDir())
        }
    }

    /**
     * Decides whether downloadToSponsorDir moves to the next root: a SecurityException, or a
     * message holding "EACCES" or "Permission denied" in any letter case.
     */
    private fun isPermissionRelatedError(e: Throwable): Boolean {
        if (e is SecurityException) return true
        if (e is FileNotFoundException) {
            // A FileNotFoundException that carries no message counts as a permission problem.
            val msg = e.message ?: return true // 没有信息时按权限类问题处理
            if (msg.contains("EACCES", ignoreCase = true)) return true
            if (msg.contains("Permission denied", ignoreCase = true)) return true
        }
        // The same text check applies to every other exception type.
        val msg = e.message
        if (!msg.isNullOrEmpty()) {
            if (msg.contains("EACCES", ignoreCase = true)) return true
            if (msg.contains("Permission denied", ignoreCase = true)) return true
        }
        return false
    }

    /**
     * Any read or parse error yields an empty DownData instead of throwing, so lookups find
     * nothing. Paths that save read with loadDownDataOrThrow, so a failed read never wipes the file.
     */
    private fun loadDownData(file: File): DownData {
        return try {
            loadDownDataOrThrow(file)
        } catch (e: SecurityException) {
            Log.w(TAG, "loadDownData permission denied: ${e.message}")
            DownData()
        } catch (e: FileNotFoundException) {
            Log.w(TAG, "loadDownData file not found or unreadable: ${e.message}")
            DownData()
        } catch (e: Exception) {
            Log.e(TAG, "loadDownData error: ${e.message}", e)
            DownData()
        }
    }

    /**
     * Errors are logged and rethrown, so callers do not report success when nothing was
     * written.
     */
    private fun saveDownData(file: File, data: DownData) {
        // Passing false overwrites the file, so the whole index is rewritten from data each time
        // and callers must pass the full list they loaded.
        try {
            FileWriter(file, false).use { writer ->
                writer.write(gson.toJson(data))
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveDownData error: ${e.message}", e)
            throw e
        }
    }

    private fun loadDownDataOrThrow(file: File): DownData {
        FileReader(file).use { reader ->
            val type = object : TypeToken<DownData>() {}.type
            // A null result from Gson, as for an empty file, becomes an empty DownData; use closes
            // the reader even when parsing throws.
            return gson.fromJson<DownData>(reader, type) ?: DownData()
        }
    }

    /**
     * Removes the newest entry for route:songId from the first index that has one, deleting its
     * audio and cover first, and returns true once the index is saved. It returns false when no
     * index holds the key or when anything escapes, such as a failed save.
     */
    fun deleteDownloadedSong(route: String, songId: String): Boolean {
        val uniqueKey = "$route:$songId"
        return try {
            for (file in listCandidateDataFiles()) {
                if (!file.exists()) continue
                // Reads strictly: an unreadable index is skipped, not treated as empty, so it is
                // never overwritten with a list that lacks its entries.
                val data = try { loadDownDataOrThrow(file) } catch (e: Exception) { Log.e(TAG, "deleteDownloadedSong read error: ${e.message}", e); continue }
                val index = data.items.indexOfLast { it.songId == uniqueKey }
                if (index == -1) continue

                val item = data.items[index]

                // File deletion errors are only logged, so the entry is still removed from the
                // index even if a file stays on disk.
                try {
                    if (item.url.isNotEmpty()) {
                        val musicFile = File(item.url)
                        if (musicFile.exists() && musicFile.isFile) {
                            musicFile.delete()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "delete music file error: ${e.message}", e)
                }

                try {
                    val img = item.img
                    if (!img.isNullOrEmpty()) {
                        val coverFile = File(img)
                        if (coverFile.exists() && coverFile.isFile) {
                            coverFile.delete()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "delete cover file error: ${e.message}", e)
                }

                // Only this one entry is removed; older entries with the same key remain, and
                // later lookups may return them if their files still exist.
                data.items.removeAt(index)
                saveDownData(file, data)
                needRefreshDownloads = true
                return true
            }
            false
        } catch (e: Exception) {
            Log.e(TAG, "deleteDownloadedSong error: ${e.message}", e)
            false
        }
    }

    /**
     * 下载歌曲 + 封面并持久化到 .SponsorMusic（失败时依次尝试备用目录）
     * 请求异常不抛出，统一回调 onComplete(success)
     */
    fun downloadSongWithCover(
        context: Context,
        route: String,
        songId: String,
        quality: String,
        coverUrl: String?,
        name: String?,
        artist: String?,
        onComplete: (Boolean) -> Unit
    ) {
        // An empty songId is rejected before any network work, and onComplete(false) runs on the
        // calling thread.
        if (songId.isEmpty()) {
            logDownloadFailed("validate", route, songId, quality, message = "songId empty")
            onComplete(false); return
        }
        // Each branch runs its URL lookup with supplyAsync on the default async executor, and
        // lookup errors become null. This try only catches failures to create the future.
        val cf: CompletableFuture<String?> = try {
            when (route.lowercase(Locale.ROOT)) {
                "cloud" -> CompletableFuture.supplyAsync {
                    try {
                        val res = LogicalCode.getCloudData(songId, quality)
                        // Only a status of 200 with a url in daten gives a play URL; any other
                        // response gives null, which the next stage reports as an empty play URL.
                        if (res?.status == 200) res.daten?.url else null
                    } catch (e: Exception) {
                        logDownloadFailed("cloud_get_url_exception", route, songId, quality, message = e.message ?: "exception", throwable = e)
                        null
                    }
                }
                "coolme", "" -> CompletableFuture.supplyAsync {
                    // Routes "coolme" and "" use getCoolData, and so does the else branch, which
                    // differs only in its logged stage name.
                    try {
                        val res = LogicalCode.getCoolData(songId, quality)
                        if (res?.status == 200) res.daten?.url else null
                    } catch (e: Exception) {
                        logDownloadFailed("cool_get_url_exception", route, songId, quality, message = e.message ?: "exception", throwable = e)
                        null
                    }
                }
                else -> CompletableFuture.supplyAsync {
                    try {
                        val res = LogicalCode.getCoolData(songId, quality)
                        if (res?.status == 200) res.daten?.url else null
                    } catch (e: Exception) {
                        logDownloadFailed("fallback_get_url_exception", route, songId, quality, message = e.message ?: "exception", throwable = e)
                        null
                    }
                }
            }
        } catch (e: Exception) {
            logDownloadFailed("request_play_url_exception", route, songId, quality, message = e.message ?: "exception", throwable = e)
            onComplete(false); return
        }

        // onComplete is called on whichever thread completes the future, not on the thread that
        // called downloadSongWithCover.
        cf.thenAccept { playUrl ->
            if (playUrl.isNullOrEmpty()) {
                logDownloadFailed("request_play_url_empty", route, songId, quality, message = "play url empty")
                onComplete(false); return@thenAccept
            }
            // The composite key is built here and used as the id from this point on, in file
            // names, logs and the index entry.
            downloadToSponsorDir(context, "$route:$songId", route, playUrl, coverUrl, name, artist, quality, onComplete)
        }
    }

    /**
     * Saves the audio into musicDir, then the optional cover, then appends an index entry. It
     * returns true or throws; audio and index errors propagate to the caller, which decides
     * between retry and failure, while cover errors are only logged.
     */
    private fun attemptDownload(id: String, name: String?, artist: String?, quality: String, playUrl: String, coverUrl: String?, route: String, dirs: Dirs): Boolean {
        val client = OkHttpClient()
        val coverDir = dirs.coverDir
        val musicDir = dirs.musicDir
        val dataFile = dirs.dataFile
        // A name that another song's entry already uses stays with it; this song's file then also
        // carries its id, so neither download overwrites or deletes the other's file.
        val plainFile = File(musicDir, buildMusicFileName(id, name, artist, quality))
        // For example, if an entry for "cloud:1" already uses "Song - Artist_320k.m", then
        // "cloud:2" with the same name saves to "Song - Artist_cloud_2_320k.m". A re-download of
        // the same id reuses and overwrites its own file. The index is read leniently here, so an
        // unreadable index counts as empty.
        val musicFile = if (loadDownData(dataFile).items.any { it.url == plainFile.absolutePath && it.songId != id }) File(musicDir, buildMusicFileName(id, name, artist, quality, withId = true)) else plainFile
        client.newCall(Request.Builder().url(playUrl).build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                logDownloadFailed("download_music_http_not_success", route, id, quality, playUrl, message = "HTTP ${resp.code}")
                // A status outside 2xx stops the download before the audio file is opened, so no
                // empty file is created.
                throw IOException("HTTP ${resp.code}")
            }
            val body = resp.body ?: throw IOException("empty body")
            try {
                FileOutputStream(musicFile).use { output ->
                    body.byteStream().use { input -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                // A partly written file is removed before rethrowing, so no audio is left without
                // an index entry.
                musicFile.delete()
                throw e
            }
        }
        var localCover: File? = null
        if (!coverUrl.isNullOrEmpty()) {
            try {
                // The cover name comes only from the id, so downloading the same song again
                // overwrites its earlier cover.
                val coverFileName = "${id.replace(":", "_")}.jpg"
                val coverFileTarget = File(coverDir, coverFileName)
                when {
                    // An http or https URL is fetched; anything else is taken as a local path and
                    // copied into coverDir.
                    coverUrl.startsWith("http://") || coverUrl.startsWith("https://") -> {
                        client.newCall(Request.Builder().url(coverUrl).build()).execute().use { cResp ->
                            if (cResp.isSuccessful) {
                                val cBody = cResp.body
                                if (cBody != null) {
                                    FileOutputStream(coverFileTarget).use { outs -> cBody.byteStream().use { ins -> ins.copyTo(outs) } }
                                }
                            }
                        }
                        localCover = coverFileTarget
                    }
                    else -> {
                        val from = File(coverUrl)
                        if (from.exists() && from.isFile) {
                            from.inputStream().use { input -> FileOutputStream(coverFileTarget).use { output -> input.copyTo(output) } }
                            localCover = coverFileTarget
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "download/copy cover error: ${e.message}", e)
                logDownloadFailed("download_cover_failed", route, id, quality, coverUrl, e.message ?: "cover error", throwable = e)
            }
        }
        // The lock on this object keeps two downloads finishing together in this process from
        // reading the same index and dropping each other's entry; the strict read throws instead
        // of overwriting an index it cannot parse.
        synchronized(this) {
            val data = loadDownDataOrThrow(dataFile)
            // coverRemote is kept only for http or https sources, and it is what
            // getDownloadedCoverRemote returns.
            data.items.add(
                DownItem(
                    songId = id,
                    name = name,
                    artist = artist,
                    img = localCover?.absolutePath,
                    url = musicFile.absolutePath,
                    coverRemote = if (!coverUrl.isNullOrEmpty() && (coverUrl.startsWith("http://") || coverUrl.startsWith("https://"))) coverUrl else null
                )
            )
            saveDownData(dataFile, data)
        }
        needRefreshDownloads = true
        return true
    }

    /**
     * Tries the primary, fallback and app-files roots in order. A root is skipped when its folders
     * cannot be set up or when the download fails with a permission-like error; any other failure
     * ends the download with onComplete(false) without trying further roots.
     */
    private fun downloadToSponsorDir(context: Context, id: String, route: String, playUrl: String, coverUrl: String?, name: String?, artist: String?, quality: String, onComplete: (Boolean) -> Unit) {
        val candidates: List<File> = listOf(getPrimaryRootDir(), getFallbackRootDir(), getAppFilesRootDir(context))
        // Counts each root whose setup was started, including ones that failed; it is used only in
        // the final log.
        var attempted = 0
        for ((index, root) in candidates.withIndex()) {
            val rootName = when (index) {
                0 -> "primary"; 1 -> "fallback"; else -> "app_files"
            }
            val dirs = try { attempted++; ensureDirsAt(root) } catch (e: Exception) { Log.e(TAG, "ensureDirs $rootName failed: ${e.message}", e); continue }
            try { if (attemptDownload(id, name, artist, quality, playUrl, coverUrl, route, dirs)) { onComplete(true); return } }
            catch (e: Exception) { if (!isPermissionRelatedError(e)) { Log.e(TAG, "proceedCopy error: ${e.message}", e); logDownloadFailed("download_to_dir_exception_$rootName", route, id, quality, playUrl, message = e.message ?: "exception", throwable = e); onComplete(false); return }; Log.w(TAG, "$rootName write failed, try next: ${e.message}") }
        }
        // Reached only when every root was skipped.
        logDownloadFailed("download_to_dir_all_failed", route, id, quality, playUrl, message = "all candidate dirs failed, attempted=$attempted")
        onComplete(false)
    }
}
