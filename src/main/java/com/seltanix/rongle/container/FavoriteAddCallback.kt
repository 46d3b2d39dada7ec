/*
 * Handles the result of adding the playlist to favorites. Success sets the panel's flag and
 * switches the button to its remove state, while an error only shows a toast.
 */
package com.seltanix.rongle.container

import android.widget.Toast
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.profile.ProfilePagerAdapter
import com.seltanix.rongle.util.MyFavesManager

/** 收藏成功：更新按钮并通知「我喜欢」列表刷新。 */
class FavoriteAddCallback(
    private val panel: PlaylistDetailPanel,
) : MyFavesManager.SimpleCallback {
    override fun onSuccess() {
        // The flag is set at once on the callback's thread, and the view changes are posted to the
        // root view's queue.
        panel.isFavorited = true
        panel.binding.root.post {
            panel.binding.ivState.setImageResource(R.drawable.heart_check)
            panel.binding.tvState.text = "取消收藏"
            Toast.makeText(panel.host.requireContext(), "已收藏", Toast.LENGTH_SHORT).show()
            ProfilePagerAdapter.needRefreshFavePlaylists = true
        }
    }

    override fun onError(message: String?) {
        panel.binding.root.post {
            Toast.makeText(panel.host.requireContext(), message ?: "收藏失败", Toast.LENGTH_SHORT).show()
        }
    }
}
