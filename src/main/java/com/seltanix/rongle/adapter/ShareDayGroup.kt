/*
 * Holds one day's date label and the share records for that day.
 */
package com.seltanix.rongle.adapter

data class ShareDayGroup(
    val date: String,              // 显示的日期
    val records: List<ShareRecordUi> // 当天所有分享
)
