/*
 * Renders LogEntry records as cards showing time, tag, message and a colored level badge, and
 * passes the tapped entry to the click callback. Binding maps the level name case-insensitively to
 * a label and a color. It then draws that color with a fixed alpha as the badge background. The
 * list is taken as given and is never changed here.
 */
package com.seltanix.rongle.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.LogEntry
import com.seltanix.rongle.R

class LogEntryAdapter(private val items: List<LogEntry>, private val onItemClick: (LogEntry) -> Unit) :
    RecyclerView.Adapter<LogEntryAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        val tvTag: TextView = itemView.findViewById(R.id.tv_tag)
        val tvMessage: TextView = itemView.findViewById(R.id.tv_message)
        val cardLevel: MaterialCardView = itemView.findViewById(R.id.card_level)
        val tvLevel: TextView = itemView.findViewById(R.id.tv_level)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_log_entry, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvTime.text = item.time
        holder.tvTag.text = item.tag
        holder.tvMessage.text = item.message

        // 映射日志等级到中文与颜色
        val (text, color) = when (item.level.uppercase()) {
            "DEBUG" -> "调试" to Color.parseColor("#00796B")
            "INFO" -> "信息" to Color.parseColor("#1976D2")
            "WARN" -> "警告" to Color.parseColor("#F57C00")
            "ERROR" -> "错误" to Color.parseColor("#D32F2F")
            "VERBOSE" -> "详细" to Color.parseColor("#5D4037")
            else -> item.level to Color.parseColor("#607D8B")
        }
        // The level is uppercased first, so "warn" matches WARN. Any other level, e.g. "fatal",
        // shows its raw text with the grey fallback color.
        holder.tvLevel.text = text

        // 设置半透明背景
        val a = 0xAA
        // Only the RGB channels of the mapped color are kept. Its alpha is replaced by a, so each
        // level keeps its hue but draws translucent.
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        holder.cardLevel.setCardBackgroundColor(Color.argb(a, r, g, b))
        
        // 设置点击监听器
        holder.itemView.setOnClickListener {
            // The listener captures this bind's item, so a recycled view reports the entry it
            // currently shows.
            onItemClick(item)
        }
    }
}
