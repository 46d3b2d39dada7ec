/*
 * Gson model for the lyric payload; lyric may be null.
 */
package com.seltanix.rongle.toolkit

import com.google.gson.annotations.SerializedName

data class LogicLyricData(
    @SerializedName("lyric") val lyric: String?
)
