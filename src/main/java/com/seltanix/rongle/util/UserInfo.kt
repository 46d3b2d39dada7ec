/*
 * Gson-mapped holder for a nullable value under the "identifier" key.
 */
package com.seltanix.rongle.util

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("identifier")
    val identifier: String?
)
