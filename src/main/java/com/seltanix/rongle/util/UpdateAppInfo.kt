/*
 * Nullable app id, name and version, nested as app_info in UpdatePublishData.
 */
package com.seltanix.rongle.util

data class UpdateAppInfo(
    val appid: Int?,
    val app_name: String?,
    val app_version: String?
)
