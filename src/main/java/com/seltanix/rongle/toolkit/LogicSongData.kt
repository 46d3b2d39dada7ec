/*
 * Gson model for song details; every field is nullable, since Gson leaves absent keys null.
 */
package com.seltanix.rongle.toolkit

import com.google.gson.annotations.SerializedName

data class LogicSongData(
    @SerializedName("name") val name: String?,
    @SerializedName("ar_name") val artistName: String?,
    @SerializedName("pic") val pic: String?,
    @SerializedName("url") val url: String?
)
