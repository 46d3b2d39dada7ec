package com.seltanix.rongle.photoview.model

import android.net.Uri

/** 图片文件夹：名称、图片数与封面（第一张图片）。 */
data class PhotoFolder(
    val name: String,
    val photoCount: Int,
    val coverPhoto: Uri?
)
