/*
 * Gson model for a lyric reply, same envelope as LogicApiResponse but holding LogicLyricData.
 */
package com.seltanix.rongle.toolkit

import com.google.gson.annotations.SerializedName

data class LogicLyricResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("Zeit") val zeit: Long?,
    @SerializedName("daten") val daten: LogicLyricData?
)
