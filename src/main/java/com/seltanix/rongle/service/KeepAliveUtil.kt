package com.seltanix.rongle.service

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 保活：启动常驻的 [KeepAliveService]，并用 JobScheduler 定时唤醒（[KeepAliveJobService] 再把服务拉起）。
 */
object KeepAliveUtil {

    private const val TAG = "KeepAliveUtil"
    private const val JOB_ID = 0x6B61

    private const val INTERVAL_MS = 15 * 60 * 1000L

    fun startKeepAliveService(context: Context) {
        try {
            context.startService(Intent(context, KeepAliveService::class.java))
        } catch (e: Exception) {
            // Android 8 起应用在后台时不允许启动服务，等下一次定时唤醒
            Log.w(TAG, "start keep-alive service failed: ${e.message}")
        }
    }

    /** 已排定时不重复排 */
    fun scheduleKeepAliveWork(context: Context) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        if (scheduler.allPendingJobs.any { it.id == JOB_ID }) return
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, KeepAliveJobService::class.java))
            .setPeriodic(INTERVAL_MS)
            .build()
        scheduler.schedule(job)
    }
}
