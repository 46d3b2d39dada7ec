/*
 * Shows cache categories as rows, each with a title, a byte total and a colored dot. The host
 * replaces the whole list through setItems, and each ViewHolder looks up its views once and, on
 * bind, turns the byte count into a short size label.
 */
package com.seltanix.rongle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.R

class CacheUsageDetailAdapter : RecyclerView.Adapter<CacheUsageDetailAdapter.ViewHolder>() {

    data class Item(
        val title: String,
        val bytes: Long,
        val color: Int
    )

    /**
     * The adapter owns this list; setItems copies the entries in, so later changes to the caller's
     * list are not shown until setItems is called again.
     */
    private val items = mutableListOf<Item>()

    fun setItems(newItems: List<Item>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val colorDot: View = itemView.findViewById(R.id.colorDot)
        private val title: TextView = itemView.findViewById(R.id.title)
        private val size: TextView = itemView.findViewById(R.id.size)
        private val arrow: ImageView? = itemView.findViewById(R.id.arrow)

        fun bind(item: Item) {
            // 设置颜色点
            colorDot.background?.setTint(item.color)

            // 设置标题和大小
            title.text = item.title
            size.text = formatSize(item.bytes)
        }

        /**
         * Picks the largest unit the value reaches and prints one decimal: 1536 gives "1.5KB" and
         * 1048576 gives "1.0MB". Zero or negative gives "0B", and values under 1024 print the raw
         * count with a space. String.format uses the default locale, so the decimal mark may be a
         * comma.
         */
        private fun formatSize(bytes: Long): String {
            val kb = 1024L
            val mb = kb * 1024
            val gb = mb * 1024

            return when {
                bytes <= 0 -> "0B"
                bytes >= gb -> String.format("%.1fGB", bytes / gb.toDouble())
                bytes >= mb -> String.format("%.1fMB", bytes / mb.toDouble())
                bytes >= kb -> String.format("%.1fKB", bytes / kb.toDouble())
                else -> "$bytes B"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cache_usage_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
