/*
 * Nullable details of an offered update (version, notes, download link, size, MD5), nested as
 * update_info in UpdatePublishData.
 */
package com.seltanix.rongle.util

data class UpdateInfo(
    val new_version: String?,
    val update_content: String?,
    val download_url: String?,
    val file_size: Long?,
    val file_md5: String?,
    val min_version: String?,
    val update_time: String?,
    val down_count: Long?
)
