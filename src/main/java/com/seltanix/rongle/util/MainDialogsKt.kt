@file:JvmName("MainDialogsKt")

package com.seltanix.rongle.util

import android.content.Context

/**
 * dp -> px
 */
internal fun Float.dpToPx(context: Context): Float =
    this * context.resources.displayMetrics.density
