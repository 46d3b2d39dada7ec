/*
 * Builds a panel that slides in from the right and reports device storage and the app's cache
 * usage. showPanel configures the overlay, and once the layout is inflated it fills in the data
 * partition's total and free size, then sets up a usage bar and a detail list. Cache sizes are
 * found on a background thread by walking fixed directories recursively. The results are then
 * posted back to the UI thread, where the bar and the list adapter get the same six values in the
 * same order.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.CacheUsageDetailAdapter
import com.seltanix.rongle.widget.CacheUsageStatsView

import java.io.File

/**
 * Holds no state between calls, so each showPanel call builds fresh views and starts a fresh size
 * calculation.
 */
object CachePanel {

    fun showPanel(activity: FragmentActivity) {
        TipsDialogBuilder(activity)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setRightTranslateOnlyEnabled(true)
            .setBackgroundDimAmount(0.4f)
            .setRightSmoothDuration(300, 300)
            .setView(R.layout.cache_panel) { view ->
                view.findViewById<View>(R.id.iv_end)?.setOnClickListener {
                    // Closes the panel through the shared overlay manager, not through a handle to
                    // this particular dialog.
                    TipsOverlayManager.dismiss()
                }
                // Runs synchronously while the view is set up, whereas the cache figures below
                // arrive later from a worker thread.
                bindStorageSize(view)
                setupCacheUsageViews(activity, view)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    private fun bindStorageSize(root: View) {
        // If the layout has no size view, the storage text is skipped without error.
        val sizeView = root.findViewById<TextView>(R.id.size) ?: return
        try {
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            // Block size times block count gives bytes, for example 4096 × 1,000,000 =
            // 4,096,000,000, which formatSize shows as "3.8GB".
            val total = stat.blockSizeLong * stat.blockCountLong
            val avail = stat.blockSizeLong * stat.availableBlocksLong
            sizeView.text = "总${formatSize(total)}\n剩余${formatSize(avail)}"
        } catch (e: Exception) {
            // If StatFs or the path lookup fails, both figures are shown as zero rather than
            // leaving the view empty.
            sizeView.text = "总0B 剩余0B"
        }
    }

    private fun setupCacheUsageViews(activity: FragmentActivity, root: View) {
        val usageBar = root.findViewById<CacheUsageStatsView>(R.id.cacheUsageBar)
        val list = root.findViewById<RecyclerView>(R.id.cacheUsageList)
        // When the layout has no list, the adapter stays null and the later setItems call does
        // nothing.
        val adapter = if (list != null) CacheUsageDetailAdapter() else null
        if (list != null) {
            // Each opening of the panel gets its own adapter, so no earlier list stays bound to
            // it.
            list.layoutManager = LinearLayoutManager(activity)
            list.adapter = adapter
        }

        // The worker is started only when the bar exists, so a list without a bar never receives
        // items.
        if (usageBar != null) {
            // Walking the directory trees can be slow, so it runs off the main thread.
            Thread {
                val stats = calculateCacheStats(activity)
                // Views may only be changed on the UI thread, so the results are posted back
                // through the activity.
                activity.runOnUiThread {
                    // The six values are passed in the same order as the list items below, so each
                    // bar segment lines up with its row.
                    usageBar.setUsage(
                        stats.imageCacheBytes.toFloat(),
                        stats.musicCacheBytes.toFloat(),
                        stats.downloadMusicBytes.toFloat(),
                        stats.lyricBytes.toFloat(),
                        stats.otherBytes.toFloat(),
                        stats.freeBytes.toFloat()
                    )
                    adapter?.setItems(
                        listOf(
                            CacheUsageDetailAdapter.Item("缓存图片", stats.imageCacheBytes, 0xFF2979FF.toInt()),
                            CacheUsageDetailAdapter.Item("缓存音乐", stats.musicCacheBytes, 0xFF00BCD4.toInt()),
                            CacheUsageDetailAdapter.Item("音乐下载", stats.downloadMusicBytes, 0xFF9C27B0.toInt()),
                            CacheUsageDetailAdapter.Item("歌词文件", stats.lyricBytes, 0xFFFFC107.toInt()),
                            CacheUsageDetailAdapter.Item("其它占用", stats.otherBytes, 0xFFB0BEC5.toInt()),
                            CacheUsageDetailAdapter.Item("剩余分配空间", stats.freeBytes, 0xFF424242.toInt()),
                        )
                    )
                }
            }.start()
        }
    }

    /**
     * Adds up file lengths depth-first. A null or missing path counts as 0, an unreadable
     * directory contributes nothing, and a child that throws is counted as 0 so the rest of the
     * walk goes on.
     */
    private fun dirSize(dir: File?): Long {
        if (dir == null) return 0L
        if (!dir.exists()) return 0L
        if (dir.isFile) return dir.length()
        var size = 0L
        dir.listFiles()?.forEach { child ->
            size += try { dirSize(child) } catch (_: Exception) { 0L }
        }
        return size
    }

    private fun formatSize(bytes: Long): String {
        // Zero and negative inputs both return "0B".
        if (bytes <= 0) return "0B"
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        val b = bytes.toDouble()
        // Uses binary units and picks the largest one that fits, for example 1,572,864 bytes is at
        // least mb, so it prints "1.5MB".
        return when {
            b >= gb -> String.format("%.1fGB", b / gb)
            b >= mb -> String.format("%.1fMB", b / mb)
            b >= kb -> String.format("%.1fKB", b / kb)
            else -> "$bytes B"
        }
    }

    private fun calculateCacheStats(context: Context): CacheStats {
        val imageDisk = File(context.cacheDir, "image_disk_cache")
        val downloadManagerDisk = File(context.cacheDir, "image_manager_disk_cache")
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        val appExternalOrInternal = context.getExternalFilesDir(null) ?: context.filesDir
        val musicCache = File(appExternalOrInternal, ".music_cache")
        val lyricsDir = File(appExternalOrInternal, ".lyrics")
        val downloadMusicExt = File(Environment.getExternalStorageDirectory(), ".SponsorMusic/DownMusic")
        val downloadMusicAlt = File(Environment.getExternalStorageDirectory(), "SponsorMusic/DownMusic")
        val downloadMusicLocal = File(appExternalOrInternal, "SponsorMusic/DownMusic")

        // The image figure is the sum of two cache directories.
        val imageCacheBytes = dirSize(imageDisk) + dirSize(downloadManagerDisk)
        val musicCacheBytes = dirSize(musicCache)
        val lyricBytes = dirSize(lyricsDir)
        // Downloads are summed from three possible locations, and any location that does not exist
        // adds 0.
        val downloadMusicBytes = dirSize(downloadMusicExt) +
            dirSize(downloadMusicAlt) +
            dirSize(downloadMusicLocal)

        // Usage is shown against a fixed 5 GiB budget, not the real disk size
        val totalBytes = 5368709120L

        val usedKnownBytes = imageCacheBytes + musicCacheBytes + downloadMusicBytes + lyricBytes
        val otherBytes = 0L
        // The free figure is clamped at zero, so 6 GiB of known usage against the 5 GiB budget
        // shows 0 free instead of a negative number.
        val freeBytes = (totalBytes - usedKnownBytes).coerceAtLeast(0L)

        return CacheStats(
            imageCacheBytes = imageCacheBytes,
            musicCacheBytes = musicCacheBytes,
            downloadMusicBytes = downloadMusicBytes,
            lyricBytes = lyricBytes,
            otherBytes = otherBytes,
            totalBytes = totalBytes,
            freeBytes = freeBytes
        )
    }

    /**
     * Holds one snapshot of byte counts, passed from the worker thread to the UI callback.
     */
    private data class CacheStats(
        val imageCacheBytes: Long,
        val musicCacheBytes: Long,
        val downloadMusicBytes: Long,
        val lyricBytes: Long,
        val otherBytes: Long,
        val totalBytes: Long,
        val freeBytes: Long
    )
}
