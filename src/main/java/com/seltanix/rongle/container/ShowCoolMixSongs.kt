/*
 * Shows a CoolMe mix in the playlist panel. It sets the header count, schedules the loading fade
 * so the loader stays up for at least 300 ms, maps the songs into UnifiedSongItems, and binds them
 * to the panel's adapter. The header and list come from songs, while a separate songList is stored
 * in the background. The returned Job runs in the view lifecycle scope, so it is cancelled when
 * the view is destroyed.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.util.Log

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import com.seltanix.rongle.util.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun showCoolMixSongs(
        panel: PlaylistDetailPanel,
        songs: List<PlaylistSong>,
        loadingStartTime: Long,
        item: RecommendPlaylistItem,
        appContext: Context,
        songList: List<Song>
    ): Job {
        // 更新头部歌曲数
        panel.binding.tvPlaylistCount.text = "播放全部${songs.size}首"

        // 检查加载动画最小时长（300ms）
        val elapsedTime = System.currentTimeMillis() - loadingStartTime
        // Example: if 120 ms have passed, the fade is posted 180 ms later. If 450 ms have passed,
        // the delay is clamped to 0.
        val remainingTime = (300 - elapsedTime).coerceAtLeast(0)
        
        panel.binding.loadingLayout.postDelayed({
            // 渐隐加载动画
            panel.hideLoadingWithFade()
        }, remainingTime)

        // Each song's position becomes its PlayedItem id, and no image is set.
        val unifiedList = songs.mapIndexed { index, song ->
            UnifiedSongItem(
                "CoolMe",
                null,
                song.name,
                song.artist,
                SourceType.PLAYED,
                ItemModels.PlayedItem(
                    index.toLong(),
                    song.songId,
                    song.name,
                    song.artist,
                    "CoolMe",
                    0
                )
            )
        }
        // The layout manager and adapter are attached before applyLazyUnifiedList supplies the
        // items.
        panel.binding.musicList.layoutManager = LinearLayoutManager(panel.host.requireContext())
        panel.binding.musicList.adapter = panel.unifyAdapter
        panel.applyLazyUnifiedList(unifiedList)
        
        // This string is only written to the debug log below.
        val playlistJson = """{"p_id":"${item.id ?: ""}","p_name":"${item.name ?: ""}","p_cover":"${item.img ?: ""}","p_count":"${songs.size}","route":"${panel.route}"}"""
        Log.d("PlaylistDetailPanel", "playlist_json=$playlistJson")
        // 后台异步处理存储操作
        return panel.host.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO so storage work stays off the main thread.
            storeSongsInMemory(appContext, songList)
        }
    }
