package com.seltanix.rongle.photoview.model

import android.net.Uri

/** 相册中的一张图片（MediaStore Images）。dateAdded 为毫秒，bucketName 为所在文件夹。 */
data class Photo(
    val id: Long,
    val uri: Uri,
    val mimeType: String,
    val displayName: String,
    val bucketName: String,
    val dateAdded: Long
)
