package com.seltanix.rongle.util

import android.content.BroadcastReceiver

/**
 * USB状态监听接口
 */
interface USBStateListener {
    /**
     * 广播接收器
     */
    var receiver: BroadcastReceiver

    /**
     * U盘插入回调
     * @param path 插入的U盘路径
     */
    fun onUSBInserted(path: String)

    /**
     * U盘移除回调
     */
    fun onUSBRemoved()
}
