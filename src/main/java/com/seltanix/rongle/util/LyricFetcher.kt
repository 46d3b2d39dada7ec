/*
 * Fetches song lyrics from one of two backends on a background thread, turns them into LRC-style
 * timestamped text, saves them as files under a hidden ".lyrics" directory, and records each file
 * in a JSON manifest. fetchAndStoreLyric picks the backend by route. The fetch thread writes
 * "<route>_<songId>.lrc", calls updateManifest, and then completes the returned future on the main
 * looper with the absolute path; on any failure it writes a placeholder lyric instead.
 * getLocalLyricPath and deleteLocalLyric read the same manifest to find or remove stored files.
 * The three methods that touch the manifest are synchronized on the object so their
 * read-modify-write of manifest.json can't interleave, and an empty route is stored as "default"
 * throughout.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.seltanix.rongle.toolkit.LogicalCode
import java.io.File
import java.util.Locale
import java.util.concurrent.CompletableFuture

object LyricFetcher {
    private const val TAG = "LyricFetcher"
    private val gson = Gson()

    /**
     * Returns at once; the future completes later with the absolute path of the saved .lrc file,
     * or null. Completion is posted to the main looper, so a caller blocking the main thread on
     * get() would never see it complete; attach callbacks instead. Both fetch paths complete with
     * a path even when the fetch fails, because they fall back to a placeholder file.
     */
    fun fetchAndStoreLyric(
            context: Context,
            route: String,
            songId: String,
            name: String? = null,
            artist: String? = null
    ): CompletableFuture<String> {
        val future = CompletableFuture<String>()
        // An empty id completes synchronously with null, before any thread is started.
        if (songId.isEmpty()) {
            future.complete(null)
            return future
        }

        // Lowercasing only picks the branch; the original route string is passed on, so "Cloud"
        // dispatches to the cloud fetch but names the file "Cloud_<id>.lrc" and the manifest entry
        // "Cloud".
        val routeNorm = route.lowercase(Locale.ROOT)
        when (routeNorm) {
            "cloud" -> fetchCloudLyric(context, route, songId, name, artist, future)
            "coolme", "" -> fetchCoolMeLyric(context, route, songId, name, artist, future)
            else -> {
                // Unrecognized routes still fetch from CoolMe and keep their own route in the file
                // name.
                Log.w(TAG, "Unknown route: $route, fallback to CoolMe")
                fetchCoolMeLyric(
                        context,
                        route,
                        songId,
                        name,
                        artist,
                        future
                )
            }
        }
        return future
    }

    /**
     * Shares the object lock with deleteLocalLyric and updateManifest, so a lookup that rewrites
     * the manifest can't interleave with another thread's write.
     */
    @Synchronized
    fun getLocalLyricPath(context: Context, route: String, songId: String): String? {
        // Uses the same base directory as every writer here: external app storage when available,
        // else internal files.
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val lyricsDir = File(baseDir, ".lyrics")
        if (!lyricsDir.exists() || !lyricsDir.isDirectory) return null
        val manifestFile = File(lyricsDir, "manifest.json")
        if (!manifestFile.exists()) return null
        return try {
            val text = manifestFile.readText()
            // A blank or unparsable manifest counts as "nothing stored" and is left as it is
            // rather than recreated.
            if (text.isBlank()) return null
            val manifest = gson.fromJson(text, LyricManifest::class.java) ?: return null
            // Writers store an empty route as "default", so lookups must use the same key.
            val targetRoute = route.ifEmpty { "default" }
            var entry = manifest.items.find { it.route == targetRoute && it.songId == songId }
            if (entry == null) {
                // For example, an entry saved under "cloud" is returned for route "coolme". The
                // file is neither moved nor renamed, so its path still ends in "cloud_<id>.lrc".
                entry = manifest.items.find { it.songId == songId }
                // Entry stored under another route: re-key it to the requested route
                if (entry != null && entry.route != targetRoute) {
                    // Identity match (===) changes only the one entry found, even when another
                    // entry has equal values.
                    val updated = manifest.items.map { if (it === entry) it.copy(route = targetRoute) else it }.toMutableList()
                    manifestFile.writeText(gson.toJson(LyricManifest(updated)))
                }
            }
            val e = entry ?: return null
            val f = File(e.path)
            // An entry whose file was deleted outside this class is purged here.
            if (f.exists() && f.isFile) {
                e.path
            } else {
                // Removes the entries for this song under every route, not only the matched one,
                // then persists the list; the null result makes the caller fetch again.
                manifest.items.removeIf { it.songId == songId }
                manifestFile.writeText(gson.toJson(LyricManifest(manifest.items)))
                null
            }
        } catch (ex: Exception) {
            Log.e(TAG, "getLocalLyricPath error: ${ex.message}", ex)
            null
        }
    }

    /**
     * Returns true if the lyric file was deleted or the manifest lost an entry; returns false for
     * an empty id or a missing directory.
     */
    @Synchronized
    fun deleteLocalLyric(context: Context, route: String, songId: String): Boolean {
        if (songId.isEmpty()) return false
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val lyricsDir = File(baseDir, ".lyrics")
        if (!lyricsDir.exists() || !lyricsDir.isDirectory) return false
        val manifestFile = File(lyricsDir, "manifest.json")
        val targetRoute = route.ifEmpty { "default" }
        var deletedFile = false
        var manifestUpdated = false

        if (manifestFile.exists()) {
            try {
                val text = manifestFile.readText()
                // A blank or corrupt manifest is treated as empty, so deletion falls through to
                // the file-name path below.
                val manifest = if (text.isBlank()) LyricManifest() else try {
                    gson.fromJson(text, LyricManifest::class.java) ?: LyricManifest()
                } catch (_: Exception) { LyricManifest() }
                // Uses the same lookup order as getLocalLyricPath, but without re-keying.
                val entry = manifest.items.find { it.route == targetRoute && it.songId == songId }
                    ?: manifest.items.find { it.songId == songId }
                if (entry != null) {
                    try {
                        val f = File(entry.path)
                        // Delete failures are swallowed; the manifest entry is still removed
                        // below, so the result can be true while the file stays on disk.
                        deletedFile = if (f.exists() && f.isFile) f.delete() else false
                    } catch (_: Exception) { }
                    // Only the matched route's entry is dropped; entries for the same song under
                    // other routes remain.
                    val newItems = manifest.items.filterNot { it.route == entry.route && it.songId == entry.songId }
                    manifestFile.writeText(gson.toJson(LyricManifest(newItems.toMutableList())))
                    manifestUpdated = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "deleteLocalLyric update manifest error: ${e.message}")
                // continue to fallback
            }
        }

        // Covers files the manifest doesn't know about, using the writers' naming scheme: route ""
        // and id "42" give "default_42.lrc". If the manifest entry was under another route, this
        // name targets the requested route, not the entry's.
        if (!deletedFile) {
            val lrcName = "${targetRoute}_$songId.lrc"
            val lrcFile = File(lyricsDir, lrcName)
            if (lrcFile.exists() && lrcFile.isFile) {
                deletedFile = lrcFile.delete()
            }
        }

        return deletedFile || manifestUpdated
    }

    /**
     * Shape of a backend error body; only code and message are read.
     */
    private data class BackendErrorResponse(
            val code: Int? = null,
            val message: String? = null,
            val data: Any? = null,
            val timestamp: String? = null
    )

    /**
     * Returns null for blank input or an error JSON; otherwise returns LRC-style text with line
     * endings unified to "\n" and blank lines dropped.
     */
    private fun normalizeLyricText(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        if (s.startsWith("{") && s.endsWith("}")) {
            try {
                val err = gson.fromJson(s, BackendErrorResponse::class.java)
                // Only codes of 400 and above count as errors; JSON with a lower code, with no
                // code, or that fails to parse continues as ordinary text.
                if (err?.code != null && (err.code ?: 0) >= 400) {
                    Log.w(
                            TAG,
                            "lyric response is error json, code=${err.code}, message=${err.message}"
                    )
                    return null
                }
            } catch (_: Exception) {
            }
        }
        val lines =
                s.replace("\r\n", "\n").replace("\r", "\n").split("\n").map { it.trimEnd() }.filter {
                    it.isNotBlank()
                }
        if (lines.isEmpty()) return null
        /**
         * One line starting with "[" (after leading spaces) is enough to keep every line as it is,
         * untimed lines included.
         */
        val hasTimestamp = lines.any { it.trimStart().startsWith("[") }
        if (hasTimestamp) return lines.joinToString("\n")
        // Plain text: give each line a synthetic timestamp, 10 ms apart
        var t = 70
        /**
         * t.also returns the current value before adding 10, so input "a\n\nb" becomes
         * "[00:00.070]a\n[00:00.080]b"; the blank middle line was already dropped.
         */
        return lines.map { "[%02d:%02d.%03d]".format(0, 0, t.also { t += 10 }) + it.trim() }
                .joinToString("\n")
    }

    /**
     * One manifest record; path is absolute, and lastModified is read when the entry is written.
     */
    private data class LyricEntry(
            val route: String,
            val songId: String,
            val path: String,
            val lastModified: Long,
            val name: String? = null,
            val artist: String? = null
    )

    /**
     * Root of manifest.json; the list is mutable so removeAll and removeIf can edit it in place
     * before it is serialized back.
     */
    private data class LyricManifest(
            val items: MutableList<LyricEntry> = mutableListOf()
    )

    /**
     * Runs on the fetch thread and writes a single timestamped placeholder line under the normal
     * file name, so later getLocalLyricPath calls return it as a stored lyric.
     */
    private fun createFallbackLyric(
            context: Context,
            route: String,
            songId: String,
            name: String?,
            artist: String?,
            future: CompletableFuture<String>
    ) {
        try {
            val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
            val lyricsDir = File(baseDir, ".lyrics")
            if (!lyricsDir.exists()) lyricsDir.mkdirs()
            val routeNorm = if (route.isEmpty()) "default" else route
            val lrcName = "${routeNorm}_$songId.lrc"
            val lrcFile = File(lyricsDir, lrcName)
            lrcFile.writeText("[00:00.00]哎呀，翻遍了所有角落，还是没找到这首歌词")
            Log.d(TAG, "fallback lyric saved: ${lrcFile.absolutePath}")
            // Once registered, the placeholder looks the same in the manifest as a fetched lyric
            // until a later save replaces the entry.
            updateManifest(context, routeNorm, songId, name, artist, lrcFile)
            Handler(Looper.getMainLooper()).post { future.complete(lrcFile.absolutePath) }
        } catch (e: Exception) {
            Log.e(TAG, "createFallbackLyric error: ${e.message}")
            // Null only when the placeholder itself can't be written.
            Handler(Looper.getMainLooper()).post { future.complete(null) }
        }
    }

    private fun fetchCoolMeLyric(
            context: Context,
            route: String,
            songId: String,
            name: String?,
            artist: String?,
            future: CompletableFuture<String>
    ) {
        // Starts one new thread per call; nothing limits concurrent fetches, and two fetches for
        // the same route and id write the same file.
        Thread {
                    try {
                        val resp = LogicalCode.getCoolLyric(songId)
                        // Only status 200 with a non-empty lyric counts; any other response, a
                        // null response or an exception leads to the placeholder.
                        val lyricText =
                                if (resp?.status == 200) resp.daten?.lyric else null

                        if (!lyricText.isNullOrEmpty()) {
                            val normalized = normalizeLyricText(lyricText)
                            if (normalized.isNullOrEmpty()) {
                                Log.w(TAG, "coolme lyric invalid/normalized empty, fallback")
                                createFallbackLyric(context, route, songId, name, artist, future)
                                return@Thread
                            }
                            // Disk writes happen on this background thread; only the completion of
                            // the future is posted to the main looper.
                            val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
                            val lyricsDir = File(baseDir, ".lyrics")
                            if (!lyricsDir.exists()) lyricsDir.mkdirs()
                            val routeNorm = if (route.isEmpty()) "default" else route
                            val lrcName = "${routeNorm}_$songId.lrc"
                            val lrcFile = File(lyricsDir, lrcName)
                            lrcFile.writeText(normalized)
                            Log.d(TAG, "coolme lyric saved via LogicalCode: ${lrcFile.absolutePath}")
                            // The manifest is updated before the future completes, so a caller
                            // reacting to completion already sees the entry.
                            updateManifest(context, routeNorm, songId, name, artist, lrcFile)
                            Handler(Looper.getMainLooper()).post {
                                future.complete(lrcFile.absolutePath)
                            }
                        } else {
                            Log.e(TAG, "coolme lyric empty or status!=200, status=${resp?.status}")
                            createFallbackLyric(context, route, songId, name, artist, future)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "coolme lyric via LogicalCode error: ${e.message}")
                        createFallbackLyric(context, route, songId, name, artist, future)
                    }
                }
                .start()
    }

    private fun fetchCloudLyric(
            context: Context,
            route: String,
            songId: String,
            name: String?,
            artist: String?,
            future: CompletableFuture<String>
    ) {
        Thread {
                    try {
                        // Same flow as fetchCoolMeLyric, differing only in the LogicalCode call
                        // and the log text.
                        val resp = LogicalCode.getCloudLyric(songId)
                        val lyricText =
                                if (resp?.status == 200) resp.daten?.lyric else null

                        if (!lyricText.isNullOrEmpty()) {
                            val normalized = normalizeLyricText(lyricText)
                            if (normalized.isNullOrEmpty()) {
                                Log.w(TAG, "cloud lyric invalid/normalized empty, fallback")
                                createFallbackLyric(context, route, songId, name, artist, future)
                                return@Thread
                            }
                            val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
                            val lyricsDir = File(baseDir, ".lyrics")
                            if (!lyricsDir.exists()) lyricsDir.mkdirs()
                            val routeNorm = if (route.isEmpty()) "default" else route
                            val lrcName = "${routeNorm}_$songId.lrc"
                            val lrcFile = File(lyricsDir, lrcName)
                            lrcFile.writeText(normalized)
                            Log.d(TAG, "cloud lyric saved via LogicalCode: ${lrcFile.absolutePath}")
                            updateManifest(context, routeNorm, songId, name, artist, lrcFile)
                            Handler(Looper.getMainLooper()).post {
                                future.complete(lrcFile.absolutePath)
                            }
                        } else {
                            Log.e(TAG, "cloud lyric empty or status!=200, status=${resp?.status}")
                            createFallbackLyric(context, route, songId, name, artist, future)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "cloud lyric via LogicalCode error: ${e.message}")
                        createFallbackLyric(context, route, songId, name, artist, future)
                    }
                }
                .start()
    }

    /**
     * Writes through LyricAnalysis instead of normalizeLyricText and runs on the calling thread;
     * success is recognized only by the prefix of the returned message.
     */
    private fun saveLyricToFile(
            context: Context,
            route: String,
            songId: String,
            name: String?,
            artist: String?,
            lrcJsonArrayString: String,
            future: CompletableFuture<String>
    ) {
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val lyricsDir = File(baseDir, ".lyrics")
        if (!lyricsDir.exists()) {
            lyricsDir.mkdirs()
        }

        val routeNorm = if (route.isEmpty()) "default" else route
        val lrcName = "${routeNorm}_$songId.lrc"
        val lrcFile = File(lyricsDir, lrcName)

        val result = LyricAnalysis.writeLrcFile(lrcJsonArrayString, lrcFile.absolutePath)
        Log.d(TAG, "LyricAnalysis result: $result, path=${lrcFile.absolutePath}")

        Handler(Looper.getMainLooper()).post {
            if (result.startsWith("LRC file created successfully")) {
                // Here the manifest write runs on the main thread inside the posted runnable,
                // unlike in the fetch paths.
                updateManifest(context, routeNorm, songId, name, artist, lrcFile)
                future.complete(lrcFile.absolutePath)
            } else {
                future.complete(null)
            }
        }
    }

    /**
     * Does its read-modify-write of manifest.json under the object lock, so calls from several
     * fetch threads take turns here.
     */
    @Synchronized
    private fun updateManifest(
            context: Context,
            route: String,
            songId: String,
            name: String?,
            artist: String?,
            lyricFile: File
    ) {
        try {
            val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
            val lyricsDir = File(baseDir, ".lyrics")
            if (!lyricsDir.exists()) {
                lyricsDir.mkdirs()
            }
            val manifestFile = File(lyricsDir, "manifest.json")

            // A missing, blank or unparsable manifest starts a new empty one, so this write
            // replaces whatever was there and earlier entries are lost.
            val manifest: LyricManifest =
                    if (manifestFile.exists()) {
                        val text = manifestFile.readText()
                        if (text.isBlank()) LyricManifest() else {
                            try {
                                gson.fromJson(text, LyricManifest::class.java) ?: LyricManifest()
                            } catch (_: Exception) {
                                LyricManifest()
                            }
                        }
                    } else {
                        LyricManifest()
                    }

            val routeNorm = if (route.isEmpty()) "default" else route
            // Keeps at most one entry per route and id pair: a later save replaces the old entry
            // rather than adding a duplicate.
            manifest.items.removeAll { it.route == routeNorm && it.songId == songId }
            manifest.items.add(
                    LyricEntry(routeNorm, songId, lyricFile.absolutePath, lyricFile.lastModified(), name, artist)
            )

            manifestFile.writeText(gson.toJson(manifest))
        } catch (e: Exception) {
            // Errors are only logged; the lyric file is already written, so the future still
            // completes with its path, but getLocalLyricPath won't find it.
            Log.e(TAG, "updateManifest error: ${e.message}", e)
        }
    }
}
