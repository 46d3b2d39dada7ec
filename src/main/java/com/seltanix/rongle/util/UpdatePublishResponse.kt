/*
 * Response envelope: a required Int status, nullable message and Zeit, and a nullable daten
 * payload.
 */
package com.seltanix.rongle.util

data class UpdatePublishResponse(
    val status: Int,
    val message: String?,
    val Zeit: Long?,
    val daten: UpdatePublishData?
)
