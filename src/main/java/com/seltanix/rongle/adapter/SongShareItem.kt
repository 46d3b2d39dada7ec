package com.seltanix.rongle.adapter

// 数据类：Item 的结构
data class SongShareItem(val iconRes: Int, val name: String)
