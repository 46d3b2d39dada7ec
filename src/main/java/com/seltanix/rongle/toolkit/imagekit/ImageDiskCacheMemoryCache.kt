/*
 * Holds image bytes in an LRU cache whose 20 MB budget is counted in bytes, since each entry's
 * size is its array length.
 */
package com.seltanix.rongle.toolkit.imagekit

import androidx.collection.LruCache

/**
 * 内存缓存，大小限制为20MB，按字节数计算条目大小
 */
internal class ImageDiskCacheMemoryCache : LruCache<String, ByteArray>(20 * 1024 * 1024) {  // 20MB
    override fun sizeOf(key: String, value: ByteArray): Int {
        return value.size
    }

    override fun entryRemoved(evicted: Boolean, key: String, oldValue: ByteArray, newValue: ByteArray?) {
        // 内存缓存被移除
    }
}
