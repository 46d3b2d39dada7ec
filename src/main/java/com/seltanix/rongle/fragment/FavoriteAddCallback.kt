/*
 * Reacts to the add-favorite result. On success it sets isFavorited, shows the checked heart and
 * cancel label, toasts, and marks the profile favorites for refresh. On error it toasts the
 * message.
 */
package com.seltanix.rongle.fragment

import android.widget.Toast
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.profile.ProfilePagerAdapter
import com.seltanix.rongle.util.MyFavesManager

class FavoriteAddCallback(private val fragment: PlaylistDetailFragment) : MyFavesManager.SimpleCallback {
    override fun onSuccess() {
        // The flag is set at once on the calling thread. The view work is posted to the root
        // view's queue so it runs on the main thread.
        fragment.isFavorited = true
        fragment.binding.root.post {
            fragment.binding.ivState.setImageResource(R.drawable.heart_check)
            fragment.binding.tvState.text = "取消收藏"
            Toast.makeText(fragment.requireContext(), "已收藏", Toast.LENGTH_SHORT).show()
            ProfilePagerAdapter.needRefreshFavePlaylists = true
        }
    }

    override fun onError(message: String?) {
        fragment.binding.root.post {
            // A null message falls back to the default failure text.
            Toast.makeText(fragment.requireContext(), message ?: "收藏失败", Toast.LENGTH_SHORT).show()
        }
    }
}
