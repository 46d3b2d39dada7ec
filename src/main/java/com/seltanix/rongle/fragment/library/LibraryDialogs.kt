package com.seltanix.rongle.fragment.library

import android.content.Context

/**
 * 扩展函数：把 dp 转成 px
 */
fun Float.dpToPx(context: Context): Float {
    // Multiplies by screen density; e.g. 16dp at density 2.0 gives 32px.
    return this * context.resources.displayMetrics.density
}
