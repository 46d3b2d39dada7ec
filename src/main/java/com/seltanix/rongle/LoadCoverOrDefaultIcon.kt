/*
 * Shows a local cover in the view as a circle crop with a 200 ms cross-fade, or the default audio
 * drawable when there is no path.
 */
package com.seltanix.rongle

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

suspend fun MainActivity.loadCoverOrDefaultIcon(localCoverPath: String?, iconView: ImageView) {
    // Null and empty paths both take the default branch and are never passed to Glide.
    if (!localCoverPath.isNullOrEmpty()) {
        Glide.with(iconView.context)
            .load(localCoverPath)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .apply(RequestOptions.circleCropTransform())
            .transition(DrawableTransitionOptions.withCrossFade(200))
            .into(iconView)
    } else {
        iconView.setImageResource(R.drawable.audio)
    }
}
