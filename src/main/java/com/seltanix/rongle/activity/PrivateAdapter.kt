/*
 * Shows a list of named rows, each collapsible, whose expanded area offers four choices with check
 * icons; each row has one chosen index. The adapter tracks at most one expanded position and a map
 * from position to chosen index, reads both when binding, and passes the holder a selection
 * callback. Tapping a row's root toggles its expansion, rebinds the old and new rows and turns the
 * arrow. Tapping an unselected choice records it, rebinds that row and passes context, position
 * and index to PrivateDialogs.updatePrivacySetting. The holder animates each row's height between
 * 50dp and 90dp.
 */
package com.seltanix.rongle.activity

import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.seltanix.rongle.R

class PrivateAdapter(
    private val items: List<String>,
    private val recyclerView: RecyclerView,
    private val context: Context // Pass context to save state
) : RecyclerView.Adapter<PrivateAdapter.PrivateViewHolder>() {

    /**
     * Position of the single expanded row, or -1 when every row is collapsed; expanding one row
     * collapses the previous one.
     */
    private var expandedPosition = -1
    /**
     * Positions missing from this map are shown as choice 0.
     */
    private val selectedOptions = mutableMapOf<Int, Int>() // position to selectedIndex

    /**
     * Replaces all selections and rebinds every row; keys are adapter positions, so they must
     * follow the order of items.
     */
    fun setSelections(selections: Map<Int, Int>) {
        selectedOptions.clear()
        selectedOptions.putAll(selections)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrivateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_private, parent, false)
        return PrivateViewHolder(view)
    }

    override fun onBindViewHolder(holder: PrivateViewHolder, position: Int) {
        val isExpanded = position == expandedPosition
        val selectedIndex = selectedOptions[position] ?: 0
        holder.bind(items[position], isExpanded, selectedIndex) { optionIndex ->
            selectedOptions[position] = optionIndex
            notifyItemChanged(position)
            PrivateDialogs.updatePrivacySetting(context, position, optionIndex)
        }
        holder.setOnRootClickListener {
            val previousExpanded = expandedPosition
            val wasExpanded = position == previousExpanded
            // Clicking the expanded row collapses it to -1; clicking another row moves expansion
            // there, e.g. with 2 expanded, clicking 5 rebinds 2 collapsed and 5 expanded.
            expandedPosition = if (wasExpanded) -1 else position
            // The previous row must be rebound too, or it would keep its expanded height after
            // another row opens.
            if (previousExpanded != -1) notifyItemChanged(previousExpanded)
            notifyItemChanged(position)

            if (expandedPosition == position) {
                // 手动展开，给箭头加动画
                holder.animateArrow(true)
            } else {
                holder.animateArrow(false)
            }

            // 当展开到最后一项时，滚动到合适位置
            if (expandedPosition == position && position == itemCount - 1) {
                // Posted so the scroll runs after this click handler returns and the queued item
                // change has been issued, letting the taller last row come into view.
                recyclerView.post {
                    recyclerView.smoothScrollToPosition(itemCount - 1)
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    class PrivateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameText: TextView = itemView.findViewById(R.id.private_name)
        private val itemRoot: View = itemView.findViewById(R.id.private_item_root)
        private val privateRoot: View = itemView.findViewById(R.id.private_root)
        private val privateArrow: ImageView = itemView.findViewById(R.id.private_arrow)
        private val valueText: TextView = itemView.findViewById(R.id.private_value)
        private val llOption0: View = itemView.findViewById(R.id.ll_option0)
        private val llOption1: View = itemView.findViewById(R.id.ll_option1)
        private val llOption2: View = itemView.findViewById(R.id.ll_option2)
        private val llOption3: View = itemView.findViewById(R.id.ll_option3)
        private val ivCheck0: ImageView = itemView.findViewById(R.id.iv_check0)
        private val ivCheck1: ImageView = itemView.findViewById(R.id.iv_check1)
        private val ivCheck2: ImageView = itemView.findViewById(R.id.iv_check2)
        private val ivCheck3: ImageView = itemView.findViewById(R.id.iv_check3)
        /**
         * Both heights are converted from dp once per holder, on first use, with the item view's
         * context.
         */
        private val collapsedHeight by lazy { dpToPx(50f, itemView.context).toInt() }
        private val expandedHeight by lazy { dpToPx(90f, itemView.context).toInt() }

        fun bind(name: String, expanded: Boolean, selectedIndex: Int, onOptionSelected: (Int) -> Unit) {
            nameText.text = name
            // Indices outside 0..3 fall back to the same label as 0.
            valueText.text = when (selectedIndex) {
                0 -> "仅自己"
                1 -> "所有人"
                2 -> "粉丝"
                3 -> "关注"
                else -> "仅自己"
            }

            // Rotate arrow quickly without animation
            privateArrow.rotation = if (expanded) 90f else 0f

            // Animate height from the current value to the target
            val targetHeight = if (expanded) expandedHeight else collapsedHeight
            // A height of zero or any non-positive layout value counts as collapsed, so a fresh
            // holder starts from 50dp.
            val currentHeight = if (itemRoot.layoutParams.height > 0) itemRoot.layoutParams.height else collapsedHeight

            // Equal heights skip the animation, so rebinding a row already at its target is
            // instant; going from 50dp to 90dp animates over 200 ms.
            if (currentHeight != targetHeight) {
                ValueAnimator.ofInt(currentHeight, targetHeight).apply {
                    addUpdateListener { animator ->
                        val value = animator.animatedValue as Int
                        itemRoot.layoutParams.height = value
                        // Reassigning the same params makes the view request layout, so the new
                        // height takes effect.
                        itemRoot.layoutParams = itemRoot.layoutParams
                    }
                    duration = 200
                    start()
                }
            }

            // Update check icons
            updateChecks(selectedIndex)

            // Set click listeners for each option
            llOption0.setOnClickListener {
                // Choosing the index that was selected at this bind does nothing, which avoids a
                // redundant rebind and setting update.
                if (selectedIndex != 0) onOptionSelected(0)
            }
            llOption1.setOnClickListener {
                if (selectedIndex != 1) onOptionSelected(1)
            }
            llOption2.setOnClickListener {
                if (selectedIndex != 2) onOptionSelected(2)
            }
            llOption3.setOnClickListener {
                if (selectedIndex != 3) onOptionSelected(3)
            }
        }

        fun setOnRootClickListener(listener: () -> Unit) {
            // Clicks are taken on privateRoot, while the height animation resizes itemRoot.
            privateRoot.setOnClickListener { listener() }
        }

        /**
         * Rotates from the current angle to 90 or 0 degrees over 200 ms; bind sets the same angles
         * without animation.
         */
        fun animateArrow(expanded: Boolean) {
            val rotation = if (expanded) 90f else 0f
            privateArrow.animate().rotation(rotation).setDuration(200).start()
        }

        private fun updateChecks(selectedIndex: Int) {
            // For indices 0..3 exactly one icon shows as selected; any other index leaves all four
            // unselected, though the label shows choice 0.
            ivCheck0.setImageResource(if (selectedIndex == 0) R.drawable.selected_24 else R.drawable.unselected_24)

            ivCheck1.setImageResource(if (selectedIndex == 1) R.drawable.selected_24 else R.drawable.unselected_24)

            ivCheck2.setImageResource(if (selectedIndex == 2) R.drawable.selected_24 else R.drawable.unselected_24)

            ivCheck3.setImageResource(if (selectedIndex == 3) R.drawable.selected_24 else R.drawable.unselected_24)
        }

    }
}
