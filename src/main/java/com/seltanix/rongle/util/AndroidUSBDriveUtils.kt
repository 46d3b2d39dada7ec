package com.seltanix.rongle.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import java.util.Locale

/**
 * U盘（可移除的外部存储卷）：是否已挂载、挂载路径与容量。
 */
object AndroidUSBDriveUtils {

    fun isUSBDriveConnected(context: Context): Boolean = getUSBDrivePaths(context).isNotEmpty()

    /** 已挂载的可移除存储卷根目录 */
    fun getUSBDrivePaths(context: Context): List<String> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val sm = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager ?: return emptyList()
            return sm.storageVolumes
                .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
                .mapNotNull { it.directory?.absolutePath }
        }
        // Android 11 以前存储卷不公开路径：从各卷的应用目录（<根>/Android/data/<包名>/files）取根目录
        return context.getExternalFilesDirs(null).filterNotNull()
            .filter { Environment.isExternalStorageRemovable(it) && Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }
            .map { it.absolutePath.substringBefore("/Android/") }
    }

    /** 总容量（字节），读取失败为 -1 */
    fun getTotalSize(path: String): Long = try { StatFs(path).totalBytes } catch (_: Exception) { -1L }

    /** 已用空间（字节），读取失败为 -1 */
    fun getUsedSize(path: String): Long = try {
        val stat = StatFs(path)
        stat.totalBytes - stat.availableBytes
    } catch (_: Exception) {
        -1L
    }

    /** 例如 1536 → "1.5 KB"，负数按 0 处理 */
    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.coerceAtLeast(0L).toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "${bytes.coerceAtLeast(0L)} B" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
