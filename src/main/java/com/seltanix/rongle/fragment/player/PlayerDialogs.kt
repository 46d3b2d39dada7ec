package com.seltanix.rongle.fragment.player

import android.content.Context

/**
 * Multiplies dp by screen density, e.g. 8f at density 2.5 gives 20f.
 */
internal fun Float.dpToPx(context: Context): Float =
    this * context.resources.displayMetrics.density
