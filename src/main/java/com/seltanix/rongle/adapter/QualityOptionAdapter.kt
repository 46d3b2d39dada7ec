/*
 * Shows a list of quality options as rows with a selected or unselected icon and, when size info
 * is enabled, the size of each option's play link. onBindViewHolder builds the link from songId,
 * the option value and op, and reads a size cache that every adapter instance shares. If nothing
 * is cached, it fetches the length on an IO thread and writes a formatted size or a marker back on
 * the main thread. A failed fetch shows failure text on the selected row and collapses any other
 * row. Clicking a row moves the selection, rebinds the old and new rows and reports the option.
 */
package com.seltanix.rongle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.seltanix.rongle.R
import com.seltanix.rongle.util.ApiConfig

import java.text.DecimalFormat
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class QualityOptionAdapter(
    private val items: List<QualityOption>,
    private var initialSelectedIndex: Int = -1,
    private val songId: String = "",
    private val op: String = "cool",
    private val enableSizeInfo: Boolean = false,
    private val onItemClick: (QualityOption) -> Unit
) : RecyclerView.Adapter<QualityOptionAdapter.OptionViewHolder>() {

    /**
     * Position of the row drawn as selected; -1 means no row shows the selected icon.
     */
    private var selectedIndex: Int = initialSelectedIndex

    companion object {
        private const val SIZE_FAILED_TEXT = "计算失败"
        private const val SIZE_HIDDEN_MARKER = "__HIDDEN__"
        private val httpClient = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        /**
         * Keyed by play link; a value is a formatted size, the failure text or the hidden marker,
         * and a link with a non-empty value is never fetched again.
         */
        private val sizeCache = ConcurrentHashMap<String, String>()
        /**
         * The Main dispatcher lets fetch results touch views directly; SupervisorJob keeps one
         * failed job from cancelling the others.
         */
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        /**
         * Picks the largest 1024-based unit the value reaches, with one decimal, e.g. 1536 gives
         * "1.5 KB" and 5242880 gives "5.0 MB"; zero or negative gives "-".
         */
        private fun formatBytes(bytes: Long): String {
            if (bytes <= 0L) return "-"
            val df = DecimalFormat("0.0")
            return when {
                bytes >= 1024.0 * 1024.0 * 1024.0 -> "${df.format(bytes / (1024.0 * 1024.0 * 1024.0))} GB"
                bytes >= 1024.0 * 1024.0 -> "${df.format(bytes / (1024.0 * 1024.0))} MB"
                bytes >= 1024.0 -> "${df.format(bytes / 1024.0)} KB"
                else -> "$bytes B"
            }
        }

        // Tries a HEAD request first, then falls back to a one-byte range request
        private fun fetchContentLength(url: String): Long {
            // Returns the total byte count or -1; a HEAD error, or a missing or non-positive
            // Content-Length, falls through to the one-byte range request.
            try {
                val headReq = Request.Builder().url(url).head().build()
                httpClient.newCall(headReq).execute().use { resp ->
                    val cl = resp.header("Content-Length")?.toLongOrNull() ?: -1L
                    if (cl > 0) return cl
                }
            } catch (_: Exception) {
            }
            try {
                val rangeReq = Request.Builder().url(url).get().header("Range", "bytes=0-0").build()
                httpClient.newCall(rangeReq).execute().use { resp ->
                    val cr = resp.header("Content-Range") ?: return -1L
                    // The total follows the last slash of Content-Range, e.g. "bytes 0-0/5242880"
                    // gives 5242880; a missing slash or an unknown total such as "*" gives -1.
                    return cr.substringAfterLast('/', missingDelimiterValue = "").toLongOrNull() ?: -1L
                }
            } catch (_: Exception) {
                return -1L
            }
        }
    }

    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_check)
        val title: TextView = itemView.findViewById(R.id.tv_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_quality_option, parent, false)
        return OptionViewHolder(view)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val item = items[position]

        // 默认显示条目（避免复用导致被误隐藏）
        holder.itemView.visibility = View.VISIBLE
        // Restores a 50dp height, e.g. 100 px at density 2.0, because a recycled holder may still
        // carry the zero height of a hidden row.
        val defaultHeightPx = (50 * holder.itemView.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply { height = defaultHeightPx }

        if (!enableSizeInfo) {
            holder.title.text = item.label
        } else {
            // The link is also the cache key, so rows with the same song, value and op share one
            // size result across adapters.
            val link = ApiConfig.playUrlLink(songId, item.value, op)
            val cached = sizeCache[link]
            // The hidden marker only comes from an earlier failed fetch for an unselected row; the
            // return skips icon and click setup because the row is not shown.
            if (cached == SIZE_HIDDEN_MARKER) {
                if (position != selectedIndex) {
                    // 隐藏非默认选项，收起高度
                    holder.itemView.visibility = View.GONE
                    holder.itemView.layoutParams = holder.itemView.layoutParams.apply { height = 0 }
                    return
                } else {
                    // 默认选项：不隐藏，显示失败占位
                    holder.title.text = "${item.label} · $SIZE_FAILED_TEXT"
                }
            } else {
                // A null or empty entry means no result yet, so a pending label shows until the
                // fetch below completes.
                holder.title.text = if (cached.isNullOrEmpty()) "${item.label} · 计算中..." else "${item.label} · $cached"
            }
            if (cached.isNullOrEmpty()) {
                // The blocking network call runs on IO, and its result is handled back on the main
                // thread.
                scope.launch {
                    val bytes = withContext(Dispatchers.IO) { fetchContentLength(link) }
                    val finalText = if (bytes <= 0) {
                        // Whether a failure hides the row depends on the selection when the fetch
                        // finishes, not when it started.
                        if (position == selectedIndex) SIZE_FAILED_TEXT else SIZE_HIDDEN_MARKER
                    } else formatBytes(bytes)
                    sizeCache[link] = finalText
                    // While the fetch ran, the holder may have been recycled for another row, so
                    // views change only if it is still bound to the same position with the same
                    // option value; otherwise the next bind reads the cached result.
                    val pos = holder.bindingAdapterPosition
                    if (pos == position && pos >= 0 && pos < items.size && items[pos].value == item.value) {
                        val latest = sizeCache[link]
                        if (latest == SIZE_HIDDEN_MARKER) {
                            holder.itemView.visibility = View.GONE
                            holder.itemView.layoutParams = holder.itemView.layoutParams.apply { height = 0 }
                        } else if (!latest.isNullOrEmpty()) {
                            holder.title.text = "${items[pos].label} · $latest"
                        }
                    }
                }
            }
        }

        holder.icon.setImageResource(
            if (position == selectedIndex) R.drawable.selected_24
            else R.drawable.unselected_24
        )

        // Clicking the already selected row rebinds nothing but still calls onItemClick; otherwise
        // both the old and new rows are rebound so only one shows the selected icon.
        holder.itemView.setOnClickListener {
            val previousIndex = selectedIndex
            if (position != previousIndex) {
                selectedIndex = position
                if (previousIndex >= 0) notifyItemChanged(previousIndex)
                notifyItemChanged(position)
            }
            onItemClick(item)
        }
    }

    override fun getItemCount(): Int = items.size
}
