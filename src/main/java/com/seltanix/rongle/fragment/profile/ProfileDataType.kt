package com.seltanix.rongle.fragment.profile

/**
 * 我的页面状态 - 数据类型
 */
enum class ProfileDataType {
    /**
     * Which side's data the profile page shows: this device's or the opponent's.
     */
    LocalMachine,   // 本机数据
    Opponent        // 对手数据
}
