/*
 * Lays out the home page as a vertical list of sections, where each row holds its own nested list
 * of playlists or songs. A HEARTBEAT section uses a row with a horizontal ViewPager2. Every other
 * section type uses a row with a RecyclerView, whose layout manager and adapter depend on the
 * type. The five child adapters are made elsewhere and passed in, so the row that shows a section
 * always gets the same adapter instance, and their data is updated through them rather than
 * through this adapter. Each holder attaches its nested adapter only once, and playlist rows
 * detach theirs when recycled.
 */
package com.seltanix.rongle.fragment.home

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.seltanix.rongle.databinding.ItemHomeSectionHeartbeatBinding
import com.seltanix.rongle.databinding.ItemHomeSectionPlaylistBinding

/**
 * 首页分区适配器
 */
class HomeSectionAdapter(
    private val sections: List<HomeSection>,
    private val recommendAdapter: RecommendPlaylistAdapter,
    private val tiktokAdapter: RecommendPlaylistAdapter,
    private val hotAdapter: RecommendPlaylistAdapter,
    private val heartbeatAdapter: HeartbeatAdapter,
    private val recentAdapter: RecentPlaylistAdapter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * There are only two row layouts, so RecyclerView can reuse one playlist row for any
     * non-heartbeat section type.
     */
    companion object {
        private const val VIEW_TYPE_PLAYLIST = 1
        private const val VIEW_TYPE_HEARTBEAT = 2
    }

    override fun getItemCount(): Int = sections.size

    override fun getItemViewType(position: Int): Int {
        return when (sections[position].type) {
            SectionType.HEARTBEAT -> VIEW_TYPE_HEARTBEAT
            else -> VIEW_TYPE_PLAYLIST
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_HEARTBEAT) {
            val binding = ItemHomeSectionHeartbeatBinding.inflate(inflater, parent, false)
            HeartbeatSectionViewHolder(binding)
        } else {
            val binding = ItemHomeSectionPlaylistBinding.inflate(inflater, parent, false)
            PlaylistSectionViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = sections[position]
        // The holder's concrete class, not the section type, decides which bind runs.
        when (holder) {
            is HeartbeatSectionViewHolder -> holder.bind(section, heartbeatAdapter)
            is PlaylistSectionViewHolder -> holder.bind(section, recommendAdapter, tiktokAdapter, hotAdapter, recentAdapter)
        }
    }

    /**
     * Detaching the inner adapter lets the next bind find adapter == null and install the layout
     * manager and adapter for its own section type. Heartbeat rows are not detached, so they keep
     * their pager setup.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is PlaylistSectionViewHolder) holder.unbind()
    }

    /**
     * 心动的信号分区 ViewHolder，包含 ViewPager2
     */
    class HeartbeatSectionViewHolder(
        private val binding: ItemHomeSectionHeartbeatBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(section: HomeSection, heartbeatAdapter: HeartbeatAdapter) {
            binding.tvTitle.text = section.title
            binding.vpHeartbeat.apply {
                // Pager setup runs once per holder, and later binds only refresh the title.
                if (adapter == null) {
                    orientation = ViewPager2.ORIENTATION_HORIZONTAL
                    adapter = heartbeatAdapter
                    clipToPadding = false
                    clipChildren = false
                    // Converts dp to pixels: at density 2.0, margin is 4 px and spacing is 20 px.
                    val margin = (2 * itemView.resources.displayMetrics.density).toInt()
                    val spacing = (10 * itemView.resources.displayMetrics.density).toInt()
                    offscreenPageLimit = 1
                    // Each page shifts toward the current one by (2 * spacing + margin) times its
                    // offset. With the numbers above, the page at position 1 moves 44 px left and
                    // the page at -1 moves 44 px right, drawing both neighbours closer.
                    // clipToPadding and clipChildren set to false let them draw outside the
                    // pager's bounds.
                    setPageTransformer { page, position ->
                        page.translationX = -(spacing * 2 + margin) * position
                    }
                }
            }
        }
    }

    /**
     * 其他分区 ViewHolder，包含标题和 RecyclerView（最近/推荐/抖音/热门）
     */
    class PlaylistSectionViewHolder(
        private val binding: ItemHomeSectionPlaylistBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun unbind() {
            binding.rvList.adapter = null
        }

        fun bind(
            section: HomeSection,
            recommendAdapter: RecommendPlaylistAdapter,
            tiktokAdapter: RecommendPlaylistAdapter,
            hotAdapter: RecommendPlaylistAdapter,
            recentAdapter: RecentPlaylistAdapter
        ) {
            binding.tvTitle.text = section.title
            val context = binding.root.context
            binding.rvList.apply {
                // Layout manager and adapter are set when the holder has no list. The list is
                // cleared when the holder is recycled, so a rebound holder sets up its new type.
                if (adapter == null) {
                    when (section.type) {
                        SectionType.RECENT -> {
                            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                            adapter = recentAdapter
                        }
                        SectionType.RECOMMEND -> {
                            // RECOMMEND uses two rows that scroll sideways, so items fill column
                            // by column.
                            layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
                            adapter = recommendAdapter
                        }
                        SectionType.TIKTOK -> {
                            // TIKTOK and HOT use a one-row horizontal grid, which lays out like a
                            // horizontal linear list.
                            layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
                            adapter = tiktokAdapter
                        }
                        SectionType.HOT -> {
                            layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
                            adapter = hotAdapter
                        }
                        SectionType.HEARTBEAT -> { /* 心动的信号由 Heartbeat 分区 ViewHolder 处理，不应到此 */ }
                    }
                }
            }
        }
    }
}
