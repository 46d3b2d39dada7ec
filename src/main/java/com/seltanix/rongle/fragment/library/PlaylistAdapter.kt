/*
 * Binds playlist entries to RecyclerView rows. Each row shows a title, a song count, a sharp cover
 * over a blurred copy of the same image, a source icon and a privacy badge. The adapter works on
 * the mutable list it is given, and setData replaces that list's contents in place before
 * redrawing every row. Row taps go to the optional listener, filtered by one shared 300 ms
 * debounce, so quick repeated taps on any rows reach it once.
 */
package com.seltanix.rongle.fragment.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView
import com.seltanix.rongle.R

import java.util.Locale

import jp.wasabeef.glide.transformations.BlurTransformation

class PlaylistAdapter(
    private val items: MutableList<PlaylistItem>,
    private val itemClickListener: OnItemClickListener? = null
) : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {

    // 点击事件接口
    interface OnItemClickListener {
        fun onItemClick(item: PlaylistItem)
    }

    // 防抖相关
    private var lastClickTime: Long = 0
    private val clickInterval = 300L  // 300ms 防抖间隔

    /**
     * One timer serves every row, and it moves only when a tap is accepted. Example: taps at 1000,
     * 1200 and 1310 ms; the second comes 200 ms after the first and is dropped, and the third
     * comes 310 ms after and passes.
     */
    private fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime < clickInterval) return true
        lastClickTime = currentTime
        return false
    }

    class PlaylistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBg: ImageView = itemView.findViewById(R.id.iv_bg)
        val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_avatar0)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_playlistTitle)
        val tvCount: TextView = itemView.findViewById(R.id.tv_playlistCount)
        val ivRoute: ImageView = itemView.findViewById(R.id.iv_route)

        val ivLeftBadge: CardView =
            itemView.findViewById(R.id.iv_left_badge) // 左下角歌单私密性表示

        val tvLeft: TextView = itemView.findViewById(R.id.tv_left) // 左下角歌单私密性表示
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_recent_playlist, parent, false)
        return PlaylistViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val item = items[position]
        // 文本
        holder.tvTitle.text = item.name
        // Selected so that a marquee ellipsize set in the layout can scroll a long title.
        holder.tvTitle.isSelected = true
        holder.tvCount.text = "总${item.songCount}首"

        // 图片优先级：封面 → 本地占位
        if (!item.cover.isNullOrEmpty()) {
            // 显示封面图
            Glide.with(holder.itemView)
                .load(item.cover)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .placeholder(R.drawable.iv_load) // 加载占位
                .error(R.drawable.iv_load) // 加载失败占位
                .into(holder.ivCover)
            // A second request loads the same URL into the background with BlurTransformation(25,
            // 8); with DiskCacheStrategy.NONE neither image is stored on disk, so each bind loads
            // it again unless Glide's memory cache holds it.
            Glide.with(holder.itemView)
                .load(item.cover)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .apply(
                    RequestOptions.bitmapTransform(BlurTransformation(25, 8))
                        .placeholder(R.drawable.bm_zhan)
                        .error(R.drawable.bm_zhan)
                )
                .into(holder.ivBg)
        } else {
            // 无封面 → 显示本地占位
            Glide.with(holder.itemView).clear(holder.ivCover)
            // Clearing first cancels any load still pending from this holder's previous item,
            // which would otherwise replace the placeholder when it finished.
            Glide.with(holder.itemView).clear(holder.ivBg)
            holder.ivCover.setImageResource(R.drawable.bm_zhan)
            holder.ivBg.setImageResource(R.drawable.bm_zhan)
        }

        // source -> coolme rongle cloud
        when (item.source.lowercase(Locale.ROOT)) {
            "coolme" -> {
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.coolme_icon)
            }

            "rongle" -> {
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.rongle_icon)
            }

            "cloud" -> {
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.cloud_icon)
            }

            else -> {
                // INVISIBLE, unlike GONE, keeps the icon's space, so rows with unknown sources
                // keep the same layout.
                holder.ivRoute.visibility = View.INVISIBLE
            }
        }

        // privacy_status: 0 私密, 1 公开, 2 共享
        when (item.privacy_status.lowercase(Locale.ROOT)) {
            "0" -> {
                // Any value other than 0, 1 or 2, including an empty one, goes to the else branch
                // and hides the whole badge.
                holder.ivLeftBadge.visibility = View.VISIBLE
                holder.tvLeft.text = "私密"
            }

            "1" -> {
                holder.ivLeftBadge.visibility = View.VISIBLE
                holder.tvLeft.text = "公开"
            }

            "2" -> {
                holder.ivLeftBadge.visibility = View.VISIBLE
                holder.tvLeft.text = "共享"
            }

            else -> holder.ivLeftBadge.visibility = View.GONE
        }

        // 点击事件
        holder.itemView.setOnClickListener {
            if (!isFastClick()) {
                // Passes the item captured at bind time, so the listener gets this row's entry.
                itemClickListener?.onItemClick(item)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    fun setData(newItems: List<PlaylistItem>) {
        // Clears and refills the list given to the constructor, so a caller holding that list sees
        // the change too.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
