/*
 * Extends the play queue once playback runs past its end, then moves playback on in the chosen
 * direction. execute passes queueSongs, lastIndex and context to appendSongs. On a true result it
 * calls PlaybackNavigator.navigate again with the same direction, quality and callbacks. On a
 * false result it calls onNoSong.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context
import android.util.Log
import com.seltanix.rongle.util.Song
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取推荐歌曲并继续下一首或上一首。
 */
class AppendRecommendOnEnd(
    private val context: Context,
    private val isNext: Boolean,
    private val quality: String,
    private val onNoSong: (() -> Unit)?,
    private val onError: ((String) -> Unit)?,
    private val queueSongs: List<Song>,
    private val lastIndex: Int
) {
    /**
     * Appending runs on the IO dispatcher; any exception from it or from the retried navigation,
     * other than cancellation, reaches the caller as one fixed message.
     */
    suspend fun execute() {
        try {
            val appended = withContext(Dispatchers.IO) {
                appendSongs(
                    queueSongs = queueSongs,
                    lastIndex = lastIndex,
                    context = context
                )
            }
            // Navigation is repeated only when appendSongs returned true, so a false result never
            // re-enters PlaybackNavigator.
            if (appended) {
                com.seltanix.rongle.toolkit.musickit.PlaybackNavigator.navigate(context, isNext, quality, onNoSong, onError)
            } else {
                onNoSong?.invoke()
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not caught by the generic handler below
            // and reported as a failure.
            throw e
        } catch (e: Exception) {
            Log.e("PlaybackNavigator", "append recommend on end error: ${e.message}")
            onError?.invoke("获取推荐失败")
        }
    }
}
