/*
 * Gson-mapped login time and timestamp, either of which may be null.
 */
package com.seltanix.rongle.util

import com.google.gson.annotations.SerializedName

data class UserExtra(
    @SerializedName("login_time")
    val loginTime: String?,
    @SerializedName("timestamp")
    val timestamp: Long?
)
