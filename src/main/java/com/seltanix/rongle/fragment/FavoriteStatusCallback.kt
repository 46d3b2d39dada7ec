/*
 * Works out whether the playlist is favorited from a status reply and shows that on the button. A
 * daten.is_favorited of 0 or 1 in the raw JSON overrides the isFavorite argument; otherwise the
 * argument stands.
 */
package com.seltanix.rongle.fragment

import android.util.Log
import com.seltanix.rongle.R
import com.seltanix.rongle.util.MyFavesManager
import org.json.JSONObject

class FavoriteStatusCallback(private val playlistId: String, private val fragment: PlaylistDetailFragment) : MyFavesManager.StatusCallback {
    override fun onResult(isFavorite: Boolean, rawJson: String?) {
        Log.d(
            "PlaylistDetailFragment",
            "favorite_status_json id=$playlistId route=${fragment.route} isFavorite=$isFavorite body=$rawJson"
        )
        // A null or empty body, a missing daten object, any value other than 0 or 1, or a parse
        // error all yield null, and the elvis then falls back to isFavorite. For example,
        // {"daten":{"is_favorited":0}} with isFavorite=true gives false.
        val resolvedFavorite = runCatching {
            if (rawJson.isNullOrEmpty()) return@runCatching null
            val data = JSONObject(rawJson).optJSONObject("daten") ?: return@runCatching null
            when (data.optInt("is_favorited", -1)) {
                0 -> false
                1 -> true
                else -> null
            }
        }.getOrNull() ?: isFavorite
        fragment.isFavorited = resolvedFavorite
        // If the view is already gone, the flag is still stored but nothing is posted.
        val binding = fragment._binding ?: return
        binding.root.post {
            // The binding is checked again because the view can be destroyed before the posted
            // block runs.
            val currentBinding = fragment._binding ?: return@post
            // This reads fragment.isFavorited when the block runs, so a change made in between
            // wins over resolvedFavorite.
            if (fragment.isFavorited) {
                currentBinding.ivState.setImageResource(R.drawable.heart_check)
                currentBinding.tvState.text = "取消收藏"
            } else {
                currentBinding.ivState.setImageResource(R.drawable.heart_plus)
                currentBinding.tvState.text = "收藏"
            }
        }
    }
}
