/*
 * Lists the download quality options for one song and shows each option's file size, fetched over
 * the network and cached by URL. Binding builds the play URL from songId, the option's value and
 * op. It then shows a cached size, or a pending label while a main-thread coroutine runs the size
 * lookup on the IO dispatcher. The HTTP client, size cache and coroutine scope live in the
 * companion object, so every adapter instance shares them and they outlive any one list. Tapping a
 * row records it as selected, refreshes the old and new rows and calls onSelect.
 */
package com.seltanix.rongle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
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

class DownQualityAdapter(
    private val items: List<DownQuality>,
    private val songId: String,
    private val op: String,
    private val onSelect: (DownQuality) -> Unit
) : RecyclerView.Adapter<DownQualityAdapter.DownViewHolder>() {

    companion object {
        private const val SIZE_INVALID_TEXT = "音质无效"
        /**
         * Redirects are followed, including between http and https, so the reported size belongs
         * to the final target.
         */
        private val httpClient = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        /**
         * Keys are full play URLs and values are formatted size text. Entries are never removed,
         * so a result, including the invalid text, is reused for the life of the process.
         */
        private val sizeCache = ConcurrentHashMap<String, String>()
        /**
         * SupervisorJob stops one lookup's failure from cancelling the others, and coroutines
         * resume on the main thread so they can touch views.
         */
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        /**
         * Uses binary units with one decimal: 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
         * Values under 1024 print as raw bytes, and zero or negative values, including the -1
         * failure code, give SIZE_INVALID_TEXT.
         */
        private fun formatBytes(bytes: Long): String {
            if (bytes <= 0L) return SIZE_INVALID_TEXT
            val df = DecimalFormat("0.0")
            val value = bytes.toDouble()
            val gb = 1024.0 * 1024.0 * 1024.0
            val mb = 1024.0 * 1024.0
            val kb = 1024.0
            return when {
                value >= gb -> "${df.format(value / gb)} GB"
                value >= mb -> "${df.format(value / mb)} MB"
                value >= kb -> "${df.format(value / kb)} KB"
                else -> "$bytes B"
            }
        }

        // Tries a HEAD request first, then falls back to a one-byte ranged GET.
        private fun fetchContentLength(url: String): Long {
            // A HEAD reply without a positive Content-Length, or any exception, falls through to
            // the ranged GET instead of returning.
            try {
                val headRequest = Request.Builder().url(url).head().build()
                httpClient.newCall(headRequest).execute().use { response ->
                    val len = response.header("Content-Length")?.toLongOrNull() ?: -1L
                    if (len > 0L) return len
                }
            } catch (_: Exception) {
            }

            return try {
                val getRequest = Request.Builder()
                    .url(url)
                    .get()
                    .header("Range", "bytes=0-0")
                    .build()
                httpClient.newCall(getRequest).execute().use { response ->
                    val contentRange = response.header("Content-Range") ?: return -1L
                    // Content-Range looks like "bytes 0-0/123456", and the part after the last
                    // slash is the total length. A missing header, a "*" total or any other
                    // non-numeric value gives -1.
                    contentRange.substringAfterLast('/', "").toLongOrNull() ?: -1L
                }
            } catch (_: Exception) {
                -1L
            }
        }
    }

    /**
     * Index of the last tapped row, -1 until the first tap; only the click handler reads or writes
     * it.
     */
    private var selectedIndex = -1

    class DownViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val ivCheck: ImageView = itemView.findViewById(R.id.iv_check)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DownViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_quality_option, parent, false)

        return DownViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(
        holder: DownViewHolder,
        position: Int
    ) {

        val item = items[position]
        val playUrl = ApiConfig.playUrlLink(songId, item.value, op)
        // A missing entry and an empty entry both count as not yet fetched.
        val cachedSize = sizeCache[playUrl]
        holder.tvTitle.text = if (cachedSize.isNullOrEmpty()) {
            "${item.label} · 计算中..."
        } else {
            "${item.label} · $cachedSize"
        }
        if (cachedSize.isNullOrEmpty()) {
            // A lookup starts on each bind that finds no cached size. The result is cached before
            // the view check, so later binds of this URL use it even if this holder has moved on.
            scope.launch {
                val bytes = withContext(Dispatchers.IO) { fetchContentLength(playUrl) }
                val formatted = formatBytes(bytes)
                sizeCache[playUrl] = formatted
                val boundPosition = holder.bindingAdapterPosition
                // The holder may have been recycled for another row while the request ran. The
                // text is set only if the holder still sits at this position and that row still
                // has the same quality value.
                if (boundPosition == position && boundPosition in items.indices) {
                    val latestItem = items[boundPosition]
                    if (latestItem.value == item.value) {
                        holder.tvTitle.text = "${latestItem.label} · $formatted"
                    }
                }
            }
        }
        holder.ivCheck.setImageResource(R.drawable.download)
        holder.ivCheck.setColorFilter(
            ContextCompat.getColor(holder.itemView.context, R.color.t_0)
        )

        // The position and item used here are the ones captured at bind time.
        holder.itemView.setOnClickListener {

            val oldIndex = selectedIndex

            // Tapping the already selected row skips the refresh but still calls onSelect.
            if (oldIndex != position) {

                selectedIndex = position
                if (oldIndex >= 0) {
                    // Redraws the previously selected row; the guard is needed because -1 means
                    // nothing was selected yet.
                    notifyItemChanged(oldIndex)
                }
                notifyItemChanged(position)
            }

            onSelect(item)
        }
    }
}
