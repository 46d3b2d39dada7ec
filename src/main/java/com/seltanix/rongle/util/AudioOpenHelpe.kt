/*
 * Shows a bottom overlay of actions for one locally played song. It returns silently unless the
 * item is LOCAL, wraps an ItemModels.PlayedItem and has a non-empty songId. Inside the dialog's
 * view callback it fills a ViewStub with the song header and loads the cover, either from the disk
 * cache or from a lookup on a new thread. It then rounds only the card's top corners and swaps the
 * shared dialog layout from its content panel to its audio panel. Each option row first dismisses
 * the overlay through TipsOverlayManager, and the first row queues the song to play next.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.fragment.player.PlayerFragment
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache

object AudioOpenHelpe {

    fun show(context: Context, item: UnifiedSongItem) {
        if (item.sourceType != SourceType.LOCAL) return
        // A failed cast yields null, so any other raw type also ends the call with no dialog.
        val local = item.raw as? ItemModels.PlayedItem ?: return
        val songId = local.songId
        if (songId.isEmpty()) {
            return
        }
        // The card has a 25 radius, no stroke and zero margins, and setPosition(BOTTOM) at the end
        // of the chain anchors it to the bottom.
        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { view ->
                val vs = view.findViewById<ViewStub>(R.id.vs)
                // layoutResource must be set before inflate(), because the stub is replaced by the
                // inflated view and can be inflated only once.
                vs.layoutResource = R.layout.music_ops
                val inflated = vs.inflate()
                val name = inflated.findViewById<TextView>(R.id.name)
                val artist = inflated.findViewById<TextView>(R.id.artist)
                name.text = item.name
                artist.text = item.artist
                val ivCover = inflated.findViewById<ImageView>(R.id.cover_image)
                // The key joins route and songId with a colon: route "a" and songId "42" give
                // "a:42". The cache lookup only hits if a file was stored under exactly that
                // string.
                val cacheKey = "${item.route}:$songId"
                val fileLocal = ImageDiskCache.getInstance(context).getCachedFile(cacheKey)
                val localCoverUrl = fileLocal?.absolutePath

                // A cached file path wins over any URL. Glide's own disk cache is off (NONE) in
                // both branches. The load is posted to the UI thread and is skipped entirely when
                // context is not a FragmentActivity.
                if (!localCoverUrl.isNullOrEmpty()) {
                    (context as? FragmentActivity)?.runOnUiThread {
                        Glide.with(ivCover)
                            .load(localCoverUrl)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transition(DrawableTransitionOptions.withCrossFade(200))
                            .placeholder(R.drawable.iv_load)
                            .into(ivCover)
                    }
                } else {
                    // The existing item.cover is used first, and CoverProvider is asked only when
                    // it is null. This runs on a new Thread, not on the caller's thread.
                    Thread {
                        val coverUrl = item.cover ?: CoverProvider.requestCoverUrl(item.route, songId)
                        if (coverUrl.isNotEmpty()) {
                            // Writing the URL back means a later show() for the same item skips
                            // the provider. An empty URL loads nothing and leaves the view as laid
                            // out.
                            item.cover = coverUrl
                            (context as? FragmentActivity)?.runOnUiThread {
                                Glide.with(ivCover)
                                    .load(coverUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .transition(DrawableTransitionOptions.withCrossFade(200))
                                    .placeholder(R.drawable.iv_load)
                                    .into(ivCover)
                            }
                        }
                    }.start()
                }

                val likeCard = inflated.findViewById<MaterialCardView>(R.id.like_card)
                likeCard.visibility = View.GONE

                val cardMain = view.findViewById<MaterialCardView>(R.id.card_main)
                // The top corners are 20dp and the bottom corners are 0, so the card is rounded
                // only at the top. At density 3.0, 20dp becomes 60px.
                val tl = 20f.dpToPxAudioOpen(view.context)
                val tr = 20f.dpToPxAudioOpen(view.context)
                val br = 0f.dpToPxAudioOpen(view.context)
                val bl = 0f.dpToPxAudioOpen(view.context)
                if (cardMain != null) {
                    val updatedModel: ShapeAppearanceModel = cardMain.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, tl)
                        .setTopRightCorner(CornerFamily.ROUNDED, tr)
                        .setBottomRightCorner(CornerFamily.ROUNDED, br)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bl)
                        .build()
                    cardMain.shapeAppearanceModel = updatedModel
                }

                // The same father_dialog_ui layout hosts several panels, so this one hides the
                // content panel and shows the audio options instead.
                val includeContent = view.findViewById<View>(R.id.include_content)
                includeContent?.visibility = View.GONE
                val includeAudio = view.findViewById<View>(R.id.include_audio)
                includeAudio?.visibility = View.VISIBLE

                includeAudio?.findViewById<LinearLayout>(R.id.content1)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    // After inserting below the current track, the player is told to refresh only
                    // if a PlayerFragment is registered under "tag_player" in a MainActivity.
                    // Otherwise its queue view is not notified.
                    QueuePlayHelper.insertBelowCurrent(context, songId, item.name, item.artist, item.route)
                    Toast.makeText(context, "已添加到下一首播放", Toast.LENGTH_SHORT).show()
                    (context as? MainActivity)?.supportFragmentManager?.findFragmentByTag("tag_player")?.let {
                        (it as? PlayerFragment)?.notifyQueueUpdated()
                    }
                }
                includeAudio?.findViewById<LinearLayout>(R.id.content2)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    Toast.makeText(context, "暂未实现", Toast.LENGTH_SHORT).show()
                }
                includeAudio?.findViewById<LinearLayout>(R.id.content3)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    Toast.makeText(context, "暂未实现", Toast.LENGTH_SHORT).show()
                }
                includeAudio?.findViewById<LinearLayout>(R.id.content4)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    Toast.makeText(context, "暂未实现", Toast.LENGTH_SHORT).show()
                }
                includeAudio?.findViewById<LinearLayout>(R.id.content5)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    Toast.makeText(context, "暂未实现", Toast.LENGTH_SHORT).show()
                }
                includeAudio?.findViewById<LinearLayout>(R.id.content6)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    Toast.makeText(context, "暂未实现", Toast.LENGTH_SHORT).show()
                }

            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }
}
