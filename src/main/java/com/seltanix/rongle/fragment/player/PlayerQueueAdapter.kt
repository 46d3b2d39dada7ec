/*
 * Feeds a ListView-style list of queued songs, drawing each as a card with title, artist and a
 * cover loaded with Glide. Covers come from coverMap, seeded from initialCovers. A row without a
 * cover starts one lookup through CoverProvider on an IO coroutine, stores a found url in
 * ImageDiskCache, and calls updateCover on the main thread, which redraws the list. The songs list
 * belongs to the caller and is changed in place by removeFirst and insertFirst. Its first element
 * is the one getFirstSong and getCurrentCoverUrl report.
 */
package com.seltanix.rongle.fragment.player

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.seltanix.rongle.R
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache
import com.seltanix.rongle.util.Song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerQueueAdapter(
    private val context: Context,
    private val songs: MutableList<Song>,
    // 初始的 songId -> coverUrl 映射
    initialCovers: Map<String /*songId*/, String /*coverUrl*/> = mutableMapOf()
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    // 播放队列 songId -> coverUrl 的映射（复制自 initialCovers）
    private val coverMap: MutableMap<String, String> = LinkedHashMap(initialCovers)

    // 已经请求过封面的 songId，防止同一首歌重复请求
    private val requestedCovers = mutableSetOf<String>()

    /**
     * Cached on each inflated row through view.tag, so recycled rows skip the findViewById calls.
     * Card and cover are nullable, and every use of them is guarded.
     */
    private data class ViewHolder(
        val cardView: CardView?,
        val cover: ImageView?,
        val title: TextView,
        val subtitle: TextView
    )

    // 协程作用域，用于封面在线请求
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    override fun getCount(): Int = songs.size

    override fun getItem(position: Int): Any = songs[position]

    /**
     * Row ids come from Song.localId, not from the position.
     */
    override fun getItemId(position: Int): Long = songs[position].localId

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.card_new_item, parent, false)
            val cardView = view.findViewById<CardView>(R.id.card_view)
            val cover = view.findViewById<ImageView>(R.id.iv_cover)
            val title = view.findViewById<TextView>(R.id.name)
            val subtitle = view.findViewById<TextView>(R.id.artist)
            vh = ViewHolder(cardView, cover, title, subtitle)
            view.tag = vh
        } else {
            view = convertView
            vh = convertView.tag as ViewHolder
        }

        val song = songs[position]
        vh.title.text = song.songName
        vh.subtitle.text = song.songArtist

        // 设置卡片高度
        vh.cardView?.let { cv ->
            cv.layoutParams?.let { lp ->
                val targetHeight = getWidthMinus(context)
                if (lp.height != targetHeight) {
                    lp.height = targetHeight
                    cv.layoutParams = lp
                }
            }
        }

        val coverUrl = coverMap[song.songId]
        // Clearing Glide's request before nulling the drawable stops a recycled row from later
        // showing the previous song's cover.
        if (coverUrl == null && vh.cover != null) {
            Glide.with(vh.cover.context).clear(vh.cover)
            vh.cover.setImageDrawable(null)
        }
        if (coverUrl != null && vh.cover != null) {
            Glide.with(vh.cover.context)
                .load(coverUrl)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(vh.cover)
        } else if (!requestedCovers.contains(song.songId)) {
            // 本队列里还没有封面，尝试按需请求在线封面
            requestedCovers.add(song.songId)
            // The id is added to requestedCovers before launching, so each song gets at most one
            // lookup per adapter. An empty result leaves the row blank for good.
            scope.launch {
                val route = song.route ?: "CoolMe"
                val url = CoverProvider.requestCoverUrl(route, song.songId)

                Log.d(
                    "PlayerQueueAdapter",
                    "on-demand cover songId=${song.songId} route=$route resultPrefix=${url.take(60)}"
                )

                if (url.isNotEmpty()) {
                    // 缓存到 ImageDiskCache
                    val id = song.songId
                    // Disk cache keys join route and id: route CoolMe with id 42 gives
                    // "CoolMe:42".
                    val coverKey = "${route}:${id}"
                    ImageDiskCache.getInstance(context).cacheSingleAsync(mapOf(coverKey to url))
                    // 更新 adapter 的 coverMap 并刷新列表
                    withContext(Dispatchers.Main) {
                        // Switches to the main thread because coverMap is also read in getView and
                        // the list is notified there.
                        updateCover(song.songId, url)
                    }
                }
            }
        }

        return view
    }

    /**
     * 移除第一首歌
     */
    fun removeFirst() {
        if (songs.isNotEmpty()) {
            // Removing index 0 moves every song up one place, and the full data-set notification
            // rebinds all rows.
            songs.removeAt(0)
            notifyDataSetChanged()
        }
    }

    /**
     * 在头部插入一首歌
     */
    fun insertFirst(song: Song) {
        songs.add(0, song)
        notifyDataSetChanged()
    }

    /**
     * 更新某首歌的封面，并触发 ListView 重新绘制
     */
    fun updateCover(songId: String, url: String) {
        coverMap[songId] = url
        notifyDataSetChanged()
    }

    /**
     * 获取当前第一首歌的封面 URL，队列为空或无封面时返回 null
     */
    fun getCurrentCoverUrl(): String? {
        if (songs.isEmpty()) return null
        val firstSong = songs[0]
        // Returns null both for an empty queue and for a head song whose cover has not arrived,
        // even while its lookup is still running.
        return coverMap[firstSong.songId]
    }

    /**
     * 获取第一首歌，队列为空时返回 null
     */
    fun getFirstSong(): Song? = songs.firstOrNull()

    fun getWidthMinus(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // A 1080 px wide screen at density 2.75 gives 1080 - 220 = 860 px.
        return metrics.widthPixels - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            80f,
            metrics
        ).toInt()
    }
}
