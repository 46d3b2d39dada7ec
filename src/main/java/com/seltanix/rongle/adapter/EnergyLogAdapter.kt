/*
 * Binds each energy log record to a RecyclerView row with a signed amount, a title, an icon and a
 * time label. The source is lowercased with Locale.ROOT and matched against "invite", "punch" or
 * anything else to pick title, detail and icon. formatTime tries createTime, then eventDate plus
 * eventTime, and shows the raw text if neither parses.
 */
package com.seltanix.rongle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.seltanix.rongle.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EnergyLogAdapter(private val items: List<EnergyLogRecord>) :
    RecyclerView.Adapter<EnergyLogAdapter.VH>() {

    /**
     * Finds the four row views once, so each bind reuses them.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_energy_log, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Only non-negative values get a plus, because negatives already print their minus: 5
        // shows "+5", 0 shows "+0" and -3 shows "-3".
        val sign = if (item.energyValue >= 0) "+" else ""
        holder.tvAmount.text = "$sign${item.energyValue}"

        val sourceText = item.source
        val sourceCn = when (sourceText.lowercase(Locale.ROOT)) {
            "invite" -> "邀请"
            "punch" -> "打卡"
            else -> sourceText
        }
        val detailCn = when (sourceText.lowercase(Locale.ROOT)) {
            "invite" -> "邀请奖励"
            "punch" -> {
                val notes = item.notes ?: ""
                // Null notes count as empty, so the default punch label is used unless the notes
                // contain either keyword.
                if (notes.contains("幸运") || notes.contains("加成")) "幸运加成" else "打卡奖励"
            }
            else -> item.notes ?: ""
        }
        holder.tvTitle.text = "$sourceCn - $detailCn"


        // 图标资源：邀请用 energy，打卡用 bm_a1，其它用 cloud
        holder.ivIcon.setImageResource(
            when (sourceText.lowercase(Locale.ROOT)) {
                "invite" -> R.drawable.energy
                "punch" -> R.drawable.bm_a1
                else -> R.drawable.cloud
            }
        )

        // 时间：yy/MM/dd 加上相对文案（超过一天则为 HH:mm）
        val timeText = formatTime(item)
        holder.tvTime.text = timeText
    }

    // 格式化时间文案
    private fun formatTime(item: EnergyLogRecord): String {
        // 优先使用 createTime，其次组合 eventDate+eventTime
        val ts = parseDateMillis(item.createTime)
            ?: parseDateMillis("${item.eventDate} ${item.eventTime}")
        ?: return item.createTime.ifEmpty { "${item.eventDate} ${item.eventTime}" }

        val now = System.currentTimeMillis()
        // Timestamps in the future clamp to zero and get the under-a-minute label.
        val diff = (now - ts).coerceAtLeast(0L)

        // The date always leads. For example, a diff of 5,400,000 ms fails the hour test and gives
        // 5,400,000 / 3,600,000 = 1 hour.
        return SimpleDateFormat("yy/MM/dd", Locale.getDefault()).format(Date(ts)) + "  " + when {
            diff < 60 * 1000L -> "1分钟前"
            diff < 60 * 60 * 1000L -> "${diff / (60 * 1000L)}分钟前"
            diff < 24 * 60 * 60 * 1000L -> "${diff / (60 * 60 * 1000L)}小时前"
            else -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
        }
    }

    private fun parseDateMillis(text: String?): Long? {
        val t = text?.trim().orEmpty()
        // Blank input or the literal text null returns null, so formatTime moves on to its next
        // source.
        if (t.isEmpty() || t.equals("null", ignoreCase = true)) return null
        val patterns = arrayOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
        )
        // The first pattern that parses wins, and failures are skipped. Longer patterns come first
        // because parse need not consume the whole text, so a date-only match would lose the time.
        patterns.forEach { p ->
            try {
                val sdf = SimpleDateFormat(p, Locale.getDefault())
                sdf.isLenient = true
                val d: Date? = sdf.parse(t)
                // Because forEach is inline, this return exits parseDateMillis itself.
                if (d != null) return d.time
            } catch (_: Exception) {
            }
        }
        return null
    }
}
