package com.seltanix.rongle.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 常驻的后台服务，只为让进程保持在有服务运行的优先级；被系统回收后按 START_STICKY 重新创建。
 */
class KeepAliveService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null
}
