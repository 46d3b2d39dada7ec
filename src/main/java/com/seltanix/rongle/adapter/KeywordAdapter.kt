/*
 * Shows a list of keyword strings in a RecyclerView, one inflated row per string, and reports taps
 * through an optional callback. The adapter owns its backing list, and setData swaps that list's
 * contents in place before asking for a full redraw.
 */
package com.seltanix.rongle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.seltanix.rongle.R

class KeywordAdapter(
    private val keywords: MutableList<String> = mutableListOf(),
    private val onItemClick: ((String) -> Unit)? = null
) : RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder>() {

    /**
     * The holder is inner so that bind can reach the adapter's onItemClick.
     */
    inner class KeywordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.title)

        fun bind(keyword: String) {
            title.text = keyword
            // The listener is reset on every bind, so a recycled row reports the keyword it
            // currently shows. With no callback set, a tap does nothing.
            itemView.setOnClickListener {
                onItemClick?.invoke(keyword)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeywordViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_keyword, parent, false)
        return KeywordViewHolder(view)
    }

    override fun onBindViewHolder(holder: KeywordViewHolder, position: Int) {
        holder.bind(keywords[position])
    }

    override fun getItemCount(): Int = keywords.size

    /**
     * Copies into the adapter's own list instead of keeping the caller's list. An empty input
     * leaves zero rows.
     */
    fun setData(newKeywords: List<String>) {
        keywords.clear()
        keywords.addAll(newKeywords)
        notifyDataSetChanged()
    }
}
