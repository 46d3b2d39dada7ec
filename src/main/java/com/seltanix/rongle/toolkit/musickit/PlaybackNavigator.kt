/*
 * Moves playback forward or backward through a stored queue. navigate reads the current song from
 * Present.json and the queue from Queue.json, picks a target by the stored play mode, and then
 * launches the network check and ResolveAndPlay on the main scope. Shuffle history lives in this
 * singleton and is cleared whenever the queue's ordered songId sequence changes. For queues marked
 * "recommend", appendSongs pulls recommendations from RecLogic and appends unseen ids to
 * Queue.json, both as a prefetch at the second-last song and through AppendRecommendOnEnd at the
 * last. playSongDirect skips selection entirely, and the report helpers send on the IO dispatcher.
 */
package com.seltanix.rongle.toolkit.musickit

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.R
import com.seltanix.rongle.toolkit.RecLogic
import com.seltanix.rongle.toolkit.network.NetworkManager
import com.seltanix.rongle.toolkit.network.NetworkState
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 上一首/下一首切换逻辑单例
 * 从 Queue.json 读取队列，从 Present.json 获取当前歌曲，切换后更新 Present.json
 */
object PlaybackNavigator {

    private const val TAG = "PlaybackNavigator"
    private const val QUEUE_FILE = "Queue.json"
    private const val QUEUE_KEY = "QueueList"
    private const val PRESENT_FILE = "Present.json"
    private const val PRESENT_KEY = "PresentData"

    /**
     * MainScope runs on the main dispatcher, so launches that name no dispatcher (the network
     * check with its Toast or dialog) run on the main thread; nothing here cancels the scope, so
     * launched work is not tied to any caller's lifetime.
     */
    private val scope =
        MainScope()

    /**
     * Song ids already picked in shuffle mode (playMode 1); cleared when the queue signature
     * changes or once its size reaches the queue length.
     */
    private val shufflePlayedSongIds = mutableSetOf<String>()
    /**
     * Ordered songIds of the queue seen by the last navigate call, joined by "|"; null before the
     * first call.
     */
    private var lastShuffleQueueSignature: String? = null

    /**
     * Continues at once when the warning is off or was accepted today; otherwise cellular shows a
     * dialog where only the positive button continues, no network plays nothing, and every other
     * state continues.
     */
    private fun runWithNetworkCheckForNetworkPlay(context: Context, onContinue: () -> Unit) {
        val warningEnabled = AppSettingsManager.isMobilePlayWarningEnabled(context)
        if (!warningEnabled || AppSettingsManager.hasMobilePlayAcceptedToday(context)) {
            onContinue()
            return
        }

        when (NetworkManager.getInstance(context).getCurrentNetworkState()) {
            NetworkState.CELLULAR -> {
                TipsDialogBuilder(context)
                    .setTitle("暖心小提示")
                    .setMessage("融乐小助手检测到你在使用移动网络播放，有点心疼你的流量呢\n要为你切换吗？我一直在这里为你着想")
                    .setPosition(TipsDialogPosition.BOTTOM)
                    .setIconVisible(true)
                    .setCancelTextColor(ContextCompat.getColor(context, R.color.t_0))
                    .setConfirmBackgroundDrawable(
                        ContextCompat.getDrawable(context, R.drawable.btn_confirm)
                    )
                    .setNegativeButton("拒绝") { TipsOverlayManager.dismiss() }
                    .setPositiveButton("好的") {
                        TipsOverlayManager.dismiss()
                        // Recording acceptance before onContinue means later plays on the same day
                        // skip the dialog.
                        AppSettingsManager.markMobilePlayAcceptedToday(context)
                        onContinue()
                    }
                    .show()
            }
            // Neither onContinue nor onError runs here, so the caller's error callback is not told
            // about the missing network.
            NetworkState.NONE -> {
                Toast.makeText(context, "当前无网络，无法播放", Toast.LENGTH_SHORT).show()
                // 无网时不执行播放
            }
            else -> onContinue()
        }
    }


    /**
     * 播放下一首
     * @param onNoNext 当没有下一首可播放时的回调
     * @param onError 当播放链接获取失败时的错误回调
     */
    fun playNext(
        context: Context,
        quality: String = "128kmp3",
        onNoNext: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        navigate(context, isNext = true, quality, onNoNext, onError)
    }

    /**
     * 播放上一首
     * @param onNoPrevious 当没有上一首可播放时的回调
     * @param onError 当播放链接获取失败时的错误回调
     */
    fun playPrevious(
        context: Context,
        quality: String = "128kmp3",
        onNoPrevious: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        navigate(context, isNext = false, quality, onNoPrevious, onError)
    }

    /**
     * Each early exit (no current song, empty queue, current song absent from the queue) calls
     * onNoSong and returns without playing anything.
     */
    internal fun navigate(
        context: Context,
        isNext: Boolean,
        quality: String,
        onNoSong: (() -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        val storageManager = SongStorageManager.getInstance(context)

        // 1. 从 Present.json 获取当前歌曲
        val presentSongs = storageManager.getSongs(PRESENT_FILE, PRESENT_KEY)
        // Only the first entry of Present.json counts as the current song.
        val currentSong = presentSongs.firstOrNull()
        if (currentSong == null) {
            Log.w(TAG, "Present.json 中没有当前歌曲")
            onNoSong?.invoke()
            return
        }

        // 2. 从 Queue.json 获取队列
        val queueSongs = storageManager.getSongs(QUEUE_FILE, QUEUE_KEY)
        if (queueSongs.isEmpty()) {
            Log.w(TAG, "Queue.json 为空，无法导航上一首/下一首")
            onNoSong?.invoke()
            return
        }

        // 当队列内容变化时（例如切换队列/队列被替换），重置随机已播集合
        val queueSignature = queueSongs.joinToString("|") { it.songId }
        // The signature keeps order, so reordering the same songs ("a|b|c" to "b|a|c") also resets
        // shuffle history.
        if (queueSignature != lastShuffleQueueSignature) {
            Log.d(TAG, "Queue changed, reset shuffle history")
            shufflePlayedSongIds.clear()
            lastShuffleQueueSignature = queueSignature
        }

        // 3. 在队列中找到当前歌曲的位置
        val currentIndex = queueSongs.indexOfFirst { it.songId == currentSong.songId }
        if (currentIndex == -1) {
            Log.w(TAG, "当前歌曲在 Queue.json 中找不到：songId=${currentSong.songId}")
            onNoSong?.invoke()
            return
        }

        // 4. 根据播放模式决定下一首索引
        val playMode = AppSettingsManager.getPlayMode(context)
        var targetSong = when (playMode) {
            0 -> {
                // 队列循环模式：按队列顺位切换
                if (isNext) {
                    // recommend 无限队列在“整个队列播完”时自动追加推荐并继续播放
                    try {
                        // queue_type in "queue_prefs" decides whether the recommend extension
                        // applies; a missing value counts as "normal".
                        val prefs = context.getSharedPreferences("queue_prefs", Context.MODE_PRIVATE)
                        val queueType = prefs.getString("queue_type", "normal") ?: "normal"
                        val lastIndex = queueSongs.lastIndex

                        // 1) 当队列即将播完前（倒数第二首），后台预取追加
                        if (queueType == "recommend" && currentIndex == lastIndex - 1) {
                            // With a queue of 5 (lastIndex 4), playing index 3 starts the
                            // prefetch, yet this call still moves on to index 4 because the
                            // prefetch is not awaited.
                            Log.d(TAG, "recommend queue prefetch on second last, try append more by rec_logic")
                            // Runs on IO because appendSongs fetches recommendations and writes
                            // Queue.json; its failures are only logged.
                            scope.launch(Dispatchers.IO) {
                                try {
                                    appendSongs(queueSongs, lastIndex, context)
                                } catch (e: Exception) {
                                    Log.e(TAG, "prefetch recommend on second last error: ${e.message}")
                                }
                            }
                        }

                        // 2) 已经到队列末尾（最后一首），自动追加推荐并继续播放
                        if (queueType == "recommend" && currentIndex >= lastIndex) {
                            // At the end of a recommend queue nothing plays right away.
                            // Recommendations are appended in the background, and then navigate
                            // runs again, which now moves to the first appended song. If nothing
                            // new is appended, onNoSong is invoked; a failure goes to onError.
                            Log.d(TAG, "recommend queue reached end, try append more by rec_logic")
                            scope.launch {
                                // 后台追加推荐歌曲，成功后重新导航
                                AppendRecommendOnEnd(context, isNext, quality, onNoSong, onError, queueSongs, lastIndex).execute()
                            }
                            // Returning here means this call chooses no target and starts no
                            // playback itself.
                            return
                        }
                    } catch (e: Exception) {
                        // An exception while reading prefs or launching falls through to ordinary
                        // queue-loop navigation below.
                        Log.w(TAG, "check recommend queue on end error: ${e.message}")
                    }
                }

                // Wraps around: with 3 songs, next from index 2 gives 0, and previous from 0 gives
                // 2.
                val nextIndex = if (isNext) {
                    if (currentIndex >= queueSongs.lastIndex) 0 else currentIndex + 1
                } else {
                    if (currentIndex <= 0) queueSongs.lastIndex else currentIndex - 1
                }
                queueSongs[nextIndex]
            }
            1 -> {
                // 随机不重复模式：在已播过当前队列内容时重置后，从未播列表中随机
                if (!isNext) {
                    Log.d(TAG, "随机模式下上一首点击，按随机逻辑处理")
                }

                // 如果已播歌曲数量达到队列长度，重置状态
                if (shufflePlayedSongIds.size >= queueSongs.size) {
                    // Once every queue slot has been matched by a pick, history restarts; for a
                    // 3-song queue with 3 recorded ids the set is cleared before filtering.
                    shufflePlayedSongIds.clear()
                }
                // Songs with empty ids are never candidates, and the current song is excluded only
                // if it was picked earlier, so it can be chosen again.
                val candidates = queueSongs.filter { it.songId.isNotEmpty() && it.songId !in shufflePlayedSongIds }
                // When no candidate is left (for example only empty or repeated ids remain
                // unplayed), the whole queue is the pool, which can yield an empty-id song that
                // the check below rejects.
                val pool = if (candidates.isNotEmpty()) candidates else queueSongs
                val picked = pool.random()
                // 记录已播歌曲
                shufflePlayedSongIds.add(picked.songId)
                picked
            }
            // Single-song repeat returns the current song for both next and previous.
            2 -> {
                // 单曲循环：重复当前歌曲
                currentSong
            }
            else -> {
                // 默认使用队列循环模式
                val nextIndex = if (isNext) {
                    // Same wrap-around as mode 0, without the recommend-queue extension.
                    if (currentIndex >= queueSongs.lastIndex) 0 else currentIndex + 1
                } else {
                    if (currentIndex <= 0) queueSongs.lastIndex else currentIndex - 1
                }
                queueSongs[nextIndex]
            }
        }

        val songId = targetSong.songId
        // An empty id goes to onError, not onNoSong, because a target was chosen but cannot be
        // resolved.
        if (songId.isEmpty()) {
            Log.e(TAG, "目标歌曲 songId 为空，无法获取播放链接")
            onError?.invoke("目标歌曲 ID 为空")
            return
        }

        // The song's route, or an empty string when it is null, is what the play URL lookup gets.
        val effectiveQuality = targetSong.route ?: ""
        // navigate returns before this coroutine runs, so playback and its errors arrive later
        // through the callbacks.
        scope.launch {
            try {
                runWithNetworkCheckForNetworkPlay(context) {
                    resolveAndPlay(context, targetSong, effectiveQuality, storageManager, onError)
                }
            } catch (e: Exception) {
                // This catches exceptions thrown while the network check runs here; the playback
                // itself reports its failures from resolveAndPlay.
                Log.e(TAG, "playback error: ${e.message}")
                onError?.invoke(e.message ?: "播放异常")
            }
        }
    }

    /**
     * ResolveAndPlay does the whole play step: play URL and cover lookup, playback, Present.json,
     * the played/updateStats reports and the notification cover. Failures go to onError.
     */
    private fun resolveAndPlay(context: Context, song: Song, route: String, storageManager: SongStorageManager, onError: ((String) -> Unit)?) {
        // A second coroutine is launched, so exceptions from ResolveAndPlay are caught here and
        // never reach the catch around the network check.
        scope.launch {
            try {
                with(ResolveAndPlay(song, song.songId, onError, route, context, storageManager)) { execute() }
            } catch (e: Exception) {
                Log.e(TAG, "playback error: ${e.message}")
                onError?.invoke(e.message ?: "播放异常")
            }
        }
    }

    /**
     * Fire-and-forget on IO; nothing is returned to the caller and no exception is caught here.
     */
    internal fun reportPlayedToServer(context: Context, song: Song) {
        scope.launch(Dispatchers.IO) {
            sendPlayedReport(context, song)
        }
    }

    /**
     * 播放指定歌曲
     */
    fun playSongDirect(
        context: Context,
        song: Song,
        quality: String = "128kmp3",
        onError: ((String) -> Unit)? = null
    ) {
        // Unlike navigate, Present.json, Queue.json and the shuffle history are not read or
        // touched before playing.
        val storageManager = SongStorageManager.getInstance(context)
        val songId = song.songId
        if (songId.isEmpty()) {
            Log.e(TAG, "playSongDirect: songId 为空，无法获取播放链接")
            onError?.invoke("目标歌曲 ID 为空")
            return
        }
        val effectiveQuality = song.route ?: ""
        scope.launch {
            try {
                runWithNetworkCheckForNetworkPlay(context) {
                    resolveAndPlay(context, song, effectiveQuality, storageManager, onError)
                }
            } catch (e: Exception) {
                // This catch reports to onError without logging, unlike the one in navigate.
                onError?.invoke(e.message ?: "播放异常")
            }
        }
    }


    /** 上报 update 消息到服务器 */
    internal fun reportUpdateStatsToServer(context: Context, song: Song) {
        // Fire-and-forget on IO, like reportPlayedToServer.
        scope.launch(Dispatchers.IO) {
            sendUpdateStats(song, context)
        }
    }

}

/**
 * 按队列最后一首取推荐歌曲，去重后追加到 Queue.json；返回是否追加了新歌（倒数第二首的预取与 AppendRecommendOnEnd 调用）。
 */
internal fun appendSongs(queueSongs: List<Song>, lastIndex: Int, context: Context): Boolean {
    // Recommendations are seeded from the song at lastIndex; both callers pass the queue's last
    // index.
    val lastId = queueSongs[lastIndex].songId
    val rec = RecLogic.getRecommendations(lastId)
    // Nothing recommended returns false without touching storage.
    if (rec.isEmpty()) return false

    val existing = queueSongs.map { it.songId }.toMutableSet()
    // New localIds continue from the last queued song's localId: 10 gives 11, 12 and so on.
    val baseLocalId = queueSongs.lastOrNull()?.localId ?: 0L
    var offset = 1
    val newSongs = ArrayList<Song>()
    for (track in rec) {
        // Tracks without an id are skipped before offset grows, so the new localIds stay
        // contiguous.
        val id = track.id ?: continue
        // add() is false for an id already queued or taken from this batch, so duplicates are skipped.
        if (!existing.add(id)) continue
        // Each new song takes the route of the seed song, or "CoolMe" if that route is null, and
        // starts with count 0.
        newSongs.add(
            Song(
                localId = baseLocalId + offset,
                songId = id,
                songName = track.name ?: "",
                songArtist = track.artist ?: "",
                route = queueSongs[lastIndex].route ?: "CoolMe",
                count = 0
            )
        )
        offset++
    }
    if (newSongs.isEmpty()) return false

    // merged is built from the snapshot passed in, not from the file as it is now.
    val merged = queueSongs + newSongs
    val storage = SongStorageManager.getInstance(context)
    // The storage's own lock, which its reads and saves take, so no save lands between the check and this write.
    synchronized(storage) {
        // Example: snapshot a,b with file now a,b,c returns true without saving; file now b,a
        // returns false; file still a,b falls through to the save.
        val currentIds = storage.getSongs("Queue.json", "QueueList").map { it.songId }
        val snapshotIds = queueSongs.map { it.songId }
        // A Queue.json changed during the fetch is kept; songs appended to it by another call still count.
        if (currentIds != snapshotIds) return currentIds.size > snapshotIds.size && currentIds.take(snapshotIds.size) == snapshotIds
        // The save runs only when the file still equals the snapshot, so it writes exactly
        // snapshot plus new songs.
        storage.saveCurrentSongs("Queue.json", "QueueList", merged)
    }
    // true means this call itself appended at least one new song.
    return true
}
