/*
 * Deletes a playlist through PlayListHelper and updates the detail screen from the result. Success
 * notifies the library listener first, then after 300 ms closes the deleting dialog and the detail
 * page and toasts. Error closes the dialog at once and toasts the message.
 */
package com.seltanix.rongle.fragment

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.seltanix.rongle.fragment.library.LibraryPlaylistEvents
import com.seltanix.rongle.kioem.PlayListHelper

class PlaylistDeleter(
    private val userId: String,
    private val token: String,
    private val pid: String,
    private val fragment: PlaylistDetailFragment,
    private val ctx: Context
) {
    suspend fun run() {
        when (val r = PlayListHelper.deletePlaylist(userId, token, pid)) {
            is PlayListHelper.ApiResult.Success -> {
                // 先通知资料库刷新，再延迟关闭弹窗与详情页。
                LibraryPlaylistEvents.onPlaylistSongsChanged
                    ?.invoke(pid, "Rongle")
                // If no listener is registered, the notification is skipped. The close steps are
                // posted to the main looper, so they reach the main thread whatever dispatcher
                // run() was called on.
                Handler(Looper.getMainLooper()).postDelayed({
                fragment.dismissDeletingDialog()
                fragment.closeDetail()
                Toast.makeText(ctx, "歌单已删除", Toast.LENGTH_SHORT).show()
                }, 300)
            }
            is PlayListHelper.ApiResult.Error -> {
                // Unlike the success path, these calls are not posted, so they run on whichever
                // thread called run().
                fragment.dismissDeletingDialog()
                Toast.makeText(ctx, r.message ?: "删除歌单失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
