/*
 * Shows image URIs as a swipeable pager in a centered tips dialog titled "current/total", which
 * closes when the end icon or any photo is tapped. The single object holds one panel's state:
 * showPanel's view callback registers a page callback and stores a cleanup lambda in
 * currentCleanup, which unregisters that callback and resets both fields. Whichever of dismiss,
 * the dismiss listener or the next showPanel runs the cleanup first, the others then find it null.
 */
package com.seltanix.rongle.photoview.ui

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.PhotoView
import com.seltanix.rongle.R

object CheckPanel {
    private var isShowingPanel = false
    private var currentCleanup: (() -> Unit)? = null

    fun isShowing(): Boolean = isShowingPanel

    /**
     * Cleanup runs before the overlay closes, so if the dismiss listener then fires,
     * currentCleanup is already null and the listener only clears the flag.
     */
    fun dismiss() {
        if (!isShowingPanel) return
        currentCleanup?.invoke()
        TipsOverlayManager.dismiss()
    }

    fun showPanel(activity: FragmentActivity, images: List<Uri>, startIndex: Int = 0) {
        val context: Context = activity
        // A panel still open from an earlier call has its page callback unregistered here, before
        // the new dialog replaces currentCleanup.
        currentCleanup?.invoke()
        currentCleanup = null
        isShowingPanel = true

        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.image_panel) { view ->
                val vpImages: ViewPager2 = view.findViewById(R.id.vp_images)
                val ivEnd: ImageView = view.findViewById(R.id.iv_end)
                val tvTitle: TextView = view.findViewById(R.id.tv_title)

                fun updateTitle(position: Int) {
                    val total = images.size
                    // An empty list would otherwise read "1/0". For example, position 2 of 5
                    // images reads "3/5".
                    if (total <= 0) {
                        tvTitle.text = "0/0"
                        return
                    }
                    val current = position + 1
                    tvTitle.text = "$current/$total"
                }

                vpImages.adapter = ImagePagerAdapter(images)
                ivEnd.setOnClickListener { dismiss() }
                val callback = object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        updateTitle(position)
                    }
                }
                vpImages.registerOnPageChangeCallback(callback)
                currentCleanup = { cleanupPageCallback(vpImages, callback) }
                // Clamps to the last page, so 7 with 5 images gives 4. The coerceAtLeast keeps the
                // range at 0..0 for an empty list, since coerceIn throws when the maximum is below
                // the minimum.
                val safeIndex = startIndex.coerceIn(0, (images.size - 1).coerceAtLeast(0))
                vpImages.setCurrentItem(safeIndex, false)
                // The title is set directly because the page callback is not relied on for the
                // first title, such as when the start page is already current.
                updateTitle(safeIndex)
            }
            .setPosition(TipsDialogPosition.CENTER)
            .setOnDismissListener {
                currentCleanup?.invoke()
                isShowingPanel = false
            }
            .show()
    }

    /**
     * runCatching lets the flags reset even if unregistering throws.
     */
    private fun cleanupPageCallback(pager: ViewPager2, callback: ViewPager2.OnPageChangeCallback) {
        runCatching { pager.unregisterOnPageChangeCallback(callback) }
        currentCleanup = null
        isShowingPanel = false
    }

    private class ImagePagerAdapter(private val images: List<Uri>) :
        RecyclerView.Adapter<ImagePagerAdapter.VH>() {

        class VH(val photoView: PhotoView) : RecyclerView.ViewHolder(photoView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val photoView = PhotoView(parent.context)
            /**
             * ViewPager2 requires each page to fill the pager, so both dimensions are
             * MATCH_PARENT.
             */
            photoView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            photoView.adjustViewBounds = true
            photoView.scaleType = ImageView.ScaleType.FIT_CENTER

            photoView.setOnPhotoTapListener { _, _, _ ->
                dismiss()
            }

            return VH(photoView)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val uri = images[position]

            Glide.with(holder.photoView.context)
                .load(uri)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.bm_zhan)
                .error(R.drawable.bm_zhan)
                .into(holder.photoView)
        }

        override fun getItemCount(): Int = images.size
    }
}
