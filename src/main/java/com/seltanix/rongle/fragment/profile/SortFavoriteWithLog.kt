/*
 * Runs PlayListHelper.sortFavorite and logs any Exception instead of rethrowing it, so callers
 * carry on whether or not the reorder succeeded.
 */
package com.seltanix.rongle.fragment.profile

import android.util.Log
import com.seltanix.rongle.kioem.PlayListHelper

/**
 * 带日志的排序方法
 */
internal suspend fun sortFavoriteWithLog(userId: String, token: String, playlistId: String, orderJson: String) {
    try {
        PlayListHelper.sortFavorite(userId, token, playlistId, orderJson)
    } catch (e: Exception) {
        Log.w("BatchEditor", "sortFavorite failed: " + e.message)
    }
}
