/*
 * Shows a play queue of songs in a RecyclerView and marks the row whose songId equals
 * currentSongId as playing. The adapter inflates each row and hands the song, the current id and
 * the callbacks to the holder's bind, which sets styling, text and listeners. The song list is
 * held by reference and changed in place by removeSong. updateCurrentSongId redraws every row.
 * Deleting shows a bottom confirmation dialog when an activity is present; dragging starts from a
 * long press on the handle through onStartDrag.
 */
package com.seltanix.rongle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.seltanix.rongle.R
import com.seltanix.rongle.util.Song

class PlayQueueAdapter(
    private val activity: FragmentActivity?,
    private val songs: MutableList<Song>,
    private var currentSongId: String?,
    private val onItemClick: (Song) -> Unit,
    private val onItemDelete: ((Song) -> Unit)? = null,
    private val onStartDrag: ((RecyclerView.ViewHolder) -> Unit)? = null
) : RecyclerView.Adapter<PlayQueueAdapter.QueueViewHolder>() {

    /**
     * 创建新的 ViewHolder 时调用。
     * 用于初始化列表项的布局视图。
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.playlist_item, parent, false)
        return QueueViewHolder(view)
    }

    /**
     * 绑定 ViewHolder 数据时调用。
     * 用于将歌曲数据设置到对应的视图组件上。
     */
    override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
        // position comes from RecyclerView and must stay within songs.size, so songs and the
        // adapter's notifications have to agree.
        val song = songs[position]
        holder.bind(
            song = song,
            currentSongId = currentSongId,
            onItemClick = onItemClick,
            onItemDelete = onItemDelete,
            onStartDrag = onStartDrag,
            activity = activity
        )
    }

    /**
     * 获取列表项总数。
     */
    override fun getItemCount(): Int = songs.size

    /**
     * 更新当前播放歌曲的 ID。
     * 并通知列表刷新以更新选中状态样式。
     */
    fun updateCurrentSongId(songId: String?) {
        currentSongId = songId
        // A full refresh is used because both the old and the new current row need restyling, and
        // the old row's position is not tracked.
        notifyDataSetChanged()
    }

    /**
     * 从播放队列中移除指定歌曲。
     * 并通知列表刷新移除项。
     */
    fun removeSong(song: Song) {
        // Matches on songId rather than object identity; if the id occurs twice, only the first
        // entry is removed.
        val index = songs.indexOfFirst { it.songId == song.songId }
        if (index >= 0) {
            songs.removeAt(index)
            // The removed index is reported so the rows after it shift up, and no full rebind is
            // done.
            notifyItemRemoved(index)
        }
    }

    // ViewHolder持有item的所有view
    class QueueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val serialText: TextView = itemView.findViewById(R.id.Serial_Number)
        private val statusIcon: ImageView = itemView.findViewById(R.id.status_icon)
        private val artistText: TextView = itemView.findViewById(R.id.artist)
        private val nameText: TextView = itemView.findViewById(R.id.name)
        private val deleteIcon: ImageView = itemView.findViewById(R.id.delete_item)
        private val dragIcon: ImageView = itemView.findViewById(R.id.drag_icon)

        /**
         * 绑定歌曲数据到视图组件。
         * 设置歌曲名、歌手名、序号、选中状态样式以及点击/删除/拖动事件处理。
         */
        fun bind(
            song: Song,
            currentSongId: String?,
            onItemClick: (Song) -> Unit,
            onItemDelete: ((Song) -> Unit)?,
            onStartDrag: ((RecyclerView.ViewHolder) -> Unit)?,
            activity: FragmentActivity?
        ) {
            // 判断是否是当前播放的歌曲
            if (currentSongId != null && currentSongId == song.songId) {
                // 是当前歌曲：隐藏序号，显示播放图标，设置半透明背景
                serialText.visibility = View.INVISIBLE
                statusIcon.visibility = View.VISIBLE
                itemView.setBackgroundResource(R.color.translucent_10)
            } else {
                // 不是当前歌曲：显示序号，隐藏播放图标，移除背景
                serialText.visibility = View.VISIBLE
                statusIcon.visibility = View.INVISIBLE
                // Resource id 0 clears the background, undoing the highlight a recycled view may
                // still carry.
                itemView.setBackgroundResource(0) // 0表示无背景
                // 设置序号显示
                val position = bindingAdapterPosition
                // The serial number is one-based, so the holder at adapter position 0 shows "1",
                // and it is only set when the holder has a valid position.
                if (position != RecyclerView.NO_POSITION) {
                    serialText.text = (position + 1).toString()
                }
            }

            // 设置歌曲名
            nameText.text = song.songName
            
            // 设置歌手名
            artistText.text = song.songArtist

            // 设置点击事件
            itemView.setOnClickListener {
                onItemClick(song)
            }

            // 设置删除按钮点击事件，有 activity 时先弹窗确认
            deleteIcon.setOnClickListener {
                // Without a delete callback the icon does nothing, and no dialog is shown.
                if (onItemDelete == null) return@setOnClickListener
                if (activity != null) {
                    TipsDialogBuilder(activity)
                        .setTitle("删除提示")
                        .setMessage("确定将该歌曲从播放队列中删除吗？")
                        .setIconVisible(true)
                        .setCancelTextColor(ContextCompat.getColor(activity, R.color.t_0))
                        .setConfirmBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_confirm))
                        .setNegativeButton("取消") { TipsOverlayManager.dismiss() }
                        .setPositiveButton("确定删除") {
                            // The overlay is dismissed before the callback runs, so the dialog is
                            // gone before the list changes.
                            TipsOverlayManager.dismiss()
                            onItemDelete.invoke(song)
                        }
                        .setPosition(TipsDialogPosition.BOTTOM)
                        .show()
                } else {
                    // With no activity, the song is deleted at once without confirmation.
                    onItemDelete.invoke(song)
                }
            }

            // 设置拖动手柄长按事件
            dragIcon.setOnLongClickListener {
                onStartDrag?.invoke(this)
                // Returning true consumes the long press, so it does not also reach the row's
                // click listener.
                true
            }
        }
    }
}
