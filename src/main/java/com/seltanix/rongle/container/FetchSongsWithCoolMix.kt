/*
 * Loads a playlist's songs through CoolMix, turns each JSON entry into a PlaylistSong with route
 * CoolMe, builds a matching Song list, and passes both to showCoolMixSongs on the main thread. On
 * any exception it logs the error and shows an empty playlist count instead.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.util.Log

import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import com.seltanix.rongle.modules.CoolMix
import com.seltanix.rongle.util.Song

import kotlinx.coroutines.Dispatchers

/**
 * CoolMe 路由：使用 CoolMix 拉取歌曲，映射为 PlaylistSong 与 Song 后在主线程交给面板。
 */
internal suspend fun fetchSongsWithCoolMix(
    pid: String,
    panel: PlaylistDetailPanel,
    loadingStartTime: Long,
    item: RecommendPlaylistItem,
    appContext: Context
) {
    try {
        val result = CoolMix.getPlaylistSongs(500, 0, pid)
        Log.d("PlaylistDetailPanel", "CoolMix songs raw: $result")

        // If songs is absent this is null, so the map below throws and control lands in the catch
        // block.
        val songsArray = result.getAsJsonArray("songs")
        val converted = songsArray.map { el ->
            val obj = el.asJsonObject
            // A missing or JSON-null field becomes an empty string instead of failing the entry.
            PlaylistSong(
                albumId = obj.get("albumid")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                artist = obj.get("FARTIST")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                name = obj.get("name")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                songId = obj.get("musicattachinfoid")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                route = "CoolMe"
            )
        }

        // Song ids follow list position, so the third entry gets id 2.
        val coolMeSongs = converted.mapIndexed { index, song ->
            Song(index.toLong(), song.songId, song.name, song.artist, "CoolMe", 0)
        }

        kotlinx.coroutines.withContext(Dispatchers.Main) {
            showCoolMixSongs(panel, converted, loadingStartTime, item, appContext, coolMeSongs)
        }
    } catch (e: Exception) {
        Log.e("PlaylistDetailPanel", "CoolMix error for pid=$pid: ${e.message}", e)
        kotlinx.coroutines.withContext(Dispatchers.Main) {
            showEmptyPlaylistCount(panel, loadingStartTime)
        }
    }
}
