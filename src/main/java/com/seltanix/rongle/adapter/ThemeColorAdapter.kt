/*
 * Lists theme colour swatches, painting each card from its hex string. The name and hex text take
 * the theme's colorPrimary when the item's key equals selectedKey, otherwise R.color.t_0. Taps go
 * to onClick, but one timer shared by all rows drops any tap that arrives within 300 ms of the
 * last accepted one. selectedKey is a fixed val, so the highlighted row cannot change without a
 * new adapter.
 */
package com.seltanix.rongle.adapter

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.R

/** 主题选择列表 */
class ThemeColorAdapter(
    private val items: List<ThemeColorItem>,
    private val selectedKey: String?,
    private val onClick: (ThemeColorItem) -> Unit
) : RecyclerView.Adapter<ThemeColorAdapter.ColorViewHolder>() {

    // 防快速点击
    private var lastClickTime: Long = 0
    private val clickInterval: Long = 300 // 毫秒

    private fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Example: after a tap accepted at 1000 ms, a tap at 1200 is dropped (200 < 300) and one
        // at 1350 is accepted; dropped taps do not move the timer.
        return if (currentTime - lastClickTime < clickInterval) {
            true
        } else {
            lastClickTime = currentTime
            false
        }
    }

    class ColorViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_color, parent, false)
        ) {
        val card: CardView = itemView.findViewById(R.id.card_color)
        val name: TextView = itemView.findViewById(R.id.color_name)
        val hex: TextView = itemView.findViewById(R.id.tv_hex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ColorViewHolder(parent)

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.hex.text = item.hex

        // 1. 背景色强制用Hex
        try {
            // parseColor throws IllegalArgumentException for malformed hex; the card then keeps
            // whatever background it already had.
            val color = Color.parseColor(item.hex)
            holder.card.setCardBackgroundColor(color)
        } catch (e: IllegalArgumentException) { }

        val context = holder.itemView.context
        // colorPrimary：用appcompat的
        val pTypedValue = TypedValue()
        // With resolveRefs true, data holds the final colour int even when the attribute points to
        // a colour resource.
        context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, pTypedValue, true)
        val colorPrimary = pTypedValue.data
        // 直接用本地的R.color，不用context的
        val colortheme = ContextCompat.getColor(context, R.color.t_0)

        // 2. 选中判断：name + hex 一起换色
        if (item.key == selectedKey) {
            // A null selectedKey matches no item, since key is non-null.
            holder.name.setTextColor(colorPrimary)
            holder.hex.setTextColor(colorPrimary)
        } else {
            // 未选中用t_0
            holder.name.setTextColor(colortheme)
            holder.hex.setTextColor(colortheme)
        }

        // 点击逻辑：防快速点击
        holder.itemView.setOnClickListener {
            if (isFastClick()) return@setOnClickListener
            onClick(item)
        }
    }

    override fun getItemCount() = items.size
}
