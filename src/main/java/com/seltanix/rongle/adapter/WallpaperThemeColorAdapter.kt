/*
 * Shows color resource ids as swatches in a RecyclerView and keeps one of them selected. Each
 * bound row fills its inner card with the resolved color, and its outer card gets a 2dp stroke
 * only when its id equals the selected id. Tapping a different swatch stores it as selected,
 * rebinds every row so the old stroke clears, then passes the new id to onClick; tapping the
 * current swatch does nothing.
 */
package com.seltanix.rongle.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.R

/**
 * 主题颜色选择适配器.
 * <p>单选：选中新颜色时回调，重复点击当前选中项不重复处理。</p>
 */
class WallpaperThemeColorAdapter(
    private val colorResIds: List<Int>,
    selectedResId: Int?,
    private val onClick: (selectedColorResId: Int) -> Unit
) : RecyclerView.Adapter<WallpaperThemeColorAdapter.ColorViewHolder>() {

    /**
     * Starts from the constructor value; if that is null, no swatch is outlined until the first
     * tap.
     */
    private var selectedColorResId: Int? = selectedResId

    class ColorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_floating_color, parent, false)
    ) {
        /**
         * The cast needs the inflated layout's root to be a MaterialCardView, or creating the
         * holder throws.
         */
        val rootCard: MaterialCardView = itemView as MaterialCardView
        val innerCard: CardView = itemView.findViewById(R.id.inner_color_card)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        return ColorViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val colorResId = colorResIds[position]
        val context = holder.itemView.context
        val colorInt = context.getColor(colorResId)
        holder.innerCard.setCardBackgroundColor(colorInt)
        holder.rootCard.strokeWidth = if (selectedColorResId == colorResId) dpToPx(context, 2f) else 0
        holder.itemView.setOnClickListener {
            if (selectedColorResId == colorResId) return@setOnClickListener
            selectedColorResId = colorResId
            // The previously selected row's position is not kept, so all rows are rebound to drop
            // its stroke.
            notifyDataSetChanged()
            onClick(colorResId)
        }
    }

    override fun getItemCount(): Int = colorResIds.size

    /**
     * For example, 2dp at density 3.0 gives 6px; toInt truncates any fraction.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }
}
