/*
 * Shows a four-page library, one page per adapter position: imported local audio, downloaded
 * songs, cover images and lyric files. Each bind stores the holder, reuses or creates that page's
 * inner list adapter, sets up pull-to-refresh, shows the loading overlay and runs the page's
 * loader 360 ms later. Each loader reads its source (LocalAudioStore, DownData.json, the image
 * disk cache or the lyric manifest), maps records to item models, hands them to the inner adapter
 * and updates the empty-state text. The reload methods and the static requestReloadLocalMusic
 * reuse the holders stored by the latest binds.
 */
package com.seltanix.rongle.fragment.library

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.CoverGridAdapter
import com.seltanix.rongle.adapter.CoverGridItem
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.LyricFileAdapter
import com.seltanix.rongle.adapter.LyricFileItem
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.adapter.UnifyAdapter
import com.seltanix.rongle.toolkit.LocalAudioImporter
import com.seltanix.rongle.toolkit.LocalAudioStore
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache
import com.seltanix.rongle.util.AppSettingsManager
import java.io.File
import java.lang.ref.WeakReference

// 本地 -> 下载 -> 封面 -> 歌词
class LibraryPageAdapter(
    private val context: Context
) : RecyclerView.Adapter<LibraryPageAdapter.PageViewHolder>() {

    /**
     * These values are adapter positions 0 to 3, matching getItemCount. onBindViewHolder and
     * deployRefresh both branch on them, so reordering pages means keeping both in step.
     */
    companion object {
        const val PAGE_LOCAL = 0
        const val PAGE_DOWNLOADS = 1
        const val PAGE_COVERS = 2
        const val PAGE_LYRICS = 3

        /**
         * Holds only the most recently constructed adapter. The reference is weak, so it does not
         * keep the adapter alive, and volatile, so a write from init is visible to callers on
         * other threads.
         */
        @Volatile
        private var instanceRef: WeakReference<LibraryPageAdapter>? = null

        /**
         * Does nothing if no adapter was constructed or it has been collected. Otherwise the
         * reload is posted to the main looper, so it runs on the main thread whatever thread calls
         * this, and any exception it throws is swallowed.
         */
        fun requestReloadLocalMusic() {
            val ref = instanceRef ?: return
            val adapter = ref.get() ?: return
            Handler(Looper.getMainLooper()).post { 
                try {
                    adapter.reloadLocalMusic()
                } catch (_: Exception) {
                }
            }
        }
    }

    // 本地音乐适配器
    private var localAdapter: UnifyAdapter? = null
    /**
     * Holder from the latest bind of the local page. While it is null, reloadLocalMusic returns
     * without doing anything.
     */
    private var localHolder: PageViewHolder? = null
    // 下载歌曲适配器
    private var downloadAdapter: UnifyAdapter? = null
    private var downloadsHolder: PageViewHolder? = null
    // 封面
    private var coverAdapter: CoverGridAdapter? = null
    private var coversHolder: PageViewHolder? = null
    // 歌词
    private var lyricAdapter: LyricFileAdapter? = null
    private var lyricsHolder: PageViewHolder? = null

    private val gson: Gson = Gson()

    init {
        // Each new instance replaces the static reference, so requestReloadLocalMusic targets the
        // newest adapter.
        instanceRef = WeakReference(this)
        // The callback reloads the local list. If the local page is not bound yet, the reload
        // returns early, and the page's own delayed load on bind reads the store later.
        LocalAudioImporter.startImportOnce(context) {
            reloadLocalMusic()
        }
    }

    /**
     * Fixed at four pages, one per PAGE_* constant.
     */
    override fun getItemCount(): Int = 4

    /**
     * All pages inflate the same layout with one view type, so any holder may be bound to any
     * page. That is why each bind resets padding and layout manager.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.page_library_list, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        when (position) {
            PAGE_LOCAL -> bindLocalMusicPage(holder)
            PAGE_DOWNLOADS -> bindDownloadsPage(holder)
            PAGE_COVERS -> bindCoversPage(holder)
            PAGE_LYRICS -> bindLyricsPage(holder)
        }
    }

    /**
     * Shows the overlay while loading and removes it from layout (GONE) afterwards. Each loader
     * clears it in its finally block.
     */
    private fun setLoading(holder: PageViewHolder, loading: Boolean) {
        holder.loadingOverlay.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Called on every bind. It disables load-more, enables overscroll bounce and nested scrolling,
     * and keeps content touchable and in place while the header is shown.
     */
    private fun deployRefresh(holder: PageViewHolder, index: Int) {
        val refreshLayout = holder.refreshLayout
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableOverScrollDrag(true)
        refreshLayout.setEnableOverScrollBounce(true)
        refreshLayout.setDisableContentWhenRefresh(false)
        refreshLayout.setEnableHeaderTranslationContent(false)
        refreshLayout.setEnablePureScrollMode(false)
        refreshLayout.setEnableNestedScroll(true)

        val header = refreshLayout.refreshHeader
        // Both scheme colours come from R.color.translucent_0. This only applies when the header
        // is a MaterialHeader.
        if (header is MaterialHeader) {
            header.setColorSchemeColors(
                ContextCompat.getColor(refreshLayout.context, R.color.translucent_0),
                ContextCompat.getColor(refreshLayout.context, R.color.translucent_0)
            )
        }

        // Each bind replaces the listener, so it always reloads into the holder it was bound with.
        // The loader runs synchronously inside the listener.
        refreshLayout.setOnRefreshListener { rl ->
            setLoading(holder, true)

            when(index){
                PAGE_LOCAL -> loadLocalMusic(holder)
                PAGE_DOWNLOADS -> loadDownloadedMusic(holder)
                PAGE_COVERS -> loadDownloadedCovers(holder)
                PAGE_LYRICS -> loadLyricFiles(holder)
            }

            // finishRefresh is posted, so it runs after the synchronous load returns. The haptic
            // tick is skipped when vibration is disabled in app settings;
            // FLAG_IGNORE_GLOBAL_SETTING makes it play regardless of the system haptic setting.
            Handler(Looper.getMainLooper()).post {
                rl.finishRefresh()
                if (!AppSettingsManager.isVibrationDisabled(refreshLayout.context)) {
                    holder.itemView.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                }
            }
        }
    }

    // 无数据时显示提示文字
    private fun updateEmptyState(holder: PageViewHolder, hasData: Boolean, emptyMessage: String = "暂无歌词文件") {
        // Every caller here passes its own message, so the lyric default is never used.
        if (hasData) {
            holder.emptyContainer.visibility = View.GONE
        } else {
            holder.emptyContainer.visibility = View.VISIBLE
            holder.tvEmpty.text = emptyMessage
        }
    }

    // 列表底部预留 80dp 内边距
    private fun applyListBottomPadding(rv: RecyclerView) {
        // 80 dp converted to pixels. For example, density 2.75 gives 220 px. Turning clipToPadding
        // off lets rows scroll through the padded strip instead of being cut off above it.
        val controlHeight = (80 * context.resources.displayMetrics.density).toInt()
        rv.setPadding(rv.paddingLeft, rv.paddingTop, rv.paddingRight, controlHeight)
        rv.clipToPadding = false
        rv.requestLayout()
    }


    // 本地导入与加载
    private fun bindLocalMusicPage(holder: PageViewHolder) {
        // Later reloads and the importer callback load into this holder.
        localHolder = holder
        // Created once and reused, so the previous rows stay visible until the delayed load
        // replaces them.
        if (localAdapter == null) {
            localAdapter = UnifyAdapter(
                items = mutableListOf(),
                onDownloadsChanged = null
            )
        }
        holder.rvList.layoutManager = LinearLayoutManager(context)
        holder.rvList.adapter = localAdapter
        // Clears padding first because this holder may previously have shown the cover grid, which
        // adds 10 dp on each side.
        holder.rvList.setPadding(0,0,0,0)
        applyListBottomPadding(holder.rvList)
        deployRefresh(holder,PAGE_LOCAL)

        setLoading(holder, true)
        // The load is deferred 360 ms through the list's message queue, and the overlay stays up
        // meanwhile.
        holder.rvList.postDelayed({
            loadLocalMusic(holder)
        }, 360)
    }

    /**
     * Runs synchronously on the calling thread. Any exception leaves an empty list with the local
     * empty message, and the overlay is hidden in every case.
     */
    private fun loadLocalMusic(holder: PageViewHolder) {
        try {
            val items = LocalAudioStore.load(context)
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            // Directory names are used exactly as written. A cover is looked up as
            // LocalCove/audio_<songId> under the app's external files dir, or the internal one if
            // external is unavailable.
            val covDir = java.io.File(java.io.File(base, ".AudioFlie"), "LocalCove")
            val unified = items.map { it ->
                val coverFile = java.io.File(covDir, "audio_${it.songId}")
                // A missing path, or a directory at that path, gives a null cover.
                val imgPath = if (coverFile.exists() && coverFile.isFile) coverFile.absolutePath else null
                // Local rows use route "local". The raw PlayedItem carries the stored localId and
                // count.
                UnifiedSongItem(
                    route = "local",
                    cover = imgPath,
                    name = it.songName,
                    artist = it.songArtist,
                    sourceType = SourceType.LOCAL,
                    raw = ItemModels.PlayedItem(it.localId, it.songId, it.songName, it.songArtist, "local", it.count)
                )
            }
            // setData receives the full mapped list each time, replacing whatever the list showed
            // before.
            localAdapter?.setData(unified)
            updateEmptyState(holder, unified.isNotEmpty(),"暂无本地音乐")
        } catch (_: Exception) {
            localAdapter?.setData(emptyList())
            updateEmptyState(holder,false,"暂无本地音乐")
        } finally {
            setLoading(holder, false)
        }
    }

    /**
     * Stores the holder used by reloadDownloads, which the delete callback also calls.
     */
    private fun bindDownloadsPage(holder: PageViewHolder) {
        downloadsHolder = holder
        if (downloadAdapter == null) {
            // The delete callback reloads into the holder from the most recent bind.
            downloadAdapter = UnifyAdapter(
                items = mutableListOf(),
                onDownloadsChanged = { reloadDownloads() }
            )
        }
        holder.rvList.layoutManager = LinearLayoutManager(context)
        holder.rvList.adapter = downloadAdapter
        holder.rvList.setPadding(0,0,0,0)
        applyListBottomPadding(holder.rvList)
        deployRefresh(holder,PAGE_DOWNLOADS)

        setLoading(holder, true)
        holder.rvList.postDelayed({
            loadDownloadedMusic(holder)
        }, 360)
    }

    /**
     * The route is compared case-insensitively. An unknown route or code returns the raw code
     * unchanged, and a null or empty code returns null, so no quality label is shown.
     */
    private fun formatDownloadQuality(route: String, code: String?): String? {
        if (code.isNullOrEmpty()) return null
        return when (route.lowercase()) {
            "coolme" -> when (code) {
                "320kmp3" -> "极高音质" //320kmp3高音质mp3
                "192kmp3" -> "较高音质" //192kmp3较高音质mp3
                "128kmp3" -> "标准音质" //128kmp3标准品质
                "2000kflac" -> "无损音质" //2000kflac无损音质
                else -> code
            }
            "cloud" -> when (code) {
                "standard" -> "标准音质" //standard标准品质
                "exhigh" -> "较高音质" //exhigh较高音质
                "lossless" -> "无损音质" //lossless无损
                "hires" -> "Hires音质"  //hires高解析度
                "jyeffect" -> "高清环绕声" //jyeffect高清环绕声
                "jymaster" -> "超清母带" //jymaster超清母带
                "sky" -> "沉浸环绕声" //sky沉浸环绕声
                else -> code
            }
            else -> code
        }
    }

    /**
     * Checks for DownData.json in priority order: a hidden folder at the external storage root,
     * then a non-hidden one there, then SponsorMusic under the app files dir. The first that
     * exists wins. If none exists, the primary path is chosen and fails the exists check, so the
     * page shows the download empty message.
     */
    private fun loadDownloadedMusic(holder: PageViewHolder) {
        try {
            val primaryFile = File(Environment.getExternalStorageDirectory(), ".SponsorMusic/DownData.json")
            val legacyPublicFile = File(Environment.getExternalStorageDirectory(), "SponsorMusic/DownData.json")
            val fallbackBase = context.getExternalFilesDir(null) ?: context.filesDir
            val fallbackFile = File(File(fallbackBase, "SponsorMusic"), "DownData.json")
            val targetFile = when {
                primaryFile.exists() -> primaryFile
                legacyPublicFile.exists() -> legacyPublicFile
                fallbackFile.exists() -> fallbackFile
                else -> primaryFile
            }

            if (!targetFile.exists()) {
                downloadAdapter?.setData(emptyList())
                updateEmptyState(holder,false,"暂无下载记录")
                return
            }

            val text = targetFile.readText()
            if (text.isBlank()) {
                downloadAdapter?.setData(emptyList())
                updateEmptyState(holder,false,"暂无下载记录")
                return
            }

            // A parse failure becomes null and is treated as an empty list. No log is written
            // here, unlike the cover loader.
            val parsed = try {
                gson.fromJson(text, DownDataJson::class.java)
            } catch (_: Exception) {
                null
            }

            val items = parsed?.items ?: emptyList()
            if (items.isEmpty()) {
                downloadAdapter?.setData(emptyList())
                updateEmptyState(holder,false,"暂无下载记录")
                return
            }

            // Entries are shown in reverse file order, so the last record in the JSON appears
            // first. The index counts positions in the reversed list, including skipped entries
            // without a songId, so ids passed to PlayedItem can have gaps.
            val unifiedItems = items.asReversed().mapIndexedNotNull { index, item ->
                val rawId = item.songId ?: return@mapIndexedNotNull null
                // The id is split at the first colon only. "cloud:123" gives route "cloud" and id
                // "123"; "a:b:c" gives route "a" and id "b:c"; an id with no colon gives route
                // "Download" and the whole id.
                val parts = rawId.split(":", limit = 2)
                val route = if (parts.size == 2) parts[0] else "Download"
                val id = if (parts.size == 2) parts[1] else rawId

                // The quality code is the text after the last underscore of the file name. For
                // example, url ".../Song_320kmp3.mp3" gives "320kmp3", which with route "coolme"
                // becomes 极高音质. A null url or a name without an underscore gives no label.
                val rawFilename = File(item.url ?: "").nameWithoutExtension
                val qualityCode = rawFilename.takeIf { it.contains('_') }?.substringAfterLast('_')
                val qualityText = formatDownloadQuality(route, qualityCode)

                // A missing name or artist is replaced by a placeholder. The play count is always
                // 0 for downloads.
                UnifiedSongItem(
                    route = route,
                    cover = item.img,
                    name = item.name ?: "未知歌曲",
                    artist = item.artist ?: "未知歌手",
                    sourceType = SourceType.PLAYED,
                    raw = ItemModels.PlayedItem(index.toLong(), id, item.name ?: "未知歌曲", item.artist ?: "未知歌手", route, 0),
                    downloadQuality = qualityText
                )
            }

            downloadAdapter?.setData(unifiedItems)
            updateEmptyState(holder,unifiedItems.isNotEmpty(),"暂无下载记录")
        } catch (e: Exception) {
            Log.e("LibraryPageAdapter", "loadDownloadedMusic error: ${e.message}", e)
            downloadAdapter?.setData(emptyList())
            updateEmptyState(holder,false,"暂无下载记录")
        } finally {
            setLoading(holder, false)
        }
    }
    
    /**
     * Each reload is a no-op until its page has been bound. It loads synchronously into the most
     * recent holder, without the bind's delay.
     */
    fun reloadDownloads() {
        val holder = downloadsHolder ?: return
        loadDownloadedMusic(holder)
    }
    
    fun reloadLocalMusic() {
        val holder = localHolder ?: return
        loadLocalMusic(holder)
    }
    
    fun reloadCovers() {
        val holder = coversHolder ?: return
        loadDownloadedCovers(holder)
    }
    
    fun reloadLyrics() {
        val holder = lyricsHolder ?: return
        loadLyricFiles(holder)
    }
    
    /**
     * Reloads all four pages in page order, and any page not yet bound is skipped.
     */
    fun reloadAll() {
        reloadLocalMusic()
        reloadDownloads()
        reloadCovers()
        reloadLyrics()
    }

    /**
     * Stores the holder used by reloadCovers.
     */
    private fun bindCoversPage(holder: PageViewHolder) {
        coversHolder = holder
        if (coverAdapter == null) {
            coverAdapter = CoverGridAdapter(mutableListOf())
        }
        // A new grid manager is built on each bind, so a change in screen width takes effect only
        // when the page is bound again.
        holder.rvList.layoutManager = createCoverGridLayoutManager()
        holder.rvList.adapter = coverAdapter
        // 10 dp of side padding for the grid. The list pages reset this to zero when they reuse
        // the holder.
        val horizontalPadding = (10 * context.resources.displayMetrics.density).toInt()
        holder.rvList.setPadding(horizontalPadding, 0, horizontalPadding, 0)
        applyListBottomPadding(holder.rvList)
        deployRefresh(holder,PAGE_COVERS)

        setLoading(holder, true)
        holder.rvList.postDelayed({
            loadDownloadedCovers(holder)
        }, 360)
    }

    // 根据屏幕宽度和手机而定
    private fun createCoverGridLayoutManager(): GridLayoutManager {
        val metrics = context.resources.displayMetrics
        val targetCellWidthDp = 90f
        val targetCellWidthPx = targetCellWidthDp * metrics.density
        val screenWidthPx = metrics.widthPixels

        var spanCount = (screenWidthPx / targetCellWidthPx).toInt()
    
        if (spanCount < 4) {
            spanCount = 4
        }   
        if (spanCount > 6) {
            spanCount = 6
        }
        
        return GridLayoutManager(context, spanCount)
    }

    /**
     * Uses the same DownData.json lookup as the download page. Download covers are collected
     * first, then image disk cache files.
     */
    private fun loadDownloadedCovers(holder: PageViewHolder) {
        try {
            val primaryFile = File(Environment.getExternalStorageDirectory(), ".SponsorMusic/DownData.json")
            val legacyPublicFile = File(Environment.getExternalStorageDirectory(), "SponsorMusic/DownData.json")
            val fallbackBase = context.getExternalFilesDir(null) ?: context.filesDir
            val fallbackFile = File(File(fallbackBase, "SponsorMusic"), "DownData.json")
            val targetFile = when {
                primaryFile.exists() -> primaryFile
                legacyPublicFile.exists() -> legacyPublicFile
                fallbackFile.exists() -> fallbackFile
                else -> primaryFile
            }

            // Keyed by absolute path, so duplicates collapse and insertion order is kept. Download
            // covers come first and keep the 下载 label even if the cache holds the same file.
            val coverMap = LinkedHashMap<String, String>() // path -> source label
            if (targetFile.exists()) {
                val text = targetFile.readText()
                if (text.isNotBlank()) {
                    val parsed = try {
                        gson.fromJson(text, DownDataJson::class.java)
                    } catch (e: Exception) {
                        Log.e("LibraryPageAdapter", "parse DownData.json error: ${e.message}", e)
                        null
                    }
                    parsed?.items?.forEach { item ->
                        val imgPath = item.img
                        if (!imgPath.isNullOrEmpty()) {
                            val imgFile = File(imgPath)
                            // Only image paths that exist as regular files are shown.
                            if (imgFile.exists() && imgFile.isFile) {
                                coverMap[imgFile.absolutePath] = "下载"
                            }
                        }
                    }
                }
            }

            // A cache failure is only logged, so any download covers already collected are still
            // shown.
            try {
                val diskCache = ImageDiskCache.getInstance(context)
                // The index load is requested before keys are listed. A key whose getCachedFile
                // returns null is skipped.
                diskCache.ensureIndexLoadedSync()
                val keys = diskCache.getCachedKeys(null)
                keys.forEach { key ->
                    val file = diskCache.getCachedFile(key) ?: return@forEach
                    val absPath = file.absolutePath
                    if (!coverMap.containsKey(absPath)) coverMap[absPath] = "缓存"
                }
            } catch (e: Exception) {
                Log.e("LibraryPageAdapter", "loadDownloadedCovers ImageDiskCache error: ${e.message}", e)
            }

            // After this check the list is non-empty, so the isNotEmpty call below always hides
            // the empty text.
            if (coverMap.isEmpty()) {
                coverAdapter?.setData(emptyList())
                updateEmptyState(holder,false,"暂无封面")
                return
            }

            val items = coverMap.map { (path, source) -> CoverGridItem(path, source) }
            coverAdapter?.setData(items)
            updateEmptyState(holder, items.isNotEmpty(), "暂无封面")
        } catch (e: Exception) {
            Log.e("LibraryPageAdapter", "loadDownloadedCovers error: ${e.message}", e)
        } finally {
            setLoading(holder, false)
        }
    }

    /**
     * Stores the holder used by reloadLyrics.
     */
    private fun bindLyricsPage(holder: PageViewHolder) {
        lyricsHolder = holder
        if (lyricAdapter == null) {
            // As with the download list, the callback reloads into the holder from the most recent bind.
            lyricAdapter = LyricFileAdapter(mutableListOf()) {
                reloadLyrics()
            }
        }
        holder.rvList.layoutManager = LinearLayoutManager(context)
        holder.rvList.adapter = lyricAdapter
        holder.rvList.setPadding(0,0,0,0)
        applyListBottomPadding(holder.rvList)
        deployRefresh(holder,PAGE_LYRICS)

        setLoading(holder, true)
        holder.rvList.postDelayed({
            loadLyricFiles(holder)
        }, 360)
    }

    /**
     * Reads .lyrics/manifest.json under the app files dir. A missing directory, missing manifest
     * or blank text shows the lyric empty message.
     */
    private fun loadLyricFiles(holder: PageViewHolder) {
        try {
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            val lyricsDir = File(base, ".lyrics")
            if (!lyricsDir.exists() || !lyricsDir.isDirectory) {
                lyricAdapter?.setData(emptyList())
                updateEmptyState(holder, false, "暂无歌词文件")
                return
            }

            val manifestFile = File(lyricsDir, "manifest.json")
            if (!manifestFile.exists()) {
                lyricAdapter?.setData(emptyList())
                updateEmptyState(holder, false, "暂无歌词文件")
                return
            }

            val text = manifestFile.readText()
            if (text.isBlank()) {
                lyricAdapter?.setData(emptyList())
                updateEmptyState(holder, false, "暂无歌词文件")
                return
            }

            val manifest = try {
                gson.fromJson(text, LyricManifestJson::class.java)
            } catch (e: Exception) {
                Log.e("LibraryPageAdapter", "parse lyric manifest error: ${e.message}", e)
                null
            }

            // An entry is kept only if it has a route, songId and path, and the path points to an
            // existing regular file. name and artist may stay null.
            val items = manifest?.items?.mapNotNull { entry ->
                val route = entry.route ?: return@mapNotNull null
                val songId = entry.songId ?: return@mapNotNull null
                val path = entry.path ?: return@mapNotNull null
                // A missing timestamp counts as 0, so that entry sorts after all dated ones.
                // Ordering uses the manifest's value, not the file's modification time.
                val lastModified = entry.lastModified ?: 0L
                val f = File(path)
                if (!f.exists() || !f.isFile) return@mapNotNull null
                LyricFileItem(
                    route = route,
                    songId = songId,
                    fileName = f.name,
                    path = f.absolutePath,
                    lastModified = lastModified,
                    name = entry.name,
                    artist = entry.artist
                )
            }?.sortedByDescending { it.lastModified } ?: emptyList()

            lyricAdapter?.setData(items)
            updateEmptyState(holder, items.isNotEmpty(), "暂无歌词文件")
        } catch (e: Exception) {
            Log.e("LibraryPageAdapter", "loadLyricFiles error: ${e.message}", e)
            // On failure the list is cleared, unlike the cover page.
            lyricAdapter?.setData(emptyList())
            updateEmptyState(holder, false, "暂无歌词文件")
        } finally {
            setLoading(holder, false)
        }
    }

    /**
     * Looks up each view once per holder. Every page's bind and loader go through these fields.
     */
    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val refreshLayout: SmartRefreshLayout = view.findViewById(R.id.refreshLayout)
        val rvList: RecyclerView = view.findViewById(R.id.rv_list)
        val emptyContainer: View = view.findViewById(R.id.empty_container)
        val tvEmpty: TextView = view.findViewById(R.id.tv_empty)
        val loadingOverlay: FrameLayout = view.findViewById(R.id.page_loading_overlay)
    }

    /**
     * Gson maps JSON keys to these property names, so renaming a property changes which key is
     * read.
     */
    private data class DownDataJson(
        val items: List<DownItemJson> = emptyList()
    )

    /**
     * Every field is nullable, and the loaders substitute a default or skip the entry where a
     * value is missing.
     */
    private data class DownItemJson(
        val songId: String?,
        val name: String?,
        val artist: String?,
        val img: String?,
        val url: String?,
        val coverRemote: String? = null
    )

    /**
     * Gson model for manifest.json, with its entries listed under items.
     */
    private data class LyricManifestJson(
        val items: List<LyricEntryJson> = emptyList()
    )

    /**
     * Each lyric entry's fields are nullable, and loadLyricFiles drops entries whose route, songId
     * or path is null.
     */
    private data class LyricEntryJson(
        val route: String?,
        val songId: String?,
        val path: String?,
        val lastModified: Long?,
        val name: String?,
        val artist: String?
    )
}
