package com.seltanix.rongle.util

import com.google.gson.annotations.SerializedName

// 私有数据处理
data class LoginData(
    @SerializedName("id") val id: String?,
    @SerializedName("token") val token: String?,
    @SerializedName("timestamp") val timestamp: Long?
)
