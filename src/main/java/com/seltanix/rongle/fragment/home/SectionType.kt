/*
 * Defines five fixed section kinds as a closed set of constants.
 */
package com.seltanix.rongle.fragment.home

enum class SectionType {
    RECENT,
    HEARTBEAT,
    RECOMMEND,
    TIKTOK,
    HOT
}
