/*
 * Process-wide LiveData signals that tell observers to reload profile data or add newly listened
 * minutes. Each notify call sets the value directly on the main thread and uses postValue from any
 * other thread.
 */
package com.seltanix.rongle.fragment.profile

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * 个人信息更新中心
 * 当收听时长等KPI数据更新时，可通过此中心通知观察者刷新UI
 */
object ProfileUpdateCenter {
    val profileUpdatedLiveData = MutableLiveData<Unit>()
    val listenDurationIncrementLiveData = MutableLiveData<Long>()

    fun notifyProfileUpdated() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            profileUpdatedLiveData.value = Unit
        } else {
            profileUpdatedLiveData.postValue(Unit)
        }
    }

    fun notifyListenDurationIncrement(minutesAdded: Long) {
        // Zero or negative minutes are dropped, so observers only see positive increments.
        if (minutesAdded <= 0L) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listenDurationIncrementLiveData.value = minutesAdded
        } else {
            listenDurationIncrementLiveData.postValue(minutesAdded)
        }
    }
}
