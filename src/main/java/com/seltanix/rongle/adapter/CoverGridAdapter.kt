/*
 * Shows a grid of cover thumbnails, each with a type label, and on tap opens CheckPanel over every
 * item's image, starting at the tapped one. setData replaces the backing list in place and rebinds
 * everything. onBindViewHolder loads each path with Glide, or shows bm_zhan when the path is
 * empty. Paths stay plain strings in the list and are turned into Uris only at click time. A tap
 * only logs a warning unless the view's context is a MainActivity.
 */
package com.seltanix.rongle.adapter

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.photoview.ui.CheckPanel
import java.io.File

/**
 * The adapter owns this list and setData mutates it in place; it starts empty unless one is passed
 * in.
 */
class CoverGridAdapter(
    private val items: MutableList<CoverGridItem> = mutableListOf()
) : RecyclerView.Adapter<CoverGridAdapter.CoverViewHolder>() {
    
    class CoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        val tvType: TextView = itemView.findViewById(R.id.tv_type)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cover_grid, parent, false)
        return CoverViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        val item = items[position]
        val path: String = item.path
        val context = holder.itemView.context
        
        // 使用 Glide 加载图片
        if (path.isNotEmpty()) {
            // Each thumbnail is decoded at 400x400, center-cropped and kept out of Glide's disk
            // cache, with bm_zhan shown while it loads.
            Glide.with(context)
                .load(path)
                .override(400, 400)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .placeholder(R.drawable.bm_zhan)
                .into(holder.ivCover)
        } else {
            // An empty path skips Glide and shows the same placeholder drawable directly.
            holder.ivCover.setImageResource(R.drawable.bm_zhan)
        }
        
        // 设置类型标签
        holder.tvType.text = item.type
        
        // 点击事件
        holder.itemView.setOnClickListener {
            // The safe cast yields null for any context that is not a MainActivity, which leads to
            // the warning branch.
            val activity = context as? MainActivity
            if (activity != null) {
                Log.d("CoverGridAdapter", "onCoverClick path=$path")
                // The whole list is passed, not only the tapped item, so the panel receives every
                // cover in adapter order.
                val imagePaths = items.map { it.path }
                // Read at click time rather than using the bind-time position, so it reflects the
                // item's current place after list changes.
                val startIndex = holder.bindingAdapterPosition
                val imageUris = imagePaths.map(::toUri)
                CheckPanel.showPanel(
                    activity = activity,
                    images = imageUris,
                    startIndex = startIndex
                )
            } else {
                Log.w("CoverGridAdapter", "context is not MainActivity: ${context.javaClass}")
            }
        }
    }
    
    override fun getItemCount(): Int = items.size
    
    /**
     * Replaces all items and rebinds every row; passing an empty list clears the grid.
     */
    fun setData(newItems: List<CoverGridItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
    
    private fun toUri(path: String): Uri {
        return when {
            path.startsWith("content://", ignoreCase = true) -> Uri.parse(path)
            path.startsWith("file://", ignoreCase = true) -> Uri.parse(path)
            path.startsWith("http://", ignoreCase = true) -> Uri.parse(path)
            path.startsWith("https://", ignoreCase = true) -> Uri.parse(path)
            else -> Uri.fromFile(File(path))
        }
    }
}
