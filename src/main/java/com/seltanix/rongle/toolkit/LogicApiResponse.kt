/*
 * Gson model for a song lookup reply; the song details sit under the daten key.
 */
package com.seltanix.rongle.toolkit

import com.google.gson.annotations.SerializedName

data class LogicApiResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("Zeit") val zeit: Long?,
    @SerializedName("daten") val daten: LogicSongData?
)
