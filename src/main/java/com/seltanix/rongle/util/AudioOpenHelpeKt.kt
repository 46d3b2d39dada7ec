/*
 * Converts a dp Float to pixels by multiplying it by the context's display density.
 */
package com.seltanix.rongle.util

import android.content.Context

internal fun Float.dpToPxAudioOpen(context: Context): Float {
    val density = context.resources.displayMetrics.density
    return this * density
}
