/*
 * Deletes a playlist through PlayListHelper and shows the outcome in the detail panel. On success
 * it notifies library listeners and then closes the panel. On error it dismisses the progress
 * dialog and shows a message.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.seltanix.rongle.fragment.library.LibraryPlaylistEvents
import com.seltanix.rongle.kioem.PlayListHelper

internal class DeletePlaylist(
    private val userId: String,
    private val token: String,
    private val pid: String,
    private val panel: PlaylistDetailPanel,
    private val ctx: Context,
) {
    suspend fun run() {
        when (val result = PlayListHelper.deletePlaylist(userId, token, pid)) {
            is PlayListHelper.ApiResult.Success -> {
                // This fires only if a listener is registered, and it runs before the delayed
                // close.
                LibraryPlaylistEvents.onPlaylistSongsChanged?.invoke(pid, "Rongle")
                val mainHandler = Handler(Looper.getMainLooper())
                // Posting to the main looper puts the dismiss, close and toast on the main thread
                // 300 ms later, whatever dispatcher run() resumed on.
                mainHandler.postDelayed({
                    panel.dismissDeletingDialog()
                    panel.closeDetail()
                    Toast.makeText(ctx, "歌单已删除", Toast.LENGTH_SHORT).show()
                }, 300)
            }
            is PlayListHelper.ApiResult.Error -> {
                panel.dismissDeletingDialog()
                // A null message falls back to the default failure text.
                Toast.makeText(ctx, result.message ?: "删除歌单失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
