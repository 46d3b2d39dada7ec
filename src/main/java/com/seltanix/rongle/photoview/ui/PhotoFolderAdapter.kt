/*
 * Lists photo folders with a cover thumbnail, name and count, and marks the folder whose name
 * equals selectedFolderName. Tapping a row only reports it through onFolderClick. The mark moves
 * when the caller passes the name to setSelectedFolder, which rebinds every row. Selection is by
 * name, so all folders sharing a name are marked.
 */
package com.seltanix.rongle.photoview.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.seltanix.rongle.R
import com.seltanix.rongle.photoview.model.PhotoFolder

/**
 * 文件夹列表适配器
 */
class PhotoFolderAdapter(
    private var folders: List<PhotoFolder> = emptyList(),
    private val onFolderClick: (PhotoFolder) -> Unit
) : RecyclerView.Adapter<PhotoFolderAdapter.FolderViewHolder>() {

    /**
     * Must equal a folder's name exactly for any row to show the mark before setSelectedFolder is
     * called.
     */
    private var selectedFolderName: String = "最近照片" // 默认选中最近照片

    fun updateFolders(newFolders: List<PhotoFolder>) {
        folders = newFolders
        notifyDataSetChanged()
    }

    fun setSelectedFolder(folderName: String) {
        selectedFolderName = folderName
        // Every row is rebound because the old and new marked rows are found only by name.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photo_folder, parent, false)
        return FolderViewHolder(view)
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        holder.bind(folders[position])
    }

    override fun getItemCount(): Int = folders.size

    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val folderCover: ImageView = itemView.findViewById(R.id.iv_folder_cover)
        private val folderName: TextView = itemView.findViewById(R.id.tv_folder_name)
        private val photoCount: TextView = itemView.findViewById(R.id.tv_photo_count)
        private val selectedIcon: ImageView = itemView.findViewById(R.id.iv_selected)

        fun bind(folder: PhotoFolder) {
            folderName.text = folder.name
            // A folder with 12 photos shows "(12)".
            photoCount.text = "(${folder.photoCount})"

            // 显示选中标记
            selectedIcon.visibility = if (folder.name == selectedFolderName) View.VISIBLE else View.GONE

            // 加载封面图片，直接适配为 80x80 尺寸
            if (folder.coverPhoto != null) {
                // Glide decodes the cover at the requested size rather than the full photo, so
                // large originals cost little memory.
                Glide.with(itemView.context)
                    .load(folder.coverPhoto)
                    .override(80, 80) // 直接适配为 80x80 像素
                    .format(DecodeFormat.PREFER_RGB_565) // 减少图片内存占用
                    .diskCacheStrategy(DiskCacheStrategy.NONE) // 不使用磁盘缓存
                    .placeholder(R.drawable.bm_zhan)
                    .error(R.drawable.bm_zhan)
                    .centerCrop() // 居中裁剪以填充整个区域
                    .into(folderCover)
            } else {
                // 设置默认图标
                folderCover.setImageResource(R.drawable.folder)
            }

            // The listener is set on every bind so a reused row reports the folder it now shows,
            // not the one it was created for.
            itemView.setOnClickListener {
                onFolderClick(folder)
            }
        }
    }
}
