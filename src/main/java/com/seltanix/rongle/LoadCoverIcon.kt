/*
 * Loads the image at a local path into the view as a circle crop with a 200 ms cross-fade.
 */
package com.seltanix.rongle

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

suspend fun MainActivity.loadCoverIcon(iconView: ImageView, localPath: String?) {
    Glide.with(iconView.context)
        .load(localPath)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .apply(RequestOptions.circleCropTransform())
        .transition(DrawableTransitionOptions.withCrossFade(200))
        .into(iconView)
}
