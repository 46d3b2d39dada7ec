/*
 * Nullable update-check payload; force_update and update_info default to null when absent.
 */
package com.seltanix.rongle.util

data class UpdatePublishData(
    val has_update: Boolean?,
    val force_update: Boolean? = null,
    val current_version: String?,
    val app_info: UpdateAppInfo?,
    val update_info: UpdateInfo? = null
)
