/*
 * Resolves a song's play address and cover, then starts playback. The cover lookup starts first in
 * the background. If the play address comes back empty, execute reports an error and returns
 * without awaiting the cover. Otherwise it plays the song, saves it as current and notifies
 * listeners, then awaits the cover for the notification.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context
import android.util.Log
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * 并发拉取封面与播放链接，并播放目标歌曲。
 */
class ResolveAndPlay(
    private val targetSong: Song,
    private val songId: String,
    private val onError: ((String) -> Unit)?,
    private val routeForLast: String,
    private val context: Context,
    private val manager: SongStorageManager
) {
    /**
     * Declared on CoroutineScope so that the cover lookup runs as a child of the caller's scope
     * while the play address is fetched.
     */
    suspend fun CoroutineScope.execute() {
        // The cover route falls back to CoolMe when the song's route is null, while the play
        // lookup uses routeForLast instead.
        val routeForCover = targetSong.route ?: "CoolMe"
        val coverDeferred = async(Dispatchers.IO) {
            TrappedRabbit.getCoverUrl(routeForCover, songId, context)
        }
        val play = withContext(Dispatchers.IO) {
            TrappedRabbit.getPlayUrl(routeForLast, songId, context)
        }
        if (play.isEmpty()) {
            val route = targetSong.route ?: ""
            // A non-empty route other than coolme, in any case, is reported as an unopened source,
            // and a null, empty or coolme route is reported as a failed lookup.
            if (!route.equals("coolme", ignoreCase = true) && route.isNotEmpty()) {
                Log.w("PlaybackNavigator", "route=$route 暂未开放播放接口，songId=$songId")
                onError?.invoke("该来源暂未开放")
            } else {
                Log.e("PlaybackNavigator", "获取播放链接失败 songId=$songId route=$route")
                onError?.invoke("获取播放链接失败")
            }
            return
        }
        // A play string naming an existing file is played from disk, and anything else is treated
        // as a URL.
        val playSource = if (File(play).exists()) "local" else "network"
        Log.d("PlaybackNavigator", "playResolve route=$routeForLast songId=$songId playSource=$playSource play=$play")
        if (File(play).exists()) {
            MusicPlayerManager.playLocalPath(context, play)
        } else {
            MusicPlayerManager.playUrl(context, play)
        }
        manager.saveCurrentSongOnly("Present.json", "PresentData", targetSong)
        MusicPlayerManager.notifyCurrentSongChanged()
        MusicPlayerManager.notifyCurrentSongChangedForCache(targetSong.route, targetSong.songId)
        val route = targetSong.route ?: ""
        val isLocalRoute = route.equals("local", ignoreCase = true)
        // Songs on the local route are not reported to the server.
        if (!isLocalRoute) {
            PlaybackNavigator.reportPlayedToServer(context, targetSong)
            PlaybackNavigator.reportUpdateStatsToServer(context, targetSong)
        }
        // The cover is awaited only after playback has started, so a slow cover lookup does not
        // hold up sound.
        val cover = coverDeferred.await()
        val coverSource = if (cover.isEmpty() || cover.startsWith("http", ignoreCase = true)) "network" else "local"
        Log.d("PlaybackNavigator", "coverResolve route=$routeForCover songId=$songId coverSource=$coverSource cover=$cover")
        MusicPlayerManager.updateNotificationInfo(
            title = targetSong.songName ?: "", artist = targetSong.songArtist ?: "", coverUrl = cover
        )
    }
}
