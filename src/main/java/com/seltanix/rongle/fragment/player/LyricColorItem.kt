package com.seltanix.rongle.fragment.player

/**
 * 维护 colorInt + isCustom，isCustom 为 true 表示“自定义”按钮
 */
data class LyricColorItem(
    val colorInt: Int?,      // 预设颜色的整形颜色；自定义项可为 null
    val isCustom: Boolean    // 是否为“自定义”按钮
)
