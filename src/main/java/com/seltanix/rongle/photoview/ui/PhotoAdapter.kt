/*
 * Backs a photo grid in which each cell shows a thumbnail and a checkbox, and selection is kept as
 * a set of photo ids capped by maxSelection. Every change to the list or the set ends in
 * notifyDataSetChanged, so bind re-reads isSelected for each visible cell. Selection changes are
 * reported through onSelectionChanged. Thumbnail taps go to onPhotoClick, and checkbox taps go to
 * toggleSelection.
 */
package com.seltanix.rongle.photoview.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.seltanix.rongle.R
import com.seltanix.rongle.photoview.model.Photo

/**
 * RecyclerView适配器，显示照片
 */
class PhotoAdapter(
    photos: List<Photo> = emptyList(),
    private val onPhotoClick: (Photo, Int) -> Unit,
    private val onPhotoLongClick: (Photo, Int) -> Unit = { _, _ -> },
    private val onSelectionChanged: () -> Unit = {},
    private val maxSelection: Int = Int.MAX_VALUE
) : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

    var photos: List<Photo> = photos
        private set
    // Keyed by photo id, not position, so a selection survives reordering and updatePhotos; ids
    // absent from a new list are dropped.
    private val selectedPhotos = mutableSetOf<Long>()

    /**
     * 更新照片列表
     */
    fun updatePhotos(newPhotos: List<Photo>) {
        // The list is replaced first so that an onSelectionChanged listener calling
        // getSelectedPhotos sees the new photos.
        photos = newPhotos
        // Hidden picks would still count toward the limit while getSelectedPhotos leaves them out.
        if (selectedPhotos.retainAll(newPhotos.map { it.id }.toSet())) onSelectionChanged()
        notifyDataSetChanged()
    }

    /**
     * 切换选中状态
     */
    fun toggleSelection(photoId: Long) {
        if (selectedPhotos.contains(photoId)) {
            selectedPhotos.remove(photoId)
        } else {
            // Any maxSelection up to 1, including 0 or a negative value, makes this single-choice:
            // a new pick replaces the old one. Above 1, a pick past the limit is ignored, so with
            // a limit of 3 and 3 selected, a fourth tap leaves the set unchanged.
            if (maxSelection <= 1) {
                selectedPhotos.clear()
                selectedPhotos.add(photoId)
            } else if (selectedPhotos.size < maxSelection) {
                selectedPhotos.add(photoId)
            }
        }
        // Rebinding is needed even when nothing changed. The CheckBox flips itself on click, and
        // bind resets it to the set's state, which unchecks a pick refused at the limit.
        notifyDataSetChanged()
        onSelectionChanged()
    }

    /**
     * 获取选中的照片
     */
    fun getSelectedPhotos(): List<Photo> {
        // Keeps list order.
        return photos.filter { selectedPhotos.contains(it.id) }
    }

    /**
     * 获取选中数量
     */
    fun getSelectedCount(): Int {
        // Matches the number of selected photos in the list because updatePhotos drops ids that
        // are no longer there.
        return selectedPhotos.size
    }

    /**
     * 是否已选中
     */
    fun isSelected(photoId: Long): Boolean {
        return selectedPhotos.contains(photoId)
    }

    /**
     * 选择全部
     */
    fun selectAll() {
        // Adds current ids in list order, up to maxSelection (at least one).
        selectedPhotos.clear()
        // With 10 photos and a limit of 3, only the first three ids are kept; a limit of 0 still
        // keeps one.
        selectedPhotos.addAll(photos.map { it.id }.take(maxSelection.coerceAtLeast(1)))
        notifyDataSetChanged()
        onSelectionChanged()
    }

    /**
     * 清除所有选中
     */
    fun clearSelection() {
        selectedPhotos.clear()
        notifyDataSetChanged()
        onSelectionChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photo, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        holder.bind(photos[position], position)
    }

    override fun getItemCount(): Int = photos.size

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.iv_photo)
        private val checkBox: CheckBox = itemView.findViewById(R.id.cb_select)
        private val selectedOverlay: View = itemView.findViewById(R.id.view_selected_overlay)

        fun bind(photo: Photo, position: Int) {
            // 加载图片 - GIF不加载，只显示占位图
            if (photo.mimeType.equals("image/gif", ignoreCase = true) || photo.displayName.endsWith(".gif", ignoreCase = true)) {
                // Clearing cancels any request left from the recycled holder's earlier photo,
                // which could otherwise finish later and replace the placeholder.
                Glide.with(itemView.context)
                    .clear(imageView)
                imageView.setImageResource(R.drawable.bm_zhan)
            } else {
                Glide.with(itemView.context)
                    .load(photo.uri)
                    .format(DecodeFormat.PREFER_RGB_565) // 使用RGB_565格式，减少内存占用
                    .diskCacheStrategy(DiskCacheStrategy.NONE) // 不使用磁盘缓存
                    .placeholder(R.drawable.bm_zhan)
                    .error(R.drawable.bm_zhan)
                    .into(imageView)
            }


            // 设置选中状态
            val selected = isSelected(photo.id)
            // Written on every bind because holders are reused; a recycled cell would otherwise
            // keep the previous photo's checked state and overlay.
            checkBox.isChecked = selected
            selectedOverlay.visibility = if (selected) View.VISIBLE else View.GONE

            // 总是显示选择框，用户可以点击多选
            checkBox.visibility = View.VISIBLE

            // 点击图片时回调
            imageView.setOnClickListener {
                // This position is the one captured at bind time. The full rebind after every
                // change keeps it current for the shown list.
                onPhotoClick(photo, position)
            }
            
            // 点击选择框切换选中状态
            checkBox.setOnClickListener {
                toggleSelection(photo.id)
            }
        }
    }
}
