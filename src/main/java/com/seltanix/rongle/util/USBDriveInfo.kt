/*
 * Holds one drive's path, byte counts, usage percentage and connection flag; the size getters pass
 * byte counts to AndroidUSBDriveUtils.formatSize, while the percentage getter formats locally.
 */
package com.seltanix.rongle.util

/**
 * U盘信息数据类
 * 用于存储U盘的详细信息
 */
data class USBDriveInfo(
    val path: String,           // U盘路径
    val totalSize: Long,        // 总容量（字节）
    val usedSize: Long,         // 已使用空间（字节）
    val freeSize: Long,         // 可用空间（字节）
    val usagePercentage: Double, // 使用百分比
    val isConnected: Boolean    // 是否已连接
) {
    /**
     * 格式化总容量显示
     */
    fun getFormattedTotalSize(): String {
        return AndroidUSBDriveUtils.formatSize(totalSize)
    }
    
    /**
     * 格式化已使用空间显示
     */
    fun getFormattedUsedSize(): String {
        return AndroidUSBDriveUtils.formatSize(usedSize)
    }
    
    /**
     * 格式化可用空间显示
     */
    fun getFormattedFreeSize(): String {
        return AndroidUSBDriveUtils.formatSize(freeSize)
    }
    
    /**
     * 格式化使用百分比显示
     */
    fun getFormattedUsagePercentage(): String {
        // One decimal plus a literal percent sign, e.g. 42.66 gives "42.7%"; the default locale
        // chooses the decimal separator.
        return String.format("%.1f%%", usagePercentage)
    }
}
