/*
 * Shows a right-side overlay file browser over external storage that lists folders plus JSON and
 * audio files. Each listing is built on a background thread and handed to the UI thread.
 * Navigation, refresh, folder creation, paste and delete all go through the shared currentDir and
 * reload via loadDirAsync. State lives in this singleton: the current folder, per-folder scroll
 * positions, the pending paste path and the active activity, context and adapter. show() must
 * therefore run before the menu works, and a later show() replaces what an earlier one set.
 */
package com.seltanix.rongle.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.seltanix.rongle.R
import com.seltanix.rongle.util.BmDialogUtil
import com.seltanix.rongle.util.MenuTools
import com.seltanix.rongle.util.StoragePermissionUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import java.util.Locale

object DocumentDialogs {

    enum class ImageType {
        DEFAULT
    }

    /**
     * Lowercase extensions accepted as audio by isSupportedFile; it lowercases the file's
     * extension first, so upper-case extensions still match.
     */
    private val supportedAudioExt: Set<String> = setOf(
        "mp3", "flac", "wav", "m4a", "aac", "ogg",
        "m"
    )
    /**
     * Source path handed to the latest show(); it is read later by the paste menu entry and by
     * pasteFromPendingPath.
     */
    private var pendingPastePath: String? = null

    // Renames "<stem>_<quality>.m" files to "<stem>.mp3" / "<stem>.flac" based on the quality tag.
    private fun transformMFileName(name: String): String {
        val dot = name.lastIndexOf('.')
        // A dot at index 0 counts as no extension, so a name like ".m" stays as it is.
        if (dot <= 0) return name
        val ext = name.substring(dot + 1)
        if (!ext.equals("m", ignoreCase = true)) return name

        // Example: for "song_320kmp3.m" the dot is at 12 and the underscore at 4, the tag
        // "320kmp3" maps to mp3, and the result is "song.mp3". The underscore must sit at least
        // two characters before the dot so the tag is not empty; "song_.m" is returned unchanged.
        val us = name.lastIndexOf('_')
        if (us < 0 || us >= dot - 1) return name

        val tag = name.substring(us + 1, dot).trim().lowercase(Locale.ROOT)
        // An unknown tag leaves the whole name unchanged, including the ".m" extension.
        val newExt = when (tag) {
            "128kmp3" -> "mp3"
            "2000kflac" -> "flac"
            "192kmp3" -> "mp3"
            "320kmp3" -> "mp3"
            "standard" -> "mp3"
            "exhigh" -> "mp3"
            "lossless" -> "flac"
            "hires" -> "flac"
            "jyeffect" -> "mp3"
            "jymaster" -> "flac"
            "sky" -> "mp3"
            else -> null
        } ?: return name

        return name.substring(0, us) + "." + newExt
    }

    /**
     * Asks the media scanner to index newly pasted files. Duplicate paths are removed before the
     * call, and an empty list skips it.
     */
    private fun scanNewFiles(context: Context, paths: List<String>) {
        if (paths.isEmpty()) return
        MediaScannerConnection.scanFile(context, paths.distinct().toTypedArray(), null, null)
    }

    /**
     * Scroll state of one folder: the adapter index of the first visible row and that row's top
     * offset in pixels, stored in scrollPosMap under the folder's absolute path.
     */
    private data class ScrollPos(val firstVisible: Int, val offsetTop: Int)
    private val scrollPosMap = LinkedHashMap<String, ScrollPos>()

    @SuppressLint("SimpleDateFormat")
    private fun formatDateTime(millis: Long): String {
        /**
         * The pattern gives a two-digit year plus hours and minutes. Any formatting failure yields
         * an empty string, so binding a row never throws here.
         */
        return try {
            val sdf = java.text.SimpleDateFormat("yy-MM-dd HH:mm", Locale.getDefault())
            sdf.format(Date(millis))
        } catch (_: Exception) { "" }
    }

    /**
     * Divides by 1024 per step and keeps one decimal: 1536 bytes becomes 1.5KB and 1023 stays
     * 1023B, and a negative size gives an empty string. The decimal mark follows the default
     * locale.
     */
    private fun formatFileSize(bytes: Long): String {
        if (bytes < 0) return ""
        if (bytes < 1024) return bytes.toString() + "B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1fKB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(Locale.getDefault(), "%.1fMB", mb)
        val gb = mb / 1024.0
        return String.format(Locale.getDefault(), "%.1fGB", gb)
    }

    /**
     * Opens the browser overlay. pastePath is kept for the paste menu entry, and startPath picks
     * the first folder; a file path opens its parent folder. The activity and context are stored
     * so the menu can reach them later.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun show(activity: FragmentActivity, pastePath: String? = null, startPath: String? = null) {
        val context = activity
        pendingPastePath = pastePath
        menuActivity = activity
        menuContext = context
        
        val builder = TipsDialogBuilder(context)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setBackgroundDimAmount(0.4f)
            .setRightTranslateOnlyEnabled(true)
            .setRightSmoothDuration(300,300)
            .setView(R.layout.document_dialog) { view ->
                val ivSidebar = view.findViewById<ImageView>(R.id.iv_end)
                val ivMenu = view.findViewById<ImageView>(R.id.iv_more)
                val refreshLayout = view.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                val rv = view.findViewById<RecyclerView>(R.id.rvFileList)
                rv.layoutManager = LinearLayoutManager(view.context)
                
                // Declared lateinit before assignment because the click callbacks passed to the
                // constructor refer back to this same adapter.
                lateinit var adapter: FileListAdapter
                // Each navigation saves the scroll position of the folder being left and restores
                // the one remembered for the target, if there is one.
                adapter = FileListAdapter(
                    onFolderClick = { dir ->
                        val prev = currentDir
                        saveScrollPos(prev, rv)
                        currentDir = dir
                        val target = scrollPosMap[dir.absolutePath]
                        loadDirAsync(activity, context, adapter, target)
                    },
                    onFileClick = { file -> 
                        copyToClipboard(context, file.absolutePath)
                        Toast.makeText(context, "已复制路径", Toast.LENGTH_SHORT).show()
                    },
                    onItemLongClick = { file ->
                        showDeleteDialog(activity, context, adapter, file)
                    }
                )
                // loadDirAsync calls this after setData, so a remembered position is applied once
                // the new rows exist.
                adapter.restoreScroll = { pos -> applyScrollPos(rv, pos) }
                rv.adapter = adapter

                // Published for showMoreMenu, which only receives the anchor view.
                menuAdapter = adapter

                refreshLayout.setEnableLoadMore(false)
                refreshLayout.setEnableOverScrollDrag(true)
                refreshLayout.setEnableOverScrollBounce(true)
                refreshLayout.setDisableContentWhenRefresh(false)
                refreshLayout.setEnableHeaderTranslationContent(true)
                refreshLayout.setEnablePureScrollMode(false)
                refreshLayout.setEnableNestedScroll(true)
                // Both header colors use the same translucent resource, and they are applied only
                // when the header is a MaterialHeader.
                refreshLayout.refreshHeader?.let { (it as? MaterialHeader)?.setColorSchemeColors(
                    ContextCompat.getColor(context, R.color.translucent_0), ContextCompat.getColor(context, R.color.translucent_0))
                }
                refreshLayout.setOnRefreshListener { r ->
                    saveScrollPos(currentDir, rv)
                    // Reloads without an explicit scroll restore. onComplete ends the refresh
                    // animation and plays haptic feedback, and it runs even when the result is
                    // dropped because the folder changed.
                    loadDirAsync(activity, context, adapter, restoreScroll = null) {
                        r.finishRefresh()
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    }
                }

                // Acts as an up button: it moves to the parent folder and restores that folder's
                // scroll position. With no readable parent, for example at the filesystem root, it
                // closes the overlay instead.
                ivSidebar.setOnClickListener {
                    val curDir = currentDir
                    saveScrollPos(curDir, rv)
                    val parent = curDir?.parentFile
                    if (parent != null && parent.exists() && parent.canRead()) {
                        currentDir = parent
                        val target = scrollPosMap[parent.absolutePath]
                        loadDirAsync(activity, context, adapter, target)
                    } else {
                        TipsOverlayManager.dismiss()
                    }
                }

                ivMenu.setOnClickListener { showMoreMenu(ivMenu, ImageType.DEFAULT) }

                // currentDir is set before the permission check so both the delayed load and the
                // menu see the chosen start folder.
                currentDir = resolveStartDir(startPath)
                StoragePermissionUtil.ensureAllFilesAccess(activity, {
                    val s = currentDir?.absolutePath?.let { scrollPosMap[it] }
                    // The delayed load runs only if this dialog still owns the shared state. If
                    // show() is called again within the 300 ms, menuAdapter is replaced and this
                    // stale load is skipped.
                    view.postDelayed({
                        if (menuActivity == activity && menuAdapter === adapter) {
                            loadDirAsync(activity, context, adapter, s)
                        }
                    }, 300)
                }, {
                    // Without storage permission the overlay closes right away.
                    Toast.makeText(context, "未授予存储权限，无法浏览文件", Toast.LENGTH_SHORT).show()
                    TipsOverlayManager.dismiss()
                })
            }
            .setPosition(TipsDialogPosition.RIGHT)

        builder.show()
    }

    private fun getDefaultStartDir(): File = Environment.getExternalStorageDirectory()

    private fun resolveStartDir(startPath: String?): File {
        // A null or blank path falls back to the storage root. So does a folder that is missing or
        // unreadable, and any exception from File.
        val p = startPath?.takeIf { it.isNotBlank() } ?: return getDefaultStartDir()
        return try {
            val f = File(p)
            val d = if (f.isDirectory) f else f.parentFile
            if (d != null && d.exists() && d.canRead()) d else getDefaultStartDir()
        } catch (_: Exception) { getDefaultStartDir() }
    }

    private fun loadDirAsync(
        activity: FragmentActivity,
        context: Context,
        adapter: FileListAdapter,
        restoreScroll: ScrollPos? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // Falls back to the storage root when no folder is current, and records that choice so
        // later callers read the same value.
        val dir = currentDir ?: getDefaultStartDir()
        currentDir = dir
        Thread {
            val items = try {
                // listFiles returns null for a missing or unreadable folder; that becomes an empty
                // list and, below, an empty-folder toast.
                val files = dir.listFiles()?.toList().orEmpty()
                // Drops unreadable entries, .git folders and files that are neither JSON nor
                // audio. It then sorts folders before files, with names compared
                // case-insensitively, so "B" (a folder) lists before "a.mp3".
                val sorted = files
                    .filter { it.exists() && it.canRead() }
                    .filter { !(it.isDirectory && it.name == ".git") }
                    .filter { it.isDirectory || isSupportedFile(it) }
                    .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
                sorted
            } catch (_: Exception) { emptyList<File>() }
            activity.runOnUiThread {
                // If the user navigated while the listing ran, currentDir no longer equals dir.
                // The result is then discarded so it cannot overwrite the newer folder's rows, and
                // onComplete still runs so a pending refresh finishes.
                if (currentDir != dir) {
                    onComplete?.invoke()
                    return@runOnUiThread
                }
                adapter.setData(items)
                if (restoreScroll != null) {
                    adapter.restoreScroll?.invoke(restoreScroll)
                }
                if (items.isEmpty()) {
                    Toast.makeText(context, "目录为空或无权限：${dir.absolutePath}", Toast.LENGTH_SHORT).show()
                }
                onComplete?.invoke()
            }
        }.start()
    }

    /**
     * Records nothing when no folder is current or no row is visible (index -1). The offset is the
     * first visible row's top edge, which is negative when that row is partly scrolled off.
     */
    private fun saveScrollPos(dir: File?, rv: RecyclerView) {
        if (dir == null) return
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        if (first < 0) return
        val v = lm.findViewByPosition(first)
        val offset = v?.top ?: 0
        scrollPosMap[dir.absolutePath] = ScrollPos(first, offset)
    }

    /**
     * scrollToPositionWithOffset puts the saved index back at the saved offset; a layout manager
     * that is not linear is ignored.
     */
    private fun applyScrollPos(rv: RecyclerView, pos: ScrollPos) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        lm.scrollToPositionWithOffset(pos.firstVisible, pos.offsetTop)
    }

    /**
     * Directories are rejected here; the listing admits them through its own check before calling
     * this.
     */
    private fun isSupportedFile(f: File): Boolean {
        if (!f.isFile) return false
        val ext = f.extension.lowercase(Locale.ROOT)
        return ext == "json" || supportedAudioExt.contains(ext)
    }

    /**
     * Stores the path as plain text labelled "path", replacing the current clipboard content.
     */
    private fun copyToClipboard(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("path", text)
        cm.setPrimaryClip(clip)
    }

    private fun getClipboardText(context: Context): String {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return ""
        if (clip.itemCount <= 0) return ""
        val item = clip.getItemAt(0)
        return item.coerceToText(context)?.toString() ?: ""
    }

    /**
     * Renders File entries and forwards taps. Navigation and file actions are left to the
     * callbacks that show() supplies.
     */
    private class FileListAdapter(
        private val onFolderClick: (File) -> Unit,
        private val onFileClick: (File) -> Unit,
        private val onItemLongClick: ((File) -> Unit)? = null
    ) : RecyclerView.Adapter<FileListAdapter.VH>() {

        /**
         * Set by show() to apply a ScrollPos to its RecyclerView; loadDirAsync invokes it after
         * setData.
         */
        var restoreScroll: ((ScrollPos) -> Unit)? = null

        private val items: MutableList<File> = ArrayList()

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.icon)
            val title: TextView = itemView.findViewById(R.id.folder_name)
            val sub: TextView = itemView.findViewById(R.id.folder_time)
            val size: TextView = itemView.findViewById(R.id.file_size)
        }

        /**
         * Replaces every row at once, because each folder load swaps the entire list.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setData(list: List<File>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val f = items[position]
            // A File with an empty name, such as the filesystem root, shows its absolute path
            // instead.
            holder.title.text = f.name.ifEmpty { f.absolutePath }

            val colorT0 = ContextCompat.getColor(holder.itemView.context, R.color.t_0)

            if (f.isDirectory) {
                holder.icon.setImageResource(R.drawable.folder)
                // Folder icons get a tint and file icons clear it below, because recycled holders
                // would otherwise keep the folder tint.
                holder.icon.setColorFilter(colorT0)
                holder.sub.text = "文件夹"
                holder.size.text = ""
            } else {
                val ext = f.extension.lowercase(Locale.ROOT)
                // lastModified and length are read on the UI thread each time a file row is bound.
                holder.sub.text = formatDateTime(f.lastModified())
                holder.size.text = formatFileSize(f.length())
                // Every file that is not JSON gets the audio icon, since the listing only admits
                // JSON and audio files.
                if (ext == "json") {
                    holder.icon.setImageResource(R.drawable.json)
                    holder.icon.colorFilter = null
                } else {
                    holder.icon.setImageResource(R.drawable.audio)
                    holder.icon.colorFilter = null
                }
            }

            holder.itemView.setOnClickListener {
                if (f.isDirectory) onFolderClick(f) else onFileClick(f)
            }
            // Returns true so the long press is consumed and no ordinary click follows, even when
            // no long-click callback is set.
            holder.itemView.setOnLongClickListener {
                onItemLongClick?.invoke(f)
                true
            }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Folder shown by the browser. It stays null until show() resolves the start folder, and
     * loads, folder creation and paste fall back to the storage root while it is null.
     */
    private var currentDir: File? = null

    /**
     * Captured by show() for showMoreMenu; they always refer to the latest dialog.
     */
    private var menuActivity: FragmentActivity? = null
    private var menuContext: Context? = null
    private var menuAdapter: FileListAdapter? = null

    private fun showMoreMenu(anchor: View, type: ImageType) {
        // Does nothing if show() has not yet stored its activity, context and adapter.
        val activity = menuActivity ?: return
        val context = menuContext ?: return
        val adapter = menuAdapter ?: return

        val tools = MenuTools(context, R.menu.more_menu)
        tools.setCardWidth(160)
        tools.setCardElevation(0)
        tools.setCardCornerRadius(8)
        tools.setTextSize(15)
        tools.setOnItemClickListener { index, itemInfo ->
            when (index) {
                0 -> showCreateFolderDialog(activity, context, adapter)
                1 -> {
                    val srcName = pendingPastePath?.let { runCatching { File(it).name }.getOrNull() }
                    val dstName = (currentDir ?: getDefaultStartDir()).name
                    // The message names both source and destination when both are known. It names
                    // only the source when the destination name is blank, as for the root, whose
                    // name is empty, and otherwise names neither.
                    val message = when {
                        !srcName.isNullOrBlank() && !dstName.isNullOrBlank() ->
                            "确定要粘贴${srcName}到${dstName}目录吗？"
                        !srcName.isNullOrBlank() ->
                            "确定要粘贴${srcName}吗？"
                        else -> "确定要粘贴吗？"
                    }
                    BmDialogUtil.show(
                        activity,
                        true,
                        title = "粘贴确认",
                        message = message,
                        onConfirmClick = { pasteFromPendingPath(activity, context, adapter) }
                    )
                }
            }
        }
        tools.openMenu(anchor)
    }

    private fun showCreateFolderDialog(activity: FragmentActivity, context: Context, adapter: FileListAdapter) {
        val til = com.google.android.material.textfield.TextInputLayout(context).apply {
            hint = "文件夹名称"
            boxBackgroundMode = com.google.android.material.textfield.TextInputLayout.BOX_BACKGROUND_OUTLINE
            // The corner radius and padding are converted from dp to pixels with the top-level
            // dpToPx.
            val r = dpToPx(18f, context)
            setBoxCornerRadii(r, r, r, r)
        }
        val et = com.google.android.material.textfield.TextInputEditText(til.context)
        til.addView(et, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        val container = android.widget.FrameLayout(context).apply {
            val lr = dpToPx(22f, context).toInt()
            val tb = dpToPx(10f, context).toInt()
            setPadding(lr, tb, lr, tb)
            addView(til, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
            .setTitle("创建文件夹")
            .setView(container)
            .setNegativeButton("取消") { d, _ -> d.dismiss() }
            .setPositiveButton("创建") { d, _ ->
                d.dismiss()
                // The name is trimmed, and an empty result is refused before any thread starts.
                val name = et.text?.toString()?.trim().orEmpty()
                if (name.isEmpty()) {
                    Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val parent = currentDir ?: getDefaultStartDir()
                Thread {
                    val target = File(parent, name)
                    // mkdirs also creates intermediate folders if the name contains separators. An
                    // existing target counts as a failure, so the toast reports it.
                    val ok = try { if (!target.exists()) target.mkdirs() else false } catch (_: Exception) { false }
                    activity.runOnUiThread {
                        if (ok) {
                            Toast.makeText(context, "创建成功", Toast.LENGTH_SHORT).show()
                            // On success the current folder reloads at its remembered scroll
                            // position.
                            val s = currentDir?.absolutePath?.let { scrollPosMap[it] }
                            loadDirAsync(activity, context, adapter, s)
                        } else {
                            Toast.makeText(context, "创建失败（可能已存在）", Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * Checks run on the UI thread before any copying: the source path must be readable, and the
     * destination folder must exist and be writable.
     */
    private fun pasteFromPendingPath(activity: FragmentActivity, context: Context, adapter: FileListAdapter) {
        val srcPath = pendingPastePath?.trim().orEmpty()
        if (srcPath.isEmpty()) {
            Toast.makeText(context, "未获取到待粘贴路径", Toast.LENGTH_SHORT).show()
            return
        }
        val srcFile = File(srcPath)
        if (!srcFile.exists() || !srcFile.canRead()) {
            Toast.makeText(context, "无效路径：$srcPath", Toast.LENGTH_SHORT).show()
            return
        }
        val parent = currentDir ?: getDefaultStartDir()
        if (!parent.exists() || !parent.canWrite()) {
            Toast.makeText(context, "当前目录不可写", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            val created =
                try {
                    // The top-level name goes through transformMFileName and then gets a _copyN
                    // suffix on a clash. A folder copy returns every file path written, and a
                    // single file returns a one-entry list.
                    val targetName = transformMFileName(srcFile.name)
                    val target = resolveNonConflictTarget(parent, targetName)
                    if (srcFile.isDirectory) {
                        copyDirRecursive(srcFile, target)
                    } else {
                        copyFile(srcFile, target)
                        listOf(target.absolutePath)
                    }
                } catch (_: Exception) { null }
            // Any exception makes created null, so the paste is reported as failed and nothing is
            // scanned.
            val ok = created != null
            val scanPaths = created ?: emptyList()
            activity.runOnUiThread {
                if (ok) {
                    // Only file paths are scanned; folders are never added to the list.
                    scanNewFiles(context, scanPaths)
                    Toast.makeText(context, "粘贴成功", Toast.LENGTH_SHORT).show()
                    val s = currentDir?.absolutePath?.let { scrollPosMap[it] }
                    loadDirAsync(activity, context, adapter, s)
                } else {
                    Toast.makeText(context, "粘贴失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Adds _copy1, _copy2 and so on before the extension until a free name is found. With a.mp3
     * and a_copy1.mp3 present, a_copy2.mp3 is returned. A name whose only dot is at index 0 gets
     * the suffix at the end.
     */
    private fun resolveNonConflictTarget(destDir: File, name: String): File {
        val base = File(destDir, name)
        if (!base.exists()) return base
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 1
        var candidate: File
        while (true) {
            val n = stem + "_copy" + i + ext
            candidate = File(destDir, n)
            if (!candidate.exists()) break
            i++
        }
        return candidate
    }

    /**
     * Streams in 64 KiB blocks after creating any missing parent folders. An existing dest would
     * be overwritten, so every caller first picks a free name with resolveNonConflictTarget.
     */
    private fun copyFile(src: File, dest: File) {
        dest.parentFile?.mkdirs()
        FileInputStream(src).use { input ->
            FileOutputStream(dest).use { output ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 at end of stream; a result of 0 also ends the loop.
                    if (n <= 0) break
                    output.write(buf, 0, n)
                }
                output.flush()
            }
        }
    }

    /**
     * Entry point that collects the absolute path of every file written under destDir.
     */
    private fun copyDirRecursive(srcDir: File, destDir: File): List<String> {
        val out = ArrayList<String>()
        copyDirRecursive(srcDir, destDir, out)
        return out
    }

    private fun copyDirRecursive(srcDir: File, destDir: File, outPaths: MutableList<String>) {
        // Resolves the canonical destination root once, for the self-copy check in the recursive
        // overload.
        copyDirRecursive(srcDir, destDir, outPaths, destDir.canonicalFile)
    }

    private fun copyDirRecursive(srcDir: File, destDir: File, outPaths: MutableList<String>, root: File) {
        // The destination folder is created even when the source cannot be listed; in that case
        // the copy ends with no files.
        if (!destDir.exists()) destDir.mkdirs()
        val children = srcDir.listFiles() ?: return
        for (ch in children) {
            // Skips the child that is the destination itself, so pasting a folder into its own
            // subtree does not copy the new copy over and over.
            if (ch.isDirectory && ch.canonicalFile == root) continue
            if (ch.isDirectory) {
                // Subfolders keep their names and merge into any existing folder of that name;
                // only files get non-conflicting names.
                val sub = File(destDir, ch.name)
                copyDirRecursive(ch, sub, outPaths, root)
            } else {
                val targetName = transformMFileName(ch.name)
                val target = resolveNonConflictTarget(destDir, targetName)
                copyFile(ch, target)
                outPaths.add(target.absolutePath)
            }
        }
    }

    /**
     * A protected path is refused before any dialog appears. Otherwise deletion runs on a
     * background thread after confirmation, and the folder reloads on success.
     */
    private fun showDeleteDialog(activity: FragmentActivity, context: Context, adapter: FileListAdapter, target: File) {
        if (isProtectedPath(target)) {
            Toast.makeText(context, "该目录受保护，无法删除", Toast.LENGTH_SHORT).show()
            return
        }
        val title = if (target.isDirectory) "删除文件夹" else "删除文件"
        val message = "确定要删除 ${target.name} 吗？"
        com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消") { d, _ -> d.dismiss() }
            .setPositiveButton("删除") { d, _ ->
                d.dismiss()
                Thread {
                    val ok = try {
                        deleteRecursive(target)
                    } catch (_: Exception) { false }
                    activity.runOnUiThread {
                        Toast.makeText(context, if (ok) "删除成功" else "删除失败", Toast.LENGTH_SHORT).show()
                        if (ok) {
                            val s = currentDir?.absolutePath?.let { scrollPosMap[it] }
                            loadDirAsync(activity, context, adapter, s)
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * Works depth-first, so each folder is empty by the time it is deleted. The first failure
     * stops the walk, so part of a tree may already be gone, and a path that no longer exists
     * counts as success.
     */
    private fun deleteRecursive(f: File): Boolean {
        if (isProtectedPath(f)) return false
        if (!f.exists()) return true
        if (f.isDirectory) {
            // A folder that cannot be listed is treated as empty; its own delete then fails if it
            // still has contents.
            val children = f.listFiles() ?: emptyArray()
            for (c in children) {
                val ok = deleteRecursive(c)
                if (!ok) return false
            }
        }
        return f.delete()
    }

    /**
     * Compares canonical paths, so symlinked or relative forms of the fixed folder under external
     * storage still match. The separator added to the prefix keeps a sibling whose name merely
     * starts with the same text from matching.
     */
    private fun isProtectedPath(f: File): Boolean {
        val base = File(Environment.getExternalStorageDirectory(), ".SponsorMusic")
        val baseCanon = try { base.canonicalFile.absolutePath } catch (_: Exception) { base.absolutePath }
        val targetCanon = try { f.canonicalFile.absolutePath } catch (_: Exception) { f.absolutePath }
        if (targetCanon == baseCanon) return true
        val prefix = baseCanon + File.separator
        return targetCanon.startsWith(prefix)
    }
}

/**
 * Multiplies by the display density: 18 dp at density 2.0 is 36 px.
 */
fun dpToPx(dp: Float, context: Context): Float {
    return dp * context.resources.displayMetrics.density
}

/** 工具：dp 转 px */
@JvmName("floatDpToPx") // same JVM signature as dpToPx(Float, Context) above
private fun Float.dpToPx(context: Context): Float = this * context.resources.displayMetrics.density
