/*
 * Shows a flat list of songs as pages of four, one page per RecyclerView position. Each page's
 * holder fills four fixed slots and hides any slot past the end of the list. Tapping a slot starts
 * a coroutine on the adapter's single MainScope. It resolves a play path for the song's albumid,
 * queues the song, refreshes the player fragment if one is found, then starts playback. The scope
 * is cancelled when the adapter is detached from its RecyclerView.
 */
package com.seltanix.rongle.fragment.home

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.databinding.ItemHeartbeatPageBinding
import com.seltanix.rongle.fragment.player.PlayerFragment
import com.seltanix.rongle.toolkit.musickit.TrappedRabbit
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.QueuePlayHelper
import com.seltanix.rongle.widget.CornerAnimator
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HeartbeatAdapter(private val items: MutableList<HeartbeatSongItem>) :
    RecyclerView.Adapter<HeartbeatAdapter.HeartbeatPageViewHolder>() {

    /**
     * Must not exceed the four slots in itemBindings, because bindPage reads itemBindings[i] for
     * every i below this value.
     */
    private val pageSize = 4
    /**
     * Shared by every holder's click handler, so cancelling it on detach stops all play-path
     * lookups that are still running.
     */
    private val scope = MainScope()

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        scope.cancel()
    }

    inner class HeartbeatPageViewHolder(private val binding: ItemHeartbeatPageBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private val itemBindings = listOf(binding.item1, binding.item2, binding.item3, binding.item4)
        private val cornerAnimator = CornerAnimator()
        /**
         * -1 means not yet captured. The width is read once, from the first slot bound, and
         * restored to all four slots on pages that are not last.
         */
        private var ivMoreGoneDefaultWidth = -1

        fun bindPage(allItems: List<HeartbeatSongItem>, startIndex: Int, pageSize: Int, isLastPage: Boolean) {
            // Runs over all four slots even when the list ends partway through the page.
            for (i in 0 until pageSize) {
                val itemIndex = startIndex + i
                val itemBinding = itemBindings[i]

                // The trailing spacer is collapsed on the last page
                if (ivMoreGoneDefaultWidth == -1) {
                    ivMoreGoneDefaultWidth = itemBinding.ivMoreGone.layoutParams.width
                }
                val lp = itemBinding.ivMoreGone.layoutParams
                lp.width = if (isLastPage) 0 else ivMoreGoneDefaultWidth
                itemBinding.ivMoreGone.layoutParams = lp

                // With 10 items, page 2 has startIndex 8, so slots for items 8 and 9 are shown and
                // the last two are set INVISIBLE.
                if (itemIndex < allItems.size) {
                    val item = allItems[itemIndex]
                    itemBinding.root.visibility = View.VISIBLE

                    itemBinding.name.text = item.songname ?: ""
                    itemBinding.artist.text = item.artist ?: ""

                    // Nothing is written to Glide's disk cache, so a cover is fetched again
                    // whenever it is not in memory.
                    Glide.with(itemBinding.ivCover)
                        .load(item.img)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transition(DrawableTransitionOptions.withCrossFade(300))
                        .placeholder(R.drawable.iv_load)
                        .into(itemBinding.ivCover)

                    cornerAnimator.bind(itemBinding.root)

                    // A new listener is set on every bind, so a recycled holder acts on its
                    // current item and not on the one it showed before.
                    itemBinding.root.setOnClickListener {
                        val context = itemBinding.root.context
                        val albumid = item.albumid
                        if (!albumid.isNullOrEmpty()) {
                            Log.d("HeartbeatAdapter", "点击歌曲 albumid=${albumid}，开始获取播放链接")
                            scope.launch {
                                val playUrl = TrappedRabbit.resolvePlayAndCover("CoolMe", albumid, context).playPath
                                // An empty play path only logs an error, and nothing is queued or
                                // played.
                                if (playUrl.isNotEmpty()) {
                                    Log.d("HeartbeatAdapter", "获取到播放路径：$playUrl")
                                    QueuePlayHelper.enqueueAndSetCurrent(
                                        context, albumid, item.songname ?: "", item.artist ?: "", "Heartbeat"
                                    )
                                    val main = context as? MainActivity
                                    // If the context is not MainActivity or no fragment has that
                                    // tag, the safe calls skip the queue refresh and playback
                                    // still starts.
                                    val playerFragment = main?.supportFragmentManager?.findFragmentByTag("tag_player") as? PlayerFragment
                                    playerFragment?.notifyQueueUpdated()
                                    MusicPlayerManager.playUrl(context, playUrl)
                                    MusicPlayerManager.updateNotificationInfo(item.songname ?: "", item.artist ?: "", item.img)
                                } else {
                                    Log.e("HeartbeatAdapter", "获取播放链接失败 albumid=${albumid}")
                                }
                            }
                        } else {
                            Log.e("HeartbeatAdapter", "albumid 为空，无法获取播放链接")
                        }
                    }
                } else {
                    itemBinding.root.visibility = View.INVISIBLE
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeartbeatPageViewHolder {
        val binding = ItemHeartbeatPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return HeartbeatPageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: HeartbeatPageViewHolder, position: Int) {
        val startIndex = position * pageSize
        // isLastPage collapses the trailing spacer only on the final page.
        val isLastPage = position == itemCount - 1
        holder.bindPage(items, startIndex, pageSize, isLastPage)
    }

    /**
     * Ceiling division gives the page count: 9 items give (9+3)/4 = 3 pages, and an empty list
     * gives 0.
     */
    override fun getItemCount(): Int = if (items.isEmpty()) 0 else (items.size + pageSize - 1) / pageSize

    fun updateItems(newItems: List<HeartbeatSongItem>) {
        // Rewrites the list passed to the constructor in place, then rebinds every page.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
