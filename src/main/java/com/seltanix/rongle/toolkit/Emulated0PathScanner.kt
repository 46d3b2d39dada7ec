package com.seltanix.rongle.toolkit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File

/**
 * 扫描内部共享存储（/storage/emulated/0）下的音频文件，并按大小、时长过滤。
 * 以 "." 开头的隐藏目录不进入。所有方法都是阻塞的，应在后台线程调用。
 */
object Emulated0PathScanner {

    sealed class ScanResult {
        object PermissionDenied : ScanResult()
        object NotFound : ScanResult()
        data class Success(val items: List<File>) : ScanResult()
    }

    private val AUDIO_EXTENSIONS = setOf("mp3", "flac", "wav", "m4a", "aac", "ogg", "opus", "wma", "ape", "amr")

    /** onProgress 收到每个找到的音频文件名 */
    fun scan(context: Context, onProgress: (String) -> Unit): ScanResult {
        if (!hasStoragePermission(context)) return ScanResult.PermissionDenied
        val root = Environment.getExternalStorageDirectory()
        if (root == null || !root.isDirectory) return ScanResult.NotFound
        val items = root.walkTopDown()
            .onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }
            .onEach { onProgress(it.name) }
            .toList()
        return ScanResult.Success(items)
    }

    /** 去掉小于 minBytes 字节的文件 */
    fun filterUnder100Kb(files: List<File>, minBytes: Long): List<File> =
        files.filter { it.length() >= minBytes }

    /** 去掉时长小于 minSeconds 秒的文件；读不出时长的保留。onProgress 收到正在检查的文件名 */
    fun filterUnder60Seconds(files: List<File>, minSeconds: Int, onProgress: (String) -> Unit): List<File> =
        files.filter { file ->
            onProgress(file.name)
            val seconds = durationSeconds(file)
            seconds == null || seconds >= minSeconds
        }

    fun hasStoragePermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

    private fun durationSeconds(file: File): Int? {
        try {
            val length = org.jaudiotagger.audio.AudioFileIO.read(file).audioHeader.trackLength
            if (length > 0) return length
        } catch (_: Exception) {
        }
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?.takeIf { it > 0 }?.let { ((it + 999) / 1000).toInt() }
        } catch (_: Exception) {
            null
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }
}
