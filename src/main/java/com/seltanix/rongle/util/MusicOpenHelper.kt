package com.seltanix.rongle.util

import android.content.Context

/**
 * Scales by screen density. For example, 8f at density 2.75 gives 22f.
 */
internal fun Float.dpToPx(context: Context): Float {
    return this * context.resources.displayMetrics.density
}
