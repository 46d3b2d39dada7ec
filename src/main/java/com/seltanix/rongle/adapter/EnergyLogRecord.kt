/*
 * Carries one energy log entry, whose source, notes, energyValue and time fields EnergyLogAdapter
 * reads to build a row.
 */
package com.seltanix.rongle.adapter

data class EnergyLogRecord(
    // 来源：punch / invite
    val source: String,
    val sourceId: Int,
    val userId: String,
    val otherUserId: Int?,
    val eventDate: String,
    val eventTime: String,
    val energyValue: Int,
    val otherEnergyValue: Int?,
    val inviteCode: String?,
    val notes: String?,
    val createTime: String
)
