/*
 * Shows a row of lyric colour swatches and keeps the selected index inside the adapter itself.
 * onBindViewHolder passes each LyricColorItem, plus whether its position equals selectedPosition,
 * to ColorViewHolder.bind. bind sizes the card, paints the swatch and shows or hides the check
 * mark. A tap moves selectedPosition, asks for the old and new rows to be rebound, and then
 * reports the item and its position through onColorSelected.
 */
package com.seltanix.rongle.fragment.player

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.R

class LyricColorAdapter(
    private val items: List<LyricColorItem>,
    private var selectedPosition: Int = 0,
    private val onColorSelected: (item: LyricColorItem, position: Int) -> Unit
) : RecyclerView.Adapter<LyricColorAdapter.ColorViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lyric_color, parent, false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, position, position == selectedPosition)
    }

    override fun getItemCount(): Int = items.size

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val colorView: View = itemView.findViewById(R.id.view_color)
        private val tvCustom: TextView = itemView.findViewById(R.id.tv_custom_label)
        private val ivCheck: ImageView = itemView.findViewById(R.id.iv_check)

        /**
         * The item layout's root is cast directly, so item_lyric_color must have a
         * MaterialCardView as its root, or creating the holder throws ClassCastException.
         */
        private val card: MaterialCardView = itemView as MaterialCardView

        fun bind(item: LyricColorItem, position: Int, selected: Boolean) {
            // 根据是否为自定义，调整宽度以便显示“自定义”文字
            val lp = card.layoutParams
            val density = card.resources.displayMetrics.density

            if (item.isCustom) {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                // A custom item with no chosen colour shows a transparent swatch. A preset with a
                // null colour falls back to white below.
                colorView.setBackgroundColor(item.colorInt ?: Color.TRANSPARENT)
                tvCustom.visibility = View.VISIBLE
            } else {
                // Presets get a fixed width of 30 dp. At density 3.0 that is (30 * 3.0).toInt() =
                // 90 px.
                lp.width = (30 * density).toInt()
                val colorInt = item.colorInt ?: Color.WHITE
                colorView.setBackgroundColor(colorInt)
                tvCustom.visibility = View.GONE
            }

            // The params are assigned back so the card picks up the width change on recycled rows
            // too.
            card.layoutParams = lp

            // 选中状态
            ivCheck.visibility = if (selected) View.VISIBLE else View.GONE

            card.setOnClickListener {
                val oldPos = selectedPosition
                selectedPosition = position
                // Both rows are rebound, so the old check mark hides and the new one shows.
                // Tapping the already selected swatch makes both calls hit the same row.
                notifyItemChanged(oldPos)
                notifyItemChanged(selectedPosition)
                onColorSelected(item, position)
            }
        }
    }
}
