/*
 * Shows speed labels in a RecyclerView with one checked row. Each bound row draws a selected or
 * unselected icon by comparing its position with selectedIndex. A tap on the row or on its icon
 * goes through select, which moves selectedIndex, redraws just the old and new rows, and then
 * reports the new index and label through onSpeedSelected. selectedIndex starts at -1 unless the
 * caller passes one, so by default no row is checked.
 */
package com.seltanix.rongle.fragment.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.seltanix.rongle.R

/**
 * 倍速选项适配器
 */
class SpeedOptionAdapter(
    private val items: List<String>,
    private var selectedIndex: Int = -1
) : RecyclerView.Adapter<SpeedOptionAdapter.SpeedViewHolder>() {

    /**
     * Set by the caller. It fires only when the selection actually changes, never for a tap on the
     * row that is already checked.
     */
    var onSpeedSelected: ((index: Int, speed: String) -> Unit)? = null

    class SpeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val checkView: ImageView = itemView.findViewById(R.id.iv_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_quality_option, parent, false)
        return SpeedViewHolder(view)
    }

    override fun onBindViewHolder(holder: SpeedViewHolder, position: Int) {
        val speed = items[position]
        holder.titleView.text = speed

        // 设置选中状态
        val isSelected = position == selectedIndex
        holder.checkView.setImageResource(
            if (isSelected) R.drawable.selected_24 else R.drawable.unselected_24
        )

        // 点击事件
        holder.itemView.setOnClickListener {
            select(position)
        }
        holder.checkView.setOnClickListener {
            select(position)
        }
    }

    private fun select(position: Int) {
        val oldIndex = selectedIndex
        if (oldIndex != position) {
            selectedIndex = position
            // 局部刷新旧的和新的
            if (oldIndex >= 0) {
                notifyItemChanged(oldIndex)
            }
            notifyItemChanged(position)
            // 触发回调
            onSpeedSelected?.invoke(selectedIndex, items[selectedIndex])
        }
    }

    override fun getItemCount(): Int = items.size
}
