/*
 * Fills the playlist screen from CoolMe songs and sets the count label. It maps each PlaylistSong
 * to a UnifiedSongItem and binds the list to unifyAdapter. Separately, it stores the Song list in
 * memory on an IO coroutine and returns that Job.
 */
package com.seltanix.rongle.fragment

import android.content.Context

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import com.seltanix.rongle.util.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun PlaylistDetailFragment.fetchSongsWithCoolMixUi(
    songs: List<PlaylistSong>,
    loadingStartTime: Long,
    item: RecommendPlaylistItem,
    appContext: Context,
    songs2: List<Song>
): Job {
    binding.tvPlaylistCount.text = "播放全部${songs.size}首"
    // keep the loading indicator visible for at least 300 ms
    val loadingTime = 300L - (System.currentTimeMillis() - loadingStartTime)
    // The delay is whatever remains of 300 ms: after 120 ms elapsed it waits 180 ms, and after 450
    // ms the value -150 is clamped to 0.
    binding.loadingLayout.postDelayed({ hideLoadingWithFade() }, loadingTime.coerceAtLeast(0))

    val unified = songs.mapIndexed { index, song ->
        val played = com.seltanix.rongle.adapter.ItemModels.PlayedItem(index.toLong(), song.songId, song.name, song.artist, "CoolMe", 0)
        UnifiedSongItem(
            source = "CoolMe",
            coverUrl = null,
            title = song.name,
            subtitle = song.artist,
            type = SourceType.PLAYED,
            raw = played
        )
    }

    binding.musicList.layoutManager = LinearLayoutManager(requireContext())
    binding.musicList.adapter = unifyAdapter
    applyLazyUnifiedList(unified)

    // Null playlist fields fall back to empty strings so the JSON text never contains "null".
    val pid = item.id ?: ""
    val pname = item.name ?: ""
    val pcover = item.img ?: ""
    val pcount = songs.size.toString()

    // The JSON is assembled by plain interpolation and is only written to the debug log here.
    val pjson = "{\"p_id\":\"$pid\",\"p_name\":\"$pname\",\"p_cover\":\"$pcover\",\"p_count\":\"$pcount\",\"route\":\"${route}\"}"
    android.util.Log.d("PlaylistDetailFragment", "playlist_json=$pjson")

    // The Job runs in the view lifecycle scope, so it is cancelled when the fragment's view is
    // destroyed.
    return viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        storeSongsToMemory(appContext, songs2)
    }
}
