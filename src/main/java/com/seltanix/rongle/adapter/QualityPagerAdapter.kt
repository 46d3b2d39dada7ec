/*
 * Builds one page per QualityPage, each holding a vertical list driven by its own
 * QualityOptionAdapter. Every bind gives the page a fresh layout manager and adapter, preselects
 * the option whose value matches the page's selected value, and passes songId and the size-info
 * flag through. A selection on any page is reported together with that page's title.
 */
package com.seltanix.rongle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltanix.rongle.R

class QualityPagerAdapter(
    private val context: Context,
    private val pages: List<QualityPage>,
    private val songId: String = "",
    private val enableSizeInfo: Boolean = false,
    private val onOptionSelected: (pageTitle: String, option: QualityOption) -> Unit
) : RecyclerView.Adapter<QualityPagerAdapter.PageViewHolder>() {

    class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_quality_options)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.quality_page, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val page = pages[position]
        val recyclerView = holder.recyclerView

        recyclerView.layoutManager = LinearLayoutManager(context)

        // A null selected value, or one that no option matches, gives -1, so no row starts
        // selected.
        val initialSelectedIndex = page.selectedValue
            ?.let { selected ->
                page.options.indexOfFirst { it.value == selected }
            }
            ?.takeIf { it >= 0 }
            ?: -1

        recyclerView.adapter = QualityOptionAdapter(
            items = page.options,
            initialSelectedIndex = initialSelectedIndex,
            songId = songId,
            op = if (page.title.equals("cloud", ignoreCase = true)) "cloud" else "cool",
            enableSizeInfo = enableSizeInfo
        ) { option ->
            onOptionSelected(page.title, option)
        }
    }

    override fun getItemCount(): Int = pages.size
}
