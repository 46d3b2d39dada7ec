/*
 * Lists locally stored lyric files, marks the one for the current song, opens a lyric editor on
 * tap and deletes a file after a confirmation dialog. Each bind reads the current song from
 * SongStorageManager and builds a title from name, artist, or route and id. It also shows a
 * relative age from lastModified and picks a cover by route. A confirmed delete calls
 * LyricFetcher, removes the row from the adapter's own list and then fires onDeleted. setData
 * replaces the list contents and redraws everything.
 */
package com.seltanix.rongle.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.seltanix.rongle.R
import com.seltanix.rongle.activity.LyricEditorActivity
import com.seltanix.rongle.util.LyricFetcher
import com.seltanix.rongle.util.SongStorageManager

import java.util.Calendar
import java.util.concurrent.TimeUnit

class LyricFileAdapter(
    private val items: MutableList<LyricFileItem> = mutableListOf(),
    private val onDeleted: (() -> Unit)? = null
) : RecyclerView.Adapter<LyricFileAdapter.LyricViewHolder>() {

    class LyricViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val tvSub: TextView = itemView.findViewById(R.id.tv_sub)
        val ivDelete: ImageView = itemView.findViewById(R.id.delete_lrc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LyricViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lyric_file, parent, false)
        return LyricViewHolder(view)
    }


    /**
     * The current song is read again on every bind, so a change to it only shows after rows are
     * rebound.
     */
    override fun onBindViewHolder(holder: LyricViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        // 当前播放歌曲判断
        val currentSong = try {
            SongStorageManager.getInstance(context).getSongs("Present.json", "PresentData").firstOrNull()
        } catch (_: Exception) {
            null
        }
        // songId must match exactly, but route is compared ignoring case, so "cloud" and "Cloud"
        // count as the same route.
        val isCurrent = currentSong != null && currentSong.songId == item.songId && currentSong.route.equals(item.route, ignoreCase = true)
        // The current song's row hides its delete button, so that lyric cannot be deleted from
        // this list.
        if (isCurrent) {
            holder.itemView.setBackgroundResource(R.color.translucent_10)
            holder.tvTitle.setTextColor(ContextCompat.getColorStateList(context, R.color.translucent_0))
            holder.ivDelete.visibility = View.GONE
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            holder.tvTitle.setTextColor(ContextCompat.getColorStateList(context, R.color.t_0))
            holder.ivDelete.visibility = View.VISIBLE
        }

        // The title falls back in order: "name - artist" when both are non-empty, then name alone,
        // otherwise "route : songId".
        val displayTitle = when {
            !item.name.isNullOrEmpty() && !item.artist.isNullOrEmpty() ->
                item.name + " - " + item.artist

            !item.name.isNullOrEmpty() -> item.name
            else -> item.route + " : " + item.songId
        }
        holder.tvTitle.text = displayTitle

        // 显示相对时间
        val relativeTime = formatRelativeTime(item.lastModified)
        holder.tvSub.text = relativeTime
        // 设置 route 对应的封面
        val coverRes = when (item.route) {
            "Cloud", "cloud" -> R.drawable.cloud_icon
            "CoolMe", "coolme" -> R.drawable.coolme_icon
            else -> R.drawable.rongle_icon
        }
        // Cover matching is exact on two spellings per route, unlike the case-insensitive
        // current-song check, so "CLOUD" gets the default icon.
        holder.ivCover.setImageResource(coverRes)

        holder.itemView.setOnClickListener {
            // The editor receives the path, route, id and the same title shown in the row.
            val intent = Intent(context, LyricEditorActivity::class.java)
                .putExtra("extra_lyric_path", item.path)
                .putExtra("extra_route", item.route)
                .putExtra("extra_song_id", item.songId)
                .putExtra("extra_title", displayTitle)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        holder.ivDelete.setOnClickListener {
            val c = holder.itemView.context
            // 删除确认弹窗需要 FragmentActivity
            if (c !is FragmentActivity) {
                Toast.makeText(
                    c,
                    "\u5f53\u524d\u9875\u9762\u4e0d\u53ef\u7528",
                    Toast.LENGTH_SHORT
                ).show(); return@setOnClickListener
            }
            // Both buttons close the overlay through TipsOverlayManager before running anything
            // else.
            TipsDialogBuilder(c)
                .setTitle("\u5220\u9664\u63d0\u793a")
                .setMessage("\u786e\u5b9a\u5220\u9664\u8be5\u6b4c\u8bcd\u6587\u4ef6\uff1f")
                .setIconVisible(true)
                .setCancelTextColor(ContextCompat.getColor(c, R.color.t_0))
                .setConfirmBackgroundDrawable(
                    ContextCompat.getDrawable(
                        c,
                        R.drawable.btn_confirm
                    )
                )
                .setNegativeButton("\u53d6\u6d88") { TipsOverlayManager.dismiss() }
                .setPositiveButton("\u786e\u5b9a\u5220\u9664") {
                    TipsOverlayManager.dismiss()
                    val deleted = try {
                        // A thrown exception is treated like a false result, so the failure toast
                        // is shown.
                        LyricFetcher.deleteLocalLyric(c, item.route, item.songId)
                    } catch (_: Exception) {
                        false
                    }
                    if (deleted) {
                        // The position is read when the user confirms, not when the row was bound,
                        // because earlier deletions may have shifted this row.
                        val pos = holder.bindingAdapterPosition
                        // If the holder no longer maps to a row, the list is left unchanged and
                        // only a full redraw is requested. The success toast and onDeleted still
                        // run in that case.
                        if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                            items.removeAt(pos)
                            notifyItemRemoved(pos)
                            // Rows after the removed one are rebound so that their positions
                            // update. Nothing more is needed when the last row was removed.
                            if (pos < items.size) notifyItemRangeChanged(pos, items.size - pos)
                        } else notifyDataSetChanged()
                        Toast.makeText(
                            c,
                            "\u5df2\u5220\u9664",
                            Toast.LENGTH_SHORT
                        ).show(); onDeleted?.invoke()
                    } else Toast.makeText(
                        c,
                        "\u5220\u9664\u5931\u8d25",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .setPosition(TipsDialogPosition.BOTTOM)
                .show()
        }
    }

    override fun getItemCount(): Int = items.size

    fun setData(newItems: List<LyricFileItem>) {
        items.clear(); items.addAll(newItems); notifyDataSetChanged()
    }

    /**
     * Picks the first unit whose value is under its limit: minutes under 60, hours under 24, days
     * under 7, weeks under 4 (days/7), then months under 12 (days/30). Anything older shows only
     * the year of timeMs. A future time clamps to 0 difference.
     */
    private fun formatRelativeTime(timeMs: Long): String {
        val now = System.currentTimeMillis()
        val diff = (now - timeMs).coerceAtLeast(0)

        val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
        if (minutes < 60) {
            // A gap under one minute truncates to 0 and is shown as 1 minute. Future times land
            // here too.
            val m = if (minutes <= 0) 1L else minutes
            return "${m}分钟前"
        }
        val hours = TimeUnit.MILLISECONDS.toHours(diff)
        if (hours < 24) {
            val h = if (hours <= 0) 1L else hours
            return "${h}小时前"
        }
        val days = TimeUnit.MILLISECONDS.toDays(diff)
        if (days < 7) {
            val d = if (days <= 0) 1L else days
            return "${d}天前"
        }
        val weeks = (days / 7).toLong()
        if (weeks < 4) {
            val w = if (weeks <= 0) 1L else weeks
            return "${w}周前"
        }
        // For example, 45 days gives 6 weeks, so the month form with 1 is used. 28 or 29 days give
        // 4 weeks and 0 months, which clamps to 1 month.
        val months = (days / 30).toLong()
        if (months < 12) {
            val mo = if (months <= 0) 1L else months
            return "${mo}月前"
        }
        // From 360 days on, only the calendar year in the default time zone is returned, with no
        // unit.
        val cal = Calendar.getInstance().apply { timeInMillis = timeMs }
        return "${cal.get(Calendar.YEAR)}"
    }
}
