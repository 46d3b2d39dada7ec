/*
 * Holds logging settings with defaults: 1000 entries per file, ten files, directory "bm_logs".
 */
package com.seltanix.rongle

import java.util.Locale

data class LogConfig(
    val maxLogsPerFile: Int = 1000,
    val maxFiles: Int = 10,
    val directoryName: String = "bm_logs",
    val dateFormat: String = "yyyy-MM-dd HH:mm:ss.SSS",
    val locale: Locale = Locale.getDefault()
)
