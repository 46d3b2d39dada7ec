/*
 * Decides whether the playlist is favorited from the status response and paints the favorite
 * button to match, letting the JSON field override the callback's boolean.
 */
package com.seltanix.rongle.container

import android.util.Log
import com.seltanix.rongle.R
import com.seltanix.rongle.util.MyFavesManager
import org.json.JSONObject

/** 解析服务端返回的收藏状态并更新收藏按钮 UI。 */
class FavoriteStatusCallback(
    private val playlistId: String,
    private val panel: PlaylistDetailPanel,
) : MyFavesManager.StatusCallback {
    override fun onResult(isFavorite: Boolean, rawJson: String?) {
        Log.d(
            "PlaylistDetailPanel",
            "favorite_status_json id=$playlistId route=${panel.route} isFavorite=$isFavorite body=$rawJson",
        )
        val resolved =
            try {
                // A null or non-object body makes parsing throw, so the catch falls back to
                // isFavorite.
                val json = JSONObject(rawJson.orEmpty())
                val data = json.optJSONObject("daten")
                // A missing "daten" object or key yields -1, and only 1 or 0 override the boolean,
                // so {"daten":{"is_favorited":0}} with isFavorite=true gives false.
                when (data?.optInt("is_favorited", -1) ?: -1) {
                    1 -> true
                    0 -> false
                    else -> isFavorite
                }
            } catch (_: Exception) {
                isFavorite
            }
        panel.isFavorited = resolved
        panel.binding.root.post {
            // The field is read when the post runs, so a later write made before then wins.
            if (panel.isFavorited) {
                panel.binding.ivState.setImageResource(R.drawable.heart_check)
                panel.binding.tvState.text = "取消收藏"
            } else {
                panel.binding.ivState.setImageResource(R.drawable.heart_plus)
                panel.binding.tvState.text = "收藏"
            }
        }
    }
}
