package com.seltanix.rongle.activity

import android.content.Context

/** 工具：dp 转 px */
private fun Float.dpToPx(context: Context): Float = this * context.resources.displayMetrics.density
