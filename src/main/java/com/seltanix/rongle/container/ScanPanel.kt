/*
 * Builds a right-side overlay panel that scans storage for audio files, can filter the results,
 * and then imports the kept files into the local audio store. It also holds helpers for size text
 * and tag reading. The scan card works in two phases. The first tap checks storage permission and
 * runs a scan on the IO dispatcher, then stores the kept files in pendingFiles and sets
 * canUpdateData. The next tap passes those files to insertScanned, which reads titles and artists
 * through readTitleArtist, formats sizes with formatSize and saves the merged list. Coroutines run
 * in a scope that is cancelled, together with pending handler posts, when the panel view detaches.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import bm.ui.overlay.TipsDialogPosition
import com.seltanix.rongle.R
import com.seltanix.rongle.toolkit.Emulated0PathScanner
import com.seltanix.rongle.util.StoragePermissionUtil
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object ScanPanel {

    private const val TAG = "ScanPanel"

    /**
     * Uses binary units, and zero or negative sizes both give 0B. Example: 1536 bytes is at least
     * 1024, so it prints 1.5KB, while 1048576 prints 1.00MB. Only KB uses one decimal place.
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    fun formatSize(bytes: Long): String {
        if (bytes <= 0) return "0B"
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        return when {
            bytes >= gb -> String.format("%.2fGB", bytes / gb)
            bytes >= mb -> String.format("%.2fMB", bytes / mb)
            bytes >= kb -> String.format("%.1fKB", bytes / kb)
            else -> "${bytes}B"
        }
    }

    /**
     * Tries jaudiotagger first and uses MediaMetadataRetriever only when that read throws or finds
     * neither a title nor an artist. Any field that is empty after trimming becomes the literal
     * <unknown>, and the result is never null. If both readers fail, the pair is (<unknown>,
     * <unknown>). insertScanned relies on that literal to detect a missing title.
     */
    fun readTitleArtist(path: String): Pair<String, String> {
        val jau = try {
            val af = org.jaudiotagger.audio.AudioFileIO.read(java.io.File(path))
            val tag = af.tag

            val title = tag?.getFirst(org.jaudiotagger.tag.FieldKey.TITLE)?.trim().orEmpty()
            val artist = tag?.getFirst(org.jaudiotagger.tag.FieldKey.ARTIST)?.trim().orEmpty()
            // A tag with only one of the two fields still counts as a hit, so the fallback reader
            // is not asked for the other field.
            if (title.isNotEmpty() || artist.isNotEmpty()) {
                Pair(title.ifEmpty { "<unknown>" }, artist.ifEmpty { "<unknown>" })
            } else null
        } catch (e: Exception) {
            null
        }

        if (jau != null) return jau

        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            val title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.trim().orEmpty()
            val artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.trim().orEmpty()
            Pair(title.ifEmpty { "<unknown>" }, artist.ifEmpty { "<unknown>" })
        } catch (_: Exception) {
            Pair("<unknown>", "<unknown>")
        } finally {
            // Release runs on every path, including a failure in setDataSource. Its own errors are
            // ignored so they cannot replace the returned pair.
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    /**
     * Returns the duration in whole seconds, rounded up. It returns null when the key is missing,
     * not numeric, zero or negative, or when reading fails. Example: 61001 ms gives (61001 + 999)
     * / 1000 = 62, and 60000 ms gives exactly 60.
     */
    fun readDurationSecondsNative(path: String): Int? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            val ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            if (ms == null || ms <= 0L) null else ((ms + 999L) / 1000L).toInt()
        } catch (_: Exception) {
            null
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    /**
     * Takes an activity because, on Android R and later, it is handed to StoragePermissionUtil.
     * All state below belongs to one panel instance, so reopening the panel starts with both
     * filters off and no pending files.
     */
    fun showPanel(activity: androidx.fragment.app.FragmentActivity) {
        val context: Context = activity
        bm.ui.overlay.TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMargin(0, 0, 0, 0)
            .setBackgroundDimAmount(0.4f)
            .setRightTranslateOnlyEnabled(true)
            .setUseCardBottomPadding(true)
            .setRightSmoothDuration(300L, 300L)
            .setView(R.layout.scan_panel) { root ->
                val tvProgress = root.findViewById<TextView>(R.id.tv_progress)
                val scanCard = root.findViewById<CardView>(R.id.scan)
                val tvScanAction = root.findViewById<TextView>(R.id.tv_scan_action)
                // Carries progress text from scanner callbacks, which run on the IO dispatcher and
                // must not touch views directly.
                val mainHandler = Handler(Looper.getMainLooper())

                val rowFilterDuration = root.findViewById<View>(R.id.row_filter_duration)
                val rowFilterSize = root.findViewById<View>(R.id.row_filter_size)
                val ivFilterDuration = root.findViewById<ImageView>(R.id.iv_filter_duration)
                val ivFilterSize = root.findViewById<ImageView>(R.id.iv_filter_size)

                // The flags are read only when the filter step runs after the scan, so toggling
                // them while a scan is running still changes what that scan keeps.
                var enableDurationFilter = false
                var enableSizeFilter = false

                // Set only after a successful scan. canUpdateData switches the scan card's next
                // tap from scanning to importing pendingFiles.
                var pendingFiles: List<java.io.File> = emptyList()
                var canUpdateData = false

                fun updateFilterIcons() {
                    ivFilterDuration.setImageResource(
                        if (enableDurationFilter) R.drawable.selected_24 else R.drawable.unselected_24
                    )
                    ivFilterSize.setImageResource(
                        if (enableSizeFilter) R.drawable.selected_24 else R.drawable.unselected_24
                    )
                }

                updateFilterIcons()

                rowFilterDuration.setOnClickListener {
                    enableDurationFilter = !enableDurationFilter
                    updateFilterIcons()
                }
                rowFilterSize.setOnClickListener {
                    enableSizeFilter = !enableSizeFilter
                    updateFilterIcons()
                }

                // Main.immediate brings each coroutine back to the UI thread after its withContext
                // steps. SupervisorJob keeps one failed launch from cancelling the scope for the
                // others.
                val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main.immediate + kotlinx.coroutines.SupervisorJob())
                root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}
                    // Cancelling stops the launched coroutines from resuming after their IO steps.
                    // Clearing the handler drops queued progress texts, so no view of a closed
                    // panel is updated later.
                    override fun onViewDetachedFromWindow(v: View) {
                        scope.cancel()
                        mainHandler.removeCallbacksAndMessages(null)
                    }
                })

                fun startScan() {
                    tvProgress.text = "准备扫描…"
                    // Disabling the card keeps a second scan from starting while this one runs.
                    // Each result branch below enables it again.
                    scanCard.isEnabled = false
                    scope.launch {
                        val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                            // The callback runs off the main thread, so the progress text is
                            // posted through mainHandler.
                            Emulated0PathScanner.scan(context) { item ->
                                mainHandler.post { tvProgress.text = "正在扫描：$item" }
                            }
                        }

                        when (result) {
                            Emulated0PathScanner.ScanResult.PermissionDenied -> {
                                tvProgress.text = "没有存储权限"
                                scanCard.isEnabled = true
                                return@launch
                            }
                            Emulated0PathScanner.ScanResult.NotFound -> {
                                tvProgress.text = "路径不存在"
                                scanCard.isEnabled = true
                                return@launch
                            }
                            is Emulated0PathScanner.ScanResult.Success -> {

                                // Size filtering runs before duration filtering, so durations are
                                // checked only for files that passed the size step.
                                val keptFiles = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                    var files = result.items
                                    if (enableSizeFilter) {
                                        mainHandler.post { tvProgress.text = "正在过滤：100KB..." }
                                        // The threshold passed is 100 * 1024 = 102400 bytes.
                                        files = Emulated0PathScanner.filterUnder100Kb(files, 100 * 1024L)
                                    }
                                    if (enableDurationFilter) {
                                        // Passes 60 as the seconds threshold, and the callback
                                        // posts each file as it is checked.
                                        files = Emulated0PathScanner.filterUnder60Seconds(files, 60) { f ->
                                            mainHandler.post { tvProgress.text = "正在检查时长：$f" }
                                        }
                                    }
                                    files
                                }

                                pendingFiles = keptFiles
                                canUpdateData = true
                                // This is set even when keptFiles is empty, in which case the
                                // import adds nothing.
                                tvScanAction.text = "更新数据"

                                // Log a preview of the first 50 kept files (path, size, duration)
                                android.util.Log.d(TAG, "scan done, size=${result.items.size}, afterFilter=${keptFiles.size}")
                                val previewList = keptFiles.take(50)
                                val previewItems = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                    previewList.mapIndexed { idx, f ->
                                        val size = try {
                                            // A missing path or a directory is logged as 0B
                                            // through formatSize.
                                            if (f.exists() && f.isFile) f.length() else 0L
                                        } catch (_: Exception) {
                                            0L
                                        }

                                        // The duration comes from the jaudiotagger header when it
                                        // can be read, otherwise from readDurationSecondsNative.
                                        // It prints as ? when both fail.
                                        val durationSec = try {
                                            org.jaudiotagger.audio.AudioFileIO.read(f).audioHeader.trackLength
                                        } catch (_: Exception) {
                                            readDurationSecondsNative(f.absolutePath)
                                        }

                                        val sizeStr = formatSize(size)
                                        val durrationStr = durationSec?.toString() ?: "?"
                                        "[$idx] ${f.absolutePath}  size=$sizeStr  duration=${durrationStr}s"
                                    }
                                }
                                previewItems.forEach { line -> android.util.Log.d(TAG, line) }
                                // Example: 73 kept files log 50 lines and then a note of 23 more.
                                if (keptFiles.size > 50) android.util.Log.d(TAG, "... more ${keptFiles.size - 50} items")

                                tvProgress.text = "扫描完成（${keptFiles.size}）"
                                scanCard.isEnabled = true
                            }
                        }
                    }
                }

                scanCard.setOnClickListener {
                    // In the import branch the card stays disabled and the panel is dismissed at
                    // the end, so the card is not enabled again here.
                    if (canUpdateData) {
                        scanCard.isEnabled = false
                        tvScanAction.text = "优化中..."
                        scope.launch {
                            val inserted = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                // Reloads even if the panel is closed before this returns; the songs are saved either way.
                                insertScanned(context, pendingFiles).also {
                                    try { com.seltanix.rongle.fragment.library.LibraryPageAdapter.requestReloadLocalMusic() } catch (_: Exception) {}
                                }
                            }
                            // Failures while logging are swallowed so the toast and the dismiss
                            // still run.
                            try {
                                // This path only feeds the debug log. It falls back to filesDir
                                // when getExternalFilesDir returns null.
                                val jsonPath = java.io.File(
                                    (context.getExternalFilesDir(null) ?: context.filesDir),
                                    ".AudioFlie/audio_data.json"
                                ).absolutePath
                                // Loaded after insertScanned has returned, so the total reflects
                                // the store after the save.
                                val total = com.seltanix.rongle.toolkit.LocalAudioStore.load(context).size
                                android.util.Log.d(TAG, "inserted=$inserted, json=$jsonPath, total=$total")
                            } catch (_: Exception) {}

                            try { android.widget.Toast.makeText(context, "优化完成（+$inserted）", android.widget.Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
                            try { bm.ui.overlay.TipsOverlayManager.dismiss() } catch (_: Exception) {}
                        }
                        return@setOnClickListener
                    }

                    // Only this exact label is reset; any other label text is left unchanged.
                    if (tvScanAction.text.toString() == "重新扫描") {
                        tvScanAction.text = "开始扫描"
                    }

                    // On Android R and later the scan waits for StoragePermissionUtil and starts
                    // in its onGranted callback. Older versions check the permission synchronously
                    // and show the denied text without scanning.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        StoragePermissionUtil.ensureAllFilesAccess(
                            activity = activity,
                            onGranted = { startScan() },
                            onDenied = { tvProgress.text = "没有存储权限" }
                        )
                        return@setOnClickListener
                    } else {
                        if (!Emulated0PathScanner.hasStoragePermission(context)) {
                            tvProgress.text = "没有存储权限"
                            return@setOnClickListener
                        }
                        startScan()
                    }
                }
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    // Replaces earlier scan entries with the pending files, skipping song names already present
    private fun insertScanned(
        context: Context,
        pendingFiles: List<java.io.File>
    ): Int {
        // Runs before load, so the existing list and the duplicate checks below see the store
        // after removeScanItems. Each id it returns has its cover deleted.
        kotlin.run {
            val scanIds = com.seltanix.rongle.toolkit.LocalAudioStore.removeScanItems(context)
            scanIds.forEach { id ->
                com.seltanix.rongle.toolkit.LocalAudioImporter.deleteCoverById(context, id)
            }
        }

        val existing = com.seltanix.rongle.toolkit.LocalAudioStore.load(context)

        // Names are compared trimmed and lowercased, so "Song " and "song" count as the same song.
        val existingSongNames = existing.map { it.songName.trim().lowercase() }.toHashSet()

        // Catches duplicates within this batch, which existingSongNames would miss because it is
        // never updated during the loop.
        val seenThisRun = HashSet<String>()

        val usedSongIdSet = existing.map { it.songId }.toHashSet()
        // Draws random nine-digit ids from 100000000 to 999999999 and retries until one is not in
        // usedSongIdSet. The add call both tests and reserves the id, so ids stay unique across
        // the store and the batch.
        fun nextSongId(): String {
            while (true) {
                val candidate = kotlin.random.Random.nextInt(100_000_000, 1_000_000_000).toString()
                if (usedSongIdSet.add(candidate)) return candidate
            }
        }

        val newSongs = mutableListOf<com.seltanix.rongle.toolkit.LocalAudioItem>()
        // Local ids continue after the largest existing one, and an empty store starts at 1.
        // Example: with a maximum of 41, added songs get 42, 43 and so on, and skipped files use
        // no id.
        var nextLocalId = (existing.maxOfOrNull { it.localId } ?: 0L) + 1L

        pendingFiles.forEach { file ->
            val path = file.absolutePath
            val meta = readTitleArtist(path)
            val title = meta.first
            // Fall back to the file name when the tag has no usable title
            val songName = (if (title.isBlank() || title == "<unknown>") {
                try { file.nameWithoutExtension } catch (_: Exception) { "" }
            } else title)
                .ifBlank { "<unknown>" }
            val artist = meta.second.ifBlank { "<unknown>" }

            val songNameKey = songName.trim().lowercase()
            // Files whose name resolves to nothing usable are skipped rather than stored as
            // <unknown>.
            if (songNameKey.isEmpty() || songNameKey == "<unknown>") return@forEach
            if (existingSongNames.contains(songNameKey)) return@forEach
            // add returns false for a name already seen in this run, so only the first file with a
            // given name is kept.
            if (!seenThisRun.add(songNameKey)) return@forEach

            // The id is drawn only after every skip check, so skipped files reserve no id.
            val songId = nextSongId()

            val size = try {
                if (file.exists() && file.isFile) file.length() else 0L
            } catch (_: Exception) {
                0L
            }

            newSongs.add(
                com.seltanix.rongle.toolkit.LocalAudioItem(
                    localId = nextLocalId,
                    songId = songId,
                    songName = songName,
                    songArtist = artist,
                    fileType = "scan",
                    play_path = path,
                    audioSize = formatSize(size),
                    count = 0
                )
            )
            nextLocalId += 1

            // The cover is exported under the same songId stored in the new item.
            com.seltanix.rongle.toolkit.LocalAudioImporter.exportCoverById(context, songId, path)
        }

        if (newSongs.isNotEmpty()) {
            // Existing and new songs are saved together in one write. Nothing is written here when
            // no song was added.
            com.seltanix.rongle.toolkit.LocalAudioStore.save(context, existing + newSongs)
        }

        // This count is what the toast shows after the import.
        return newSongs.size
    }

}
