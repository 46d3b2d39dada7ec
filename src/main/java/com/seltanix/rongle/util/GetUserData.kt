/*
 * Gson model holding optional user and extra objects from matching JSON keys.
 */
package com.seltanix.rongle.util

import com.google.gson.annotations.SerializedName

data class GetUserData(
    @SerializedName("user")
    val user: UserInfo?,  // nullable

    @SerializedName("extra")
    val extra: UserExtra? // nullable
)
