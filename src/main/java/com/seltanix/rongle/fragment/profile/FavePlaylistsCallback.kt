/*
 * Turns a fetched list of favourite playlists into PlaylistItem rows and pushes them into the
 * favourite-playlists page of a ProfilePagerAdapter. Both callbacks may arrive off the main
 * thread, so every adapter or view change is posted through a main-looper Handler. Success builds
 * the list adapter once and afterwards only swaps its data. A status_403 error shows its message
 * in the empty state, and any other error shows the no-network state.
 */
package com.seltanix.rongle.fragment.profile

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RelativeLayout
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.library.PlaylistAdapter
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.util.MyFavesManager

/**
 * 获取收藏歌单列表的回调
 */
class FavePlaylistsCallback(
    private val adapter: ProfilePagerAdapter,
    private val onComplete: (() -> Unit)?
) : MyFavesManager.ListCallback {
    override fun onSuccess(list: List<MyFavesManager.FavePlaylist>) {
        // The list position becomes the first argument, so ids run 0, 1, 2 in server order, and
        // source fills both the fifth and seventh arguments.
        val items = list.mapIndexed { index, pl ->
            PlaylistItem(
                index.toLong(),
                pl.playlistId,
                pl.name,
                pl.songCount.toInt(),
                pl.source,
                pl.cover,
                pl.source,
                pl.privacy_status
            )
        }
        val main = Handler(Looper.getMainLooper())
        main.post {
            // The PlaylistAdapter is built on the first success only, and later refreshes keep it
            // and replace its rows via setData.
            if (adapter.favePlaylistsAdapter == null) {
                adapter.favePlaylistsAdapter = PlaylistAdapter(items.toMutableList(),
                    object : PlaylistAdapter.OnItemClickListener {
                        override fun onItemClick(item: PlaylistItem) {
                            adapter.onFavePlaylistClick?.invoke(item)
                        }
                    })
            } else {
                adapter.favePlaylistsAdapter?.setData(items)
            }
            adapter.updateEmptyState(adapter.favePlaylistsHolder, items.isNotEmpty(), "暂无收藏歌单")
            adapter.hasLoadedFavePlaylists = true
            // The refresh flag lives on the companion, so it is shared by every
            // ProfilePagerAdapter, and both flags are set only after the rows are in place.
            ProfilePagerAdapter.needRefreshFavePlaylists = false
            onComplete?.invoke()
        }
    }

    override fun onError(message: String?) {
        Log.w("LibraryPagerAdapter", "refreshFavePlaylists onError: $message")
        val msg = message ?: ""
        // A message such as status_403::Private list becomes the empty-state text Private list,
        // and a bare prefix falls back to the default text.
        if (msg.startsWith("status_403::")) {
            val userMsg = msg.removePrefix("status_403::")
            val main = Handler(Looper.getMainLooper())
            main.post {
                adapter.favePlaylistsHolder?.let { holder ->
                    holder.loadingOverlay?.visibility = android.view.View.GONE
                    holder.itemView?.findViewById<RelativeLayout>(R.id.rl_content)?.visibility = android.view.View.GONE
                }
                adapter.updateEmptyState(adapter.favePlaylistsHolder, false, if (userMsg.isNotEmpty()) userMsg else "暂无收藏歌单")
                adapter.hasLoadedFavePlaylists = true
                ProfilePagerAdapter.needRefreshFavePlaylists = false
            }
            return
        }
        val main = Handler(Looper.getMainLooper())
        main.post {
            adapter.updateNoNetworkState(adapter.favePlaylistsHolder, true)
            onComplete?.invoke()
        }
    }
}
