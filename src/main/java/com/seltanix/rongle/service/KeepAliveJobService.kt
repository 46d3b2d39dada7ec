package com.seltanix.rongle.service

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * [KeepAliveUtil.scheduleKeepAliveWork] 排定的定时任务：唤醒进程并重新拉起 [KeepAliveService]。
 */
class KeepAliveJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        KeepAliveUtil.startKeepAliveService(applicationContext)
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false
}
