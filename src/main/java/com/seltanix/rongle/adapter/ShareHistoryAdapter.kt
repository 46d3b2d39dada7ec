/*
 * Renders share history as a two-level list: an outer RecyclerView with one row per day, and
 * inside each row its own RecyclerView of share record cards. Data enters through the outer
 * submitData, which replaces the whole day list. Binding a day row passes that day's records to
 * the inner adapter's submitData. Each record card shows its share code, a type badge, song or
 * playlist lines, and an expiry line, and the card is dimmed when expired. Both adapters redraw
 * everything on each submit rather than diffing.
 */
package com.seltanix.rongle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltanix.rongle.R

class ShareHistoryAdapter : RecyclerView.Adapter<ShareHistoryAdapter.DayViewHolder>() {

    /**
     * A private copy of the day groups, replaced as a whole by submitData.
     */
    private val items = mutableListOf<ShareDayGroup>()

    /**
     * Clears and refills the list, then asks for a full rebind. An empty list empties the view.
     * Because the elements are copied, later changes to the caller's list are not seen until the
     * next call.
     */
    fun submitData(list: List<ShareDayGroup>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_share_history_group, parent, false)
        return DayViewHolder(view)
    }

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /** 每一天的 ViewHolder */
    class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        private val rvInner: RecyclerView = itemView.findViewById(R.id.rv_share_list_of_day)

        // 内层 RecyclerView 的 Adapter，真正展示歌单/歌曲卡片
        private val innerAdapter = ShareRecordAdapter()

        /**
         * The layout manager and adapter are attached once per holder, and bind only swaps the
         * data. A recycled day row therefore reuses the same inner adapter.
         */
        init {
            rvInner.layoutManager = LinearLayoutManager(itemView.context)
            rvInner.adapter = innerAdapter
        }

        /**
         * Called for each day position. It pushes that day's records into the inner list, which
         * then rebinds all of them.
         */
        fun bind(group: ShareDayGroup) {
            tvDate.text = group.date
            innerAdapter.submitData(group.records)
        }
    }

    /** 内层真正的分享记录 Adapter */
    class ShareRecordAdapter : RecyclerView.Adapter<ShareRecordAdapter.RecordViewHolder>() {

        private val items = mutableListOf<ShareRecordUi>()

        fun submitData(list: List<ShareRecordUi>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_share_record, parent, false)
            return RecordViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        /** 单条分享记录的 ViewHolder */
        class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
            private val cardType: CardView = itemView.findViewById(R.id.card_type)
            private val tvType: TextView = itemView.findViewById(R.id.tv_type)

            // 歌曲相关
            private val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
            private val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)

            // 歌单相关
            private val tvPlaylistName: TextView = itemView.findViewById(R.id.tv_playlist_name)
            private val tvPlaylistMeta: TextView = itemView.findViewById(R.id.tv_playlist_meta)

            // 到期/剩余天数
            private val tvTime: TextView = itemView.findViewById(R.id.tv_time)

            /**
             * Blank text counts as not expired. Any other text containing 已到期 counts as expired,
             * so 已到期 gives true and 3天 gives false.
             */
            private fun isExpired(expireText: String): Boolean {
                val t = expireText.trim()
                if (t.isEmpty()) return false
                return t.contains("已到期")
            }

            fun bind(record: ShareRecordUi) {
                // 顶部标题：share_code
                tvTitle.text = record.shareCode

                // 类型标签
                when (record.type) {
                    "song" -> {
                        cardType.visibility = View.VISIBLE
                        tvType.text = "分享音乐"
                    }

                    "playlist" -> {
                        cardType.visibility = View.VISIBLE
                        tvType.text = "分享歌单"
                    }

                    else -> {
                        cardType.visibility = View.VISIBLE
                        tvType.text = record.type.toString()
                    }
                }

                // 先全部隐藏，再按类型显示
                tvSongName.visibility = View.GONE
                tvArtist.visibility = View.GONE
                tvPlaylistName.visibility = View.GONE
                tvPlaylistMeta.visibility = View.GONE

                // Within each type, a line is shown only when its value is non-empty, so null or
                // blank fields leave that line hidden.
                if (record.type == "song") {
                    // 歌曲样式
                    val songName = record.songName.orEmpty()
                    val artist = record.artist.orEmpty()

                    if (songName.isNotEmpty()) {
                        tvSongName.visibility = View.VISIBLE
                        tvSongName.text = "歌曲：$songName"
                    }

                    if (artist.isNotEmpty()) {
                        tvArtist.visibility = View.VISIBLE
                        tvArtist.text = "歌手：$artist"
                    }

                } else if (record.type == "playlist") {
                    // 歌单样式
                    val pName = record.playlistName.orEmpty()
                    val pCount = record.playlistCount.orEmpty()
                    val pRoute = record.playlistRoute.orEmpty()

                    if (pName.isNotEmpty()) {
                        tvPlaylistName.visibility = View.VISIBLE
                        tvPlaylistName.text = "歌单：$pName"
                    }

                    // 第二行：歌曲数量 + 来源路由
                    val metaParts = mutableListOf<String>()
                    // With count 20 and route recommend, the line reads 20首 · 来源：recommend. With
                    // only one value there is no separator, and with neither value the line stays
                    // hidden.
                    if (pCount.isNotEmpty()) {
                        metaParts.add("${pCount}首")
                    }
                    if (pRoute.isNotEmpty()) {
                        metaParts.add("来源：$pRoute")
                    }
                    if (metaParts.isNotEmpty()) {
                        tvPlaylistMeta.visibility = View.VISIBLE
                        tvPlaylistMeta.text = metaParts.joinToString(" · ")
                    }
                }

                // 底部到期信息
                tvTime.text = "到期：${record.expireInDaysText}"

                // 已到期的卡片半透明
                val alpha = if (isExpired(record.expireInDaysText)) 0.5f else 1f
                // Alpha is set on every bind, not only when expired, so a recycled dimmed card
                // returns to full opacity.
                itemView.alpha = alpha
            }
        }
    }
}
