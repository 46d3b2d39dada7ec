package com.seltanix.rongle.toolkit

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 把系统媒体库（MediaStore）里的音乐导入 [LocalAudioStore]（fileType "media_store"，songId 为媒体库 _ID），
 * 并把内嵌封面写到 <外部文件目录|files>/.AudioFlie/LocalCove/audio_<songId>。
 */
object LocalAudioImporter {

    private const val TAG = "LocalAudioImporter"
    private val started = AtomicBoolean(false)

    /** 每个进程只导入一次；在后台线程导入，完成后在主线程调用 onDone。 */
    fun startImportOnce(context: Context, onDone: () -> Unit) {
        if (!started.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        Thread {
            try {
                val added = importFromMediaStore(appContext)
                Log.d(TAG, "imported $added songs from MediaStore")
            } catch (e: Exception) {
                Log.w(TAG, "MediaStore import failed: ${e.message}")
            }
            Handler(Looper.getMainLooper()).post(onDone)
        }.start()
    }

    /** 把 path 文件的内嵌封面写成 audio_<songId>；没有封面时返回 false */
    fun exportCoverById(context: Context, songId: String, path: String): Boolean =
        writeCover(context, songId) { it.setDataSource(path) }

    fun deleteCoverById(context: Context, songId: String): Boolean =
        coverFile(context, songId).delete()

    private fun importFromMediaStore(context: Context): Int {
        val existing = LocalAudioStore.load(context)
        val knownIds = existing.filter { it.fileType == "media_store" }.map { it.songId }.toHashSet()
        var nextLocalId = (existing.maxOfOrNull { it.localId } ?: 0L) + 1L
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.SIZE
        )
        val newItems = mutableListOf<LocalAudioItem>()
        context.contentResolver.query(uri, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, null)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            while (c.moveToNext()) {
                val songId = c.getLong(idCol).toString()
                if (songId in knownIds) continue
                newItems.add(
                    LocalAudioItem(
                        localId = nextLocalId++,
                        songId = songId,
                        songName = c.getString(titleCol).orEmpty(),
                        songArtist = c.getString(artistCol) ?: "<unknown>",
                        fileType = "media_store",
                        audioSize = Formatter.formatFileSize(context, c.getLong(sizeCol))
                    )
                )
            }
        }
        // 同名歌曲只留第一首（mergeAndSave 再跳过库中已有的同名歌曲），只为真正存入的条目写封面
        val added = LocalAudioStore.mergeAndSave(context, newItems.distinctBy { it.songName.trim().lowercase() })
        if (added > 0) {
            val saved = LocalAudioStore.load(context).map { it.songId }.toHashSet()
            newItems.filter { it.songId in saved }.forEach { item ->
                val itemUri = ContentUris.withAppendedId(uri, item.songId.toLong())
                writeCover(context, item.songId) { it.setDataSource(context, itemUri) }
            }
        }
        return added
    }

    private fun coverFile(context: Context, songId: String): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(File(base, ".AudioFlie"), "LocalCove/audio_$songId")
    }

    private fun writeCover(context: Context, songId: String, source: (MediaMetadataRetriever) -> Unit): Boolean {
        val mmr = MediaMetadataRetriever()
        return try {
            source(mmr)
            val picture = mmr.embeddedPicture ?: return false
            val file = coverFile(context, songId)
            file.parentFile?.mkdirs()
            file.writeBytes(picture)
            true
        } catch (e: Exception) {
            Log.w(TAG, "cover of $songId not written: ${e.message}")
            false
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }
}
