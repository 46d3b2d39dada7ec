/*
 * Five severities declared from VERBOSE to ERROR; ordinal comparisons follow this order.
 */
package com.seltanix.rongle

enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
