/*
 * Holds one process-wide ExoPlayer, built lazily by init, and sends playback commands to it from
 * public calls, the media notification's button callbacks and headset media buttons. Player
 * listeners keep the notification's play/pause state in step, cache the track duration, start the
 * next track when one ends, and drive a one-second tick that counts listening minutes and
 * sometimes uploads them. Alongside this it mirrors the notification's lyrics state onto a
 * floating lyrics window, runs a sleep timer, and, 14 seconds after a song change, polls the disk
 * cache before fetching the next queue entry's play URL. init must have run before the control
 * methods do anything; the play* methods call it themselves, and release drops the player so a
 * later init builds a new one. State lives in volatile fields that are touched from the main
 * thread and from short-lived worker threads.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.seltanix.rongle.Application
import com.seltanix.rongle.BmLogger
import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.floating.SuspensionPlayerWindow
import com.seltanix.rongle.kioem.Comethod
import com.seltanix.rongle.kioem.LikeSongHelper
import com.seltanix.rongle.service.MusicNotification
import com.seltanix.rongle.service.MusicNotification.LYRICS_STATE_ACTIVE
import com.seltanix.rongle.service.MusicNotification.LYRICS_STATE_DEFAULT
import com.seltanix.rongle.service.MusicNotification.LYRICS_STATE_LOCKED
import com.seltanix.rongle.toolkit.musickit.MusicDiskCache
import com.seltanix.rongle.toolkit.musickit.PlaybackNavigator
import com.seltanix.rongle.toolkit.musickit.TrappedRabbit
import java.io.File
import kotlin.math.max

object MusicPlayerManager {

    /**
     * Log tag used by the ColorOS detection and by the floating-lyrics setting sync logs.
     */
    private const val floatingLyricsLogTag = "FloatingLyrics"

    /**
     * The player instance: null before init and after release, and every control call that reads
     * it returns or does nothing while it is null.
     */
    @Volatile
    private var exoPlayer: ExoPlayer? = null

    /**
     * Application context stored by init; release does not clear it, so callbacks that check it
     * keep passing after the player is gone.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * URI last passed to playUriInternal; the duration thread compares against it afterwards so a
     * result for an earlier track is not stored.
     */
    @Volatile
    private var currentMediaUri: android.net.Uri? = null

    /**
     * Last known positive duration in ms, or -1 when unknown; each new item resets it, and the
     * listeners, getDuration or the retriever thread fill it in.
     */
    @Volatile
    private var cachedDurationMs: Long = -1L

    /**
     * Set while a retriever thread is pending, so repeated getDuration calls do not each start
     * another one; that thread clears it when it finishes.
     */
    @Volatile
    private var resolvingDuration: Boolean = false

    // 缓存：当前播放歌曲（让进度到 14s 时再回头预下一首）
    @Volatile
    private var currentSongCacheKey: String? = null

    // 进度到 14s 的预下轮询
    @Volatile
    private var progressPrefetchRunnable: Runnable? = null

    /**
     * Set once the poll has started the next-song prefetch for the current key, which makes later
     * runs of the poll return; it is cleared on every cache song change.
     */
    @Volatile
    private var nextPrefetchTriggered: Boolean = false

    /**
     * Notification created in init; while it is null, notification and lyrics calls return early.
     */
    @Volatile
    private var musicNotification: MusicNotification? = null

    /**
     * Registered in init; release unregisters it and clears the field.
     */
    @Volatile
    private var headsetManager: HeadsetManager? = null

    /** 最近一次发出的通知播放状态，用于避免重复刷新 */
    @Volatile
    private var lastNotifiedIsPlaying: Boolean? = null

    /**
     * 播放准备期间：等待 player 真正进入 playing 后再补发一次“播放中”通知。
     */
    @Volatile
    private var pendingPlayingStateNotification: Boolean = false

    // 媒体控制（通知栏/蓝牙耳机/媒体会话）
    @Volatile
    private var currentNotificationTitle: String = ""
    /**
     * Artist shown in the notification; when both this and the title are empty, the guarded send
     * path sends nothing.
     */
    @Volatile
    private var currentNotificationArtist: String = ""
    /**
     * Either the coverUrl exactly as passed, the local file path from a finished cover download,
     * or empty.
     */
    @Volatile
    private var currentNotificationAlbumArtPath: String = ""

    /**
     * 播放结束后自动播放下一首。
     */
    private val autoNextListener = object : Player.Listener {
        // Only STATE_ENDED is handled: PlaybackNavigator picks and starts the next track, and
        // nothing happens if init never stored a context.
        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
            if (playbackState == Player.STATE_ENDED) {
                val ctx = appContext ?: return
                PlaybackNavigator.playNext(ctx)
            }
        }
    }

    /**
     * Lyrics state recorded by the last handleLyricsControl run that got past the setting and
     * permission checks; the window logic uses it to detect a move from LOCKED back to ACTIVE.
     */
    @Volatile
    private var lastLyricsState: Int = 0
    /**
     * State of the last lyrics Toast shown; together with its time it drops a repeat of the same
     * state within 800 ms.
     */
    @Volatile
    private var lastLyricsToastState: Int? = null
    @Volatile
    private var lastLyricsToastAtMs: Long = 0L

    /**
     * Created on the main thread the first time handleLyricsControl posts its window work, then
     * reused for the life of the process.
     */
    @Volatile
    private var suspensionWindow: SuspensionPlayerWindow? = null

    /**
     * One-shot flag: while it is true, the next setLyricsState(DEFAULT) does not turn off the
     * floating-lyrics setting, and it clears the flag instead.
     */
    @Volatile
    private var suppressDisableSettingOnDefaultOnce: Boolean = false

    /**
     * Main-thread handler for toasts, window changes, delayed notification resends and the
     * prefetch poll.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * The sleep timer has its own handler, so removeCallbacks on it affects only the timer
     * runnable.
     */
    private val sleepHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * True from startSleepTimerByDuration until the timer fires or is cancelled; the runnable
     * checks it first, so a stale post exits at once.
     */
    private var sleepTimerEnabled: Boolean = false
    /**
     * Wall-clock deadline in ms, or 0 when no timer is set.
     */
    private var sleepTimerEndTimeMs: Long = 0L
    private val sleepTimerRunnable = object : Runnable {
        // Checks the deadline once a second instead of posting one long delay. For example, a 90 s
        // timer reposts about 90 times and then pauses. The deadline is wall-clock time, so
        // changing the system clock moves it.
        override fun run() {
            if (!sleepTimerEnabled) return
            val remaining = sleepTimerEndTimeMs - System.currentTimeMillis()
            if (remaining > 0L) {
                // Rechecks in one second; the remaining time is not used as the delay, so the
                // pause can land up to about a second late.
                sleepHandler.postDelayed(this, 1000L)
                return
            }

            // 到点：暂停播放
            pause()
            // Cleared after pausing so that isSleepTimerRunning and getSleepTimerRemainingMs
            // report no timer.
            sleepTimerEnabled = false
            sleepTimerEndTimeMs = 0L

            // 若开启“退出应用”：回到桌面
            val ctx = appContext
            // The exit option is read when the timer fires, so changing it while the timer runs
            // still takes effect.
            if (ctx != null && AppSettingsManager.isSleepTimerExitApp(ctx)) {
                try {
                    // A HOME intent started from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK; it only moves the app to the background and finishes
                    // nothing.
                    val intent = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    ctx.startActivity(intent)
                } catch (e: Exception) {
                    Log.e("MusicPlayerManager", "Failed to go home on sleep timer end: ${e.message}")
                }
            }
        }
    }

    /**
     * Shows at most one Toast per state change. Calls with an unchanged state, and states outside
     * the three known ones, show nothing.
     */
    private fun showLyricsStateToastIfNeeded(previousState: Int, currentState: Int) {
        val ctx = appContext ?: return
        if (previousState == currentState) return

        // 该函数会被连续回调多次（例如 show\u5361\u7247->lock\u72b6\u6001），为避免重复 Toast，做一次节流
        val nowMs = System.currentTimeMillis()
        val throttleWindowMs = 800L
        // Suppression applies only when the new state equals the last toasted state. Example: an
        // ACTIVE toast at t=1000 ms means a second ACTIVE request at 1500 is dropped, one at 1900
        // is shown, and a LOCKED request at 1100 is shown.
        val shouldSuppress = lastLyricsToastState == currentState &&
                (nowMs - lastLyricsToastAtMs) < throttleWindowMs
        if (shouldSuppress) return

        // LOCKED→ACTIVE is matched before plain ACTIVE, so unlocking gets its own message rather
        // than the enable message.
        val msg = when {
            previousState == LYRICS_STATE_LOCKED && currentState == LYRICS_STATE_ACTIVE -> "悬浮歌词已解锁"
            currentState == LYRICS_STATE_DEFAULT -> "悬浮歌词已关闭"
            currentState == LYRICS_STATE_ACTIVE -> "悬浮歌词已开启"
            currentState == LYRICS_STATE_LOCKED -> "悬浮歌词已锁定"
            else -> null
        }
        if (msg == null) return

        // Recorded only when a Toast is actually posted, so suppressed or unknown states do not
        // restart the window.
        lastLyricsToastState = currentState
        lastLyricsToastAtMs = nowMs
        // Posted to the main thread because callers may run elsewhere.
        uiHandler.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    /**
     * 发送当前媒体通知。
     * - force=true: 即使 isPlaying 未变化也强制刷新（用于切歌/封面下载完成等元数据更新）
     */
    private fun sendCurrentNotificationIfPossible(isPlaying: Boolean, force: Boolean) {
        val notifier = musicNotification ?: return
        // Without force, a send happens only when the state differs from the last one sent; a null
        // lastNotifiedIsPlaying lets the next call through. Example: last sent true, so a call
        // with (true, false) is skipped.
        if (!force && lastNotifiedIsPlaying == isPlaying) return

        // Before any metadata arrives nothing is sent, and lastNotifiedIsPlaying stays unchanged,
        // so a later call with the same state can still send.
        if (currentNotificationTitle.isEmpty() && currentNotificationArtist.isEmpty()) return
        lastNotifiedIsPlaying = isPlaying
        // Uses the stored fields, so the art path may still be a remote URL while the cover
        // download is running.
        notifier.sendNotification(
            currentNotificationTitle,
            currentNotificationArtist,
            currentNotificationAlbumArtPath,
            isPlaying
        )
    }

    /**
     * 调用本方法可立即根据最新状态刷新一次悬浮歌词窗口。
     */
    fun syncLyricsWindowWithCurrentState() {
        handleLyricsControl()
    }

    /**
     * 当前歌曲变更时调用。
     * 该方法会触发悬浮歌词窗口重新加载当前播放歌曲的歌词。
     */
    fun notifyCurrentSongChanged() {
        // Posted to the main thread; it does nothing if the lyrics window has never been created.
        uiHandler.post {
            suspensionWindow?.reloadLyrics()
        }
    }

    /**
     * 磁盘缓存：当前歌曲变更时调用，更新 currentSongCacheKey 并触发当前歌曲缓存判定。
     * key 为 route + ':' + songId。
     */
    fun notifyCurrentSongChangedForCache(route: String?, songId: String) {
        // Needs a context from init and a non-empty song id; otherwise the running poll is left
        // alone.
        val ctx = appContext ?: return
        if (songId.isEmpty()) return

        // 切歌时：先停掉进度预下轮询，避免旧歌的缓存策略干扰新歌
        stopProgressPrefetchLoop()

        // Route normalisation: null, blank, "rongle" or "heartbeat" (trimmed, any case) become
        // "CoolMe", and any other route is kept with its original case and spacing. Example: "
        // Heartbeat " with id 42 gives "CoolMe:42"; "Foo" gives "Foo:42".
        val r = (route ?: "").trim().lowercase()
        val cleanRoute = when (r) {
            "",
            "rongle",
            "heartbeat" -> "CoolMe"
            else -> route ?: "CoolMe"
        }
        val cacheKey = "$cleanRoute:$songId"

        // The previous key is kept so its pending delayed cache can be cancelled below.
        val oldKey = currentSongCacheKey
        currentSongCacheKey = cacheKey
        // Reset even when the same key comes back, so replaying a song allows a fresh prefetch.
        nextPrefetchTriggered = false

        // A failure reading the config counts as 0, which turns caching off here.
        val cacheType = try { AppSettingsManager.getCacheConfig(ctx) } catch (e: Exception) { 0 }
        // Only cache type 1 enables the prefetch flow; any other value returns before the old
        // key's delayed cache is cancelled.
        if (cacheType != 1) {
            stopProgressPrefetchLoop()
            return
        }

        // 切歌时取消上一首尚未执行的延迟缓存
        if (!oldKey.isNullOrEmpty() && oldKey != cacheKey) {
            try {
                MusicDiskCache.getInstance(ctx).cancelDelayedCache(oldKey)
            } catch (_: Exception) {
            }
        }

        // 进度到 14 秒后才检查当前首是否缓存完成，再回头预下一首
        startProgressPrefetchLoop()
    }

    // ===== 预缓存（进度到 14 秒后才回头预下一首） =====
    // 轻量轮询：检查当前歌曲是否已缓存，一旦缓存完成才立刻启动下一首预下载。
    private fun startProgressPrefetchLoop() {
        // Cancels any earlier poll so this method leaves exactly one runnable queued.
        stopProgressPrefetchLoop()
        progressPrefetchRunnable = object : Runnable {
            override fun run() {
                // Each run reads the shared fields again, so a song change (new key, flag cleared)
                // or a stop replaces this run before it matters.
                val ctx = appContext ?: return
                if (nextPrefetchTriggered) return
                val curKey = currentSongCacheKey ?: return
                // A failing config read ends the poll without reposting, unlike
                // notifyCurrentSongChangedForCache, which treats a failure as 0.
                val cacheType = try { AppSettingsManager.getCacheConfig(ctx) } catch (e: Exception) { return }
                if (cacheType != 1) return

                // Cache lookup errors count as not cached, so the poll keeps going.
                val cached = try { MusicDiskCache.getInstance(ctx).isCachedAndValid(curKey) } catch (_: Exception) { false }
                if (cached) {
                    nextPrefetchTriggered = true
                    tryPrefetchNextSong(ctx)
                } else {
                    // Rechecks each second with no limit while the song is uncached and caching
                    // stays on; it ends on success, on a stop, or on a song change.
                    uiHandler.postDelayed(this, 1000)
                }
            }
        }
        // 进度到 14 秒：只要当前歌缓存完成，就立即去预下一首
        uiHandler.postDelayed(progressPrefetchRunnable!!, 14000)
    }

    /**
     * Removes the queued poll and forgets it; safe to call when no poll exists.
     */
    private fun stopProgressPrefetchLoop() {
        progressPrefetchRunnable?.let { uiHandler.removeCallbacks(it) }
        progressPrefetchRunnable = null
    }

    /**
     * Prefetches only when caching is on, play mode is 0, the current song is in the queue and the
     * next entry has a different key.
     */
    private fun tryPrefetchNextSong(ctx: Context) {
        val curKey = currentSongCacheKey ?: return
        val cacheType = try { AppSettingsManager.getCacheConfig(ctx) } catch (_: Exception) { return }
        if (cacheType != 1) return
        // 仅在播放模式 0 时预下一首
        val playMode = try { AppSettingsManager.getPlayMode(ctx) } catch (_: Exception) { 0 }
        if (playMode != 0) return

        // Splits at the first colon only: "CoolMe:abc:1" gives id "abc:1", and a key with no colon
        // gives "", which matches no song id unless one is empty.
        val curSongId = curKey.split(":", limit = 2).getOrElse(1) { "" }
        val storage = SongStorageManager.getInstance(ctx)
        // Returns early when Present.json has no entry.
        val present = storage.getSongs("Present.json", "PresentData").firstOrNull() ?: return
        val queue = storage.getSongs("Queue.json", "QueueList")
        if (queue.isEmpty()) return
        // Matches on song id only; the route in the key is ignored, so the first queue entry with
        // that id wins.
        val idx = queue.indexOfFirst { it.songId == curSongId }
        if (idx == -1) return
        // Wraps around: in queue [a, b, c] with c current (index 2), the next index is 0, which is
        // a. In a one-song queue the next entry is the current song, which the key check below
        // rejects.
        val nextIdx = if (idx >= queue.lastIndex) 0 else idx + 1
        val nextSong = queue.getOrNull(nextIdx) ?: return
        val nextSongId = nextSong.songId
        if (nextSongId.isEmpty()) return
        // A null route becomes "CoolMe", but other routes are not normalised as in the current
        // key, so "rongle" stays "rongle:id".
        val nextRoute = nextSong.route ?: "CoolMe"
        val nextKey = "$nextRoute:$nextSongId"
        if (nextKey == curKey) return
        // 启动下一首预下载
        Thread {
            try {
                TrappedRabbit.getPlayUrl(nextRoute, nextSongId, ctx)
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * 强制刷新一次通知栏播放/暂停状态。
     */
    fun forceRefreshNotificationPlayingState(delayMs: Long = 0L) {
        // Does nothing before init or before any title or artist has been set.
        if (musicNotification == null) return
        if (currentNotificationTitle.isEmpty() && currentNotificationArtist.isEmpty()) return

        // The state is read when the delayed block runs and comes from playWhenReady, so a
        // buffering track that is meant to play is reported as playing.
        uiHandler.postDelayed({
            val isPlaying = exoPlayer?.playWhenReady == true
            // 强制重新发一次通知（即使布尔值没变化也刷新状态）
            lastNotifiedIsPlaying = null
            // Clears the pending flag so onIsPlayingChanged does not send a second forced update.
            pendingPlayingStateNotification = false
            sendCurrentNotificationIfPossible(isPlaying, force = true)
        }, delayMs)
    }

    // 播放时长追踪（每分钟累计一次）
    @Volatile
    private var playtimeHandler: Handler? = null
    /**
     * The one-second tick; built once by startPlaytimeTracker and posted only while
     * playtimeTicking is true.
     */
    @Volatile
    private var playtimeRunnable: Runnable? = null
    /**
     * Wall time of the previous tick; 0 means the next tick only records a baseline. It is reset
     * on every start and stop, so time spent paused is never counted.
     */
    @Volatile
    private var lastTickRealtimeMs: Long = 0L
    /**
     * Milliseconds counted toward the next whole minute; the part left over after each minute
     * carries forward.
     */
    @Volatile
    private var accumulatedPlayMs: Long = 0L
    /**
     * Whether the tick runnable is queued; stops start and stop from posting or removing twice.
     */
    @Volatile
    private var playtimeTicking: Boolean = false
    /**
     * Minutes counted since the last successful upload; an upload needs at least 30, and success
     * subtracts 30.
     */
    @Volatile
    private var sessionPlayMinutesSinceLastUpload: Long = 0L
    /**
     * True from the start of an upload until its callback runs.
     */
    @Volatile
    private var playtimeUploadInProgress: Boolean = false
    /**
     * Start time of the last upload; maybeUploadPlaytime's first check compares against it with a
     * 20 s window.
     */
    @Volatile
    private var lastPlaytimeUploadAttemptAtMs: Long = 0L
    /**
     * Backoff deadline, set to 5 minutes after a failed upload.
     */
    @Volatile
    private var nextPlaytimeUploadAllowedAtMs: Long = 0L

    /**
     * Double-checked start-up: a fast null check, then a recheck inside the lock, so two
     * concurrent callers build only one player, notification and headset manager.
     */
    fun init(context: Context) {
        // 已经存在则直接返回，避免重复绑定监听
        if (exoPlayer != null) return

        synchronized(this) {
            if (exoPlayer != null) return

            // Keeps only the application context, so no activity is held by this process-wide
            // object.
            val appCtx = context.applicationContext
            appContext = appCtx

            // Logger setup errors are ignored; errorRecoveryListener checks isInitialized before
            // it logs.
            if (!BmLogger.isInitialized) {
                try {
                    BmLogger.init(baseDir = appCtx.filesDir)
                } catch (_: Throwable) {
                    // no-op
                }
            }

            // Read once while the player is built; a later change applies only to a player built
            // after release.
            val isAllowConcurrentPlayback = AppSettingsManager.isAllowConcurrentPlayback(appCtx)
            // Allows redirects that switch between http and https, which DefaultHttpDataSource
            // rejects by default.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)

            // DefaultDataSource handles file, content and asset URIs itself and sends http(s)
            // through the HTTP factory above.
            val dataSourceFactory = DefaultDataSource.Factory(
                appCtx,
                httpDataSourceFactory
            )

            val mediaSourceFactory = DefaultMediaSourceFactory(appCtx)
                .setDataSourceFactory(dataSourceFactory)

            // The second argument to setAudioAttributes is handleAudioFocus: when concurrent
            // playback is allowed, the player does not take audio focus, so other apps keep
            // playing and do not pause this one. Becoming-noisy handling pauses playback when
            // output switches back to the speaker.
            val player = ExoPlayer.Builder(appCtx)
                .setMediaSourceFactory(mediaSourceFactory)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    !isAllowConcurrentPlayback
                )
                .setHandleAudioBecomingNoisy(true)
                .build()

            exoPlayer = player
            // Listeners are registered in this order, so on the same event auto-next runs before
            // the notification and playtime logic.
            player.addListener(autoNextListener)
            player.addListener(playbackNotificationListener)
            player.addListener(durationListener)
            player.addListener(errorRecoveryListener)
            player.addListener(playtimeGuardListener)

            // 初始化音乐通知（通知栏）
            val notification = MusicNotification(appCtx)
            // Progress updates are tied to this player instance.
            notification.startProgressUpdates(player)
            // Notification buttons are told apart by their label text; labels not listed are only
            // logged. The three lyrics labels all call handleLyricsControl, which reads the state
            // from the notification rather than from the label.
            notification.setmAudSessCbReceiver(object : MusicNotification.mAudSessCbListener {
                override fun onAudioSessionHook(text: String) {
                    // 统一处理通知里的按钮文案回调
                    Log.d("MusicPlayerManager", "MusicNotification hook: $text")
                    when (text) {
                        "播放" -> {
                            // 从当前状态继续播放
                            resume()
                        }
                        "暂停" -> {
                            // 从当前状态暂停
                            pause()
                        }
                        "下一首" -> {
                            val ctx = appContext ?: return
                            PlaybackNavigator.playNext(ctx)
                        }
                        "上一首" -> {
                            val ctx = appContext ?: return
                            PlaybackNavigator.playPrevious(ctx)
                        }
                        "点赞" -> {
                            // 把当前歌曲加入"我的喜欢"
                            val ctx = appContext ?: return
                            // Likes the first Present.json entry; an empty route is saved as
                            // "CoolMe", and nothing happens when there is no present song.
                            val song = SongStorageManager.getInstance(ctx).getSongs("Present.json", "PresentData").firstOrNull() ?: return
                            LikeSongHelper.addSongToFavoritePlaylist(ctx, PlaylistSong("", song.songArtist, song.songName, song.songId, null, song.route), song.route.ifEmpty { "CoolMe" })
                        }
                        "歌词已锁定" -> {
                            handleLyricsControl()
                        }
                        "歌词已关闭" -> {
                            handleLyricsControl()
                        }
                        "歌词显示中" -> {
                            handleLyricsControl()
                        }
                    }
                }
            })
            musicNotification = notification

            // Unplugging a wired headset or losing a Bluetooth headset pauses playback; plugging
            // in or connecting only logs and never resumes.
            val hm = HeadsetManager(appCtx)
            hm.setHeadsetStateListener(object : HeadsetManager.HeadsetStateListener {
                override fun onWiredHeadsetPlugged() {
                    Log.d("MusicPlayerManager", "有线耳机已插入")
                }
                override fun onWiredHeadsetUnplugged() {
                    Log.d("MusicPlayerManager", "有线耳机已拔出，自动暂停播放")
                    pause()
                }
                override fun onBluetoothHeadsetConnected(device: android.bluetooth.BluetoothDevice?) {
                    Log.d("MusicPlayerManager", "蓝牙耳机已连接: ${device?.name}")
                }
                override fun onBluetoothHeadsetDisconnected(device: android.bluetooth.BluetoothDevice?) {
                    Log.d("MusicPlayerManager", "蓝牙耳机已断开: ${device?.name}，自动暂停播放")
                    pause()
                }
            })
            hm.setMediaButtonListener(object : HeadsetManager.MediaButtonListener {
                override fun onPlay() { resume() }
                override fun onPause() { pause() }
                // The toggle uses isPlaying, so a player that is buffering counts as not playing
                // and gets resume(), not pause().
                override fun onPlayPause() {
                    if (isPlaying()) pause() else resume()
                }
                override fun onNext() {
                    val ctx = appContext ?: return
                    PlaybackNavigator.playNext(ctx)
                }
                override fun onPrevious() {
                    val ctx = appContext ?: return
                    PlaybackNavigator.playPrevious(ctx)
                }
                // Stop is mapped to pause, so the current item and position are kept.
                override fun onStop() { pause() }
            })
            hm.register()
            Log.d("MusicPlayerManager", "有线耳机: ${if (hm.isWiredHeadsetConnected()) "已连接" else "未连接"}")
            Log.d("MusicPlayerManager", "蓝牙耳机: ${if (hm.isBluetoothHeadsetConnected()) "已连接" else "未连接"}")
            headsetManager = hm

            // Only builds the tracker here; ticking starts when playbackNotificationListener sees
            // playback begin.
            startPlaytimeTracker(appCtx)
        }
    }

    // ---------------- Helper / Listeners ----------------

    private fun handleLyricsControl() {
        val ctx = appContext ?: return
        val notification = musicNotification ?: return
        // The notification holds the lyrics state; this method only checks the gates and mirrors
        // that state onto the window.
        val state = notification.getLyricsState()

        // 记录\u672c\u6b21 handleLyricsControl \u524d\u7684\u72b6\u6001\uff08\u7528\u4e8e\u533a\u5206\u201c\u9996\u6b21\u8fdb\u5165 show\u201d\u4e0e\u201c\u8fd0\u884c\u4e2d\u72b6\u6001\u5237\u65b0\u201d\uff09
        val prevLyricsState = lastLyricsState

        // The setting and the overlay permission are checked on every call. When either fails, a
        // non-default state is reset to DEFAULT, and lastLyricsState is not updated on these early
        // returns.
        val floatingLyricsEnabled = AppSettingsManager.isFloatingLyricsEnabled(ctx)
        if (!floatingLyricsEnabled) {
            // 设置中已关闭：仅在状态非 0 时提示并复位
            if (state != LYRICS_STATE_DEFAULT) {
                Toast.makeText(ctx, "已在设置中关闭悬浮歌词", Toast.LENGTH_SHORT).show()
                notification.setLyricsState(LYRICS_STATE_DEFAULT)
            }
            return
        }

        if (!canDrawOverlaysCompat(ctx)) {
            if (state != LYRICS_STATE_DEFAULT) {
                Toast.makeText(ctx, "未开启悬浮窗权限", Toast.LENGTH_SHORT).show()
                // 没有权限则强制关闭，避免状态悬空
                notification.setLyricsState(LYRICS_STATE_DEFAULT)
            }
            return
        }

        val currentState = state
        // \u66f4\u65b0\u672c\u5730\u7f13\u5b58\uff0c\u7528\u4e8e\u533a\u5206\u201c\u9996\u6b21\u8fdb\u5165 show\u201d\u4e0e\u201c\u8fd0\u884c\u4e2d\u72b6\u6001\u5237\u65b0\u201d
        lastLyricsState = currentState
        showLyricsStateToastIfNeeded(previousState = prevLyricsState, currentState = currentState)

        Log.d(
            "MusicPlayerManager",
            "handleLyricsControl prevState=$prevLyricsState currentState=$currentState"
        )

        // Window creation and show/hide are done on the main thread; the state used is the one
        // captured before posting.
        uiHandler.post {
            val window = suspensionWindow ?: SuspensionPlayerWindow(ctx).also { suspensionWindow = it }
            when (currentState) {
                LYRICS_STATE_DEFAULT -> {
                    Log.d("MusicPlayerManager", "Lyrics state DEFAULT -> hide window")
                    window.hide()
                }
                LYRICS_STATE_ACTIVE -> {
                    Log.d("MusicPlayerManager", "Lyrics state ACTIVE, prevState=$prevLyricsState, isInForeground=${Application.isInForeground}")

                    // 退到后台才显示悬浮歌词
                    if (!Application.isInForeground) {
                        window.show()
                    } else {
                        window.hide()
                    }

                    // 若从锁定态返回，立刻解锁
                    if (prevLyricsState == LYRICS_STATE_LOCKED) {
                        Log.d("MusicPlayerManager", "ACTIVE from LOCKED -> unlock window")
                        window.unlock()
                    }
                }
                LYRICS_STATE_LOCKED -> {
                    Log.d(
                        "MusicPlayerManager",
                        "Lyrics state LOCKED, isInForeground=${Application.isInForeground}"
                    )
                    // The window is shown before lock is applied; in the foreground it is only
                    // hidden and left unlocked.
                    if (!Application.isInForeground) {
                        window.show()
                        window.lock()
                    } else {
                        window.hide()
                    }
                }
            }
        }
    }

    /**
     * Writes the floating-lyrics setting only on the targeted devices and just logs elsewhere.
     * When disabling, it also resets a non-default notification state so later lyrics calls do not
     * see a stale one.
     */
    private fun syncFloatingLyricsSettingOnColorOsAndroid16(enabled: Boolean) {
        val ctx = appContext ?: return
        val isTarget = isColorOsAndroid16(ctx)
        Log.d(
            floatingLyricsLogTag,
            "MusicPlayerManager syncFloatingLyricsSetting enabled=$enabled isTarget=$isTarget sdk=${Build.VERSION.SDK_INT} brand=${Build.BRAND} manufacturer=${Build.MANUFACTURER}"
        )
        if (!isTarget) return

        AppSettingsManager.setFloatingLyricsEnabled(ctx, enabled)

        // 若要关闭，需要同步到通知状态，避免残留
        if (!enabled) {
            val notification = musicNotification
            if (notification != null && notification.getLyricsState() != LYRICS_STATE_DEFAULT) {
                notification.setLyricsState(LYRICS_STATE_DEFAULT)
            }
        }
    }

    /**
     * True only when the SDK level is exactly 36 and the trimmed, lowercased manufacturer or brand
     * is in the set below; a match on either field is enough.
     */
    private fun isColorOsAndroid16(context: Context): Boolean {
        // 说明：ColorOS 16 的 SDK 通常为 36（即 Android 16）。
        // 为了简化逻辑：仅在 Android16 时，判断是否为 OPPO/OnePlus/Realme（ColorOS 常见品牌）。
        if (Build.VERSION.SDK_INT != 36) return false

        val manufacturer = Build.MANUFACTURER?.trim()?.lowercase().orEmpty()
        val brand = Build.BRAND?.trim()?.lowercase().orEmpty()

        val colorOsBrands = setOf("oppo", "oneplus", "realme")
        val isOppoFamily = manufacturer in colorOsBrands || brand in colorOsBrands

        Log.d(
            floatingLyricsLogTag,
            "ColorOS target detect (simple): isOppoFamily=$isOppoFamily manufacturer=$manufacturer brand=$brand targets=$colorOsBrands sdk=${Build.VERSION.SDK_INT}"
        )
        return isOppoFamily
    }

    /**
     * Read-only view of the player as the Player interface; null before init and after release.
     */
    val player: Player? get() = exoPlayer

    /**
     * 将悬浮歌词状态修改为固定状态（如：默认/开启/锁定）。
     */
    fun setLyricsState(state: Int) {
        val ctx = appContext
        val notification = musicNotification
        if (ctx == null || notification == null) return

        // Read before any change, so the Toast below compares against the real previous state.
        val prevState = notification.getLyricsState()
        val floatingLyricsEnabled = AppSettingsManager.isFloatingLyricsEnabled(ctx)
        if (!floatingLyricsEnabled) {
            if (state != LYRICS_STATE_DEFAULT) {
                Toast.makeText(ctx, "已在设置中关闭悬浮歌词", Toast.LENGTH_SHORT).show()
            }
            notification.setLyricsState(LYRICS_STATE_DEFAULT)
            handleLyricsControl()
            return
        }

        if (!canDrawOverlaysCompat(ctx)) {
            if (state != LYRICS_STATE_DEFAULT) {
                Toast.makeText(ctx, "未开启悬浮窗权限", Toast.LENGTH_SHORT).show()
            }
            notification.setLyricsState(LYRICS_STATE_DEFAULT)
            handleLyricsControl()
            return
        }

        notification.setLyricsState(state)
        handleLyricsControl()
        // Reads the state back from the notification instead of using the requested value.
        showLyricsStateToastIfNeeded(previousState = prevState, currentState = notification.getLyricsState())

        // Choosing DEFAULT past the gates also turns the setting off on the targeted devices,
        // unless the one-shot flag is set.
        if (state == LYRICS_STATE_DEFAULT) {
            if (suppressDisableSettingOnDefaultOnce) {
                suppressDisableSettingOnDefaultOnce = false
                return
            }
            syncFloatingLyricsSettingOnColorOsAndroid16(false)
        }
    }

    @Suppress("DEPRECATION")
    private fun canDrawOverlaysCompat(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    /**
     * DEFAULT before init.
     */
    fun getLyricsState(): Int = musicNotification?.getLyricsState() ?: LYRICS_STATE_DEFAULT

    /**
     * 强制解锁悬浮歌词窗口（仅 ColorOS Android 16）。
     */
    fun forceUnlockFloatingLyrics() {
        // Applies only on the targeted devices.
        val ctx = appContext ?: return
        if (!isColorOsAndroid16(ctx)) return
        // Posted before setLyricsState queues its own window work on the same handler, so
        // forceUnlock runs first.
        uiHandler.post {
            suspensionWindow?.forceUnlock()
        }
        // 强制解锁后将状态设为开启（1）
        setLyricsState(LYRICS_STATE_ACTIVE)
    }

    // ---------------- Public APIs ----------------

    fun playUrl(context: Context, url: String, autoPlay: Boolean = true) {
        // Each play call runs init first; once the player exists, init returns after one null
        // check.
        init(context)
        playUriInternal(android.net.Uri.parse(url), autoPlay)
    }

    fun playLocalPath(context: Context, path: String, autoPlay: Boolean = true) {
        init(context)
        playUriInternal(android.net.Uri.fromFile(File(path)), autoPlay)
    }

    fun playUri(context: Context, uri: android.net.Uri, autoPlay: Boolean = true) {
        init(context)
        playUriInternal(uri, autoPlay)
    }

    /**
     * Does nothing before init; it replaces the current item and prepares it whether or not it
     * plays.
     */
    private fun playUriInternal(uri: android.net.Uri, autoPlay: Boolean) {
        val player = exoPlayer ?: return
        val mediaItem = MediaItem.fromUri(uri)
        player.setMediaItem(mediaItem)
        player.prepare()
        // Duration state is reset for the new URI so a value from the previous track is never
        // reported.
        currentMediaUri = uri
        cachedDurationMs = -1L
        resolvingDuration = false

        // With autoPlay false the item is prepared but stays paused and no notification is sent.
        if (autoPlay) {
            // 标记待补发：进入 playing 后再发一次“播放中”通知
            pendingPlayingStateNotification = true
            // Sends the paused state right away, but only if it differs from the last state sent.
            sendCurrentNotificationIfPossible(false, force = false)
            player.play()
        }

        // 预先异步解析一次时长，提升进度条体验
        maybeResolveDurationAsync()
    }

    /**
     * Updates the notification directly, skipping the metadata check, and records false, so the
     * listener's later not-playing send is skipped as a duplicate.
     */
    fun pause() {
        exoPlayer?.pause()
        // 同步通知栏为暂停状态
        pendingPlayingStateNotification = false
        musicNotification?.setPlaybackState(false)
        lastNotifiedIsPlaying = false
    }

    /**
     * Does nothing when the player is missing or already playing. It prepares from IDLE and
     * rewinds from ENDED, and it marks the notification as playing immediately, even if real
     * playback starts later.
     */
    fun resume() {
        val localPlayer = exoPlayer
        if (localPlayer != null && !localPlayer.isPlaying) {
            // 在播放前进行状态检查和恢复
            when (localPlayer.playbackState) {
                Player.STATE_IDLE -> {
                    // 如果处于IDLE状态，需要重新准备播放器
                    localPlayer.prepare()
                }
                Player.STATE_ENDED -> {
                    // 如果播放结束，重置到开头
                    localPlayer.seekTo(0)
                }
            }

            // 检查是否有播放错误，尝试恢复
            if (localPlayer.playerError != null) {
                // 尝试重新准备播放器来清除错误状态
                try {
                    localPlayer.prepare()
                } catch (e: Exception) {
                    // 如果准备失败，仍然尝试播放
                }
            }

            // 同步通知栏为播放状态
            pendingPlayingStateNotification = false
            localPlayer.play()
            musicNotification?.setPlaybackState(true)
            lastNotifiedIsPlaying = true
        }
    }

    /**
     * Leaves the notification state and the duration cache as they are.
     */
    fun stop() {
        exoPlayer?.stop()
    }

    /**
     * A seek raises a position discontinuity, which pauses playtime counting for 2 s.
     */
    fun seekTo(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    // ---- 通知/封面/歌词 ----
    fun updateNotificationInfo(
        title: String,
        artist: String,
        coverUrl: String? = null,
    ) {
        // Before init nothing is stored, not even the title.
        val notification = musicNotification ?: return
        currentNotificationTitle = title
        currentNotificationArtist = artist
        currentNotificationAlbumArtPath = coverUrl ?: ""

        // Three cases send at once on the main thread: no cover, an existing local file, or no
        // context. A remote cover is downloaded first on a worker thread.
        if (coverUrl.isNullOrEmpty()) {
            uiHandler.post {
                val isPlayingNow = exoPlayer?.isPlaying == true
                // 若播放器本应播放但尚未进入 playing，标记待补发“播放中”通知
                pendingPlayingStateNotification = (exoPlayer?.playWhenReady == true) && !isPlayingNow
                // A null value makes the next guarded send go through, whatever the state.
                lastNotifiedIsPlaying = null
                // Sends directly, so the empty-metadata check in sendCurrentNotificationIfPossible
                // does not apply here.
                notification.sendNotification(title, artist, "", isPlayingNow)
            }
            return
        }

        // The cover string is tried as a local file path first, and an existing file is passed on
        // unchanged.
        val albumArtLocal = File(coverUrl)
        if (albumArtLocal.exists()) {
            uiHandler.post {
                val isPlayingNow = exoPlayer?.isPlaying == true
                // 若播放器本应播放但尚未进入 playing，标记待补发“播放中”通知
                pendingPlayingStateNotification = (exoPlayer?.playWhenReady == true) && !isPlayingNow
                lastNotifiedIsPlaying = null
                notification.sendNotification(title, artist, coverUrl, isPlayingNow)
            }
            return
        }

        val ctx = appContext
        if (ctx == null) {
            uiHandler.post {
                val isPlayingNow = exoPlayer?.isPlaying == true
                // 若播放器本应播放但尚未进入 playing，标记待补发“播放中”通知
                pendingPlayingStateNotification = (exoPlayer?.playWhenReady == true) && !isPlayingNow
                lastNotifiedIsPlaying = null
                notification.sendNotification(title, artist, "", isPlayingNow)
            }
            return
        }

        Thread {
            try {
                // future.get blocks this worker thread until the download ends; any failure throws
                // and falls into the catch, which sends without art.
                val future: FutureTarget<File> =
                    Glide.with(ctx).downloadOnly().load(coverUrl).submit()
                val localFile = future.get()
                future.cancel(false)

                val albumArtLocalPath = localFile?.absolutePath
                uiHandler.post {
                    if (!albumArtLocalPath.isNullOrEmpty()) {
                        // Only a successful download replaces the stored art path, so later forced
                        // resends use the local file; on failure the field keeps the URL as
                        // passed.
                        currentNotificationAlbumArtPath = albumArtLocalPath
                        val isPlayingNow = exoPlayer?.isPlaying == true
                        // 若播放器本应播放但尚未进入 playing，标记待补发“播放中”通知
                        pendingPlayingStateNotification =
                            (exoPlayer?.playWhenReady == true) && !isPlayingNow
                        lastNotifiedIsPlaying = null
                        notification.sendNotification(title, artist, albumArtLocalPath, isPlayingNow)
                    } else {
                        val isPlayingNow = exoPlayer?.isPlaying == true
                        // 若播放器本应播放但尚未进入 playing，标记待补发“播放中”通知
                        pendingPlayingStateNotification =
                            (exoPlayer?.playWhenReady == true) && !isPlayingNow
                        lastNotifiedIsPlaying = null
                        notification.sendNotification(title, artist, "", isPlayingNow)
                    }
                }
            } catch (e: Exception) {
                Log.e(
                    "MusicPlayerManager",
                    "download albumArt for notification failed: ${e.message}"
                )
                uiHandler.post {
                    val isPlayingNow = exoPlayer?.isPlaying == true
                    // 若播放器本应播放但尚未进入 playing，标记待补发“播放中”通知
                    pendingPlayingStateNotification = (exoPlayer?.playWhenReady == true) && !isPlayingNow
                    lastNotifiedIsPlaying = null
                    notification.sendNotification(title, artist, "", isPlayingNow)
                }
            }
        }.start()
    }

    // ---- 获取状态 ----
    fun getDuration(): Long {
        // Example: the player reports TIME_UNSET and 200000 is cached, so 200000 is returned; with
        // nothing cached, the resolver starts and 0 is returned. A positive known duration is
        // cached and returned, and with no player the result is 0.
        val d = exoPlayer?.duration ?: 0L
        if (d == C.TIME_UNSET) {
            // 某些源需要解码后才知道时长，这里异步解析一次并返回最近一次结果
            if (cachedDurationMs > 0) return cachedDurationMs
            if (!resolvingDuration) maybeResolveDurationAsync()
            return 0L
        } else if (d > 0) {
            cachedDurationMs = d
        }
        return d
    }

    fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L

    fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false

    /**
     * Reads the duration from container metadata on a worker thread when the player does not know
     * it yet.
     */
    private fun maybeResolveDurationAsync() {
        val uri = currentMediaUri ?: return
        // Returns when no URI exists, a lookup is pending or a value is already cached.
        if (resolvingDuration || cachedDurationMs > 0L) return
        resolvingDuration = true
        Thread {
            try {
                val retriever = MediaMetadataRetriever()
                var ok = true
                try {
                    // The scheme is compared in any case: http(s) uses an empty header map,
                    // content needs the context, and any other scheme falls back to the URI path.
                    when (uri.scheme?.lowercase()) {
                        "http", "https" -> retriever.setDataSource(
                            uri.toString(),
                            HashMap<String, String>()
                        )

                        "file" -> retriever.setDataSource(uri.path)
                        "content" -> {
                            val ctx = appContext
                            if (ctx != null) {
                                retriever.setDataSource(ctx, uri)
                            } else {
                                ok = false
                            }
                        }

                        else -> {
                            val path = uri.path
                            if (!path.isNullOrEmpty()) {
                                retriever.setDataSource(path)
                            } else {
                                ok = false
                            }
                        }
                    }
                    if (ok) {
                        val dur =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLongOrNull() ?: -1L
                        // Stored only if positive and the URI is still the current one, so a slow
                        // lookup for an earlier track is dropped.
                        if (dur > 0 && currentMediaUri == uri) {
                            cachedDurationMs = dur
                        }
                    }
                } finally {
                    try {
                        // Release errors are ignored so the flag below is still cleared.
                        retriever.release()
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Throwable) {
            }
            // Cleared on success and on failure; after a failure the cache stays -1, so the next
            // getDuration can start another lookup.
            resolvingDuration = false
        }.start()
    }

    /**
     * Zero or negative speeds become 1.0 (0 gives 1.0, 1.5 is kept); withSpeed leaves pitch
     * unchanged.
     */
    fun setPlaybackSpeed(speed: Float) {
        val player = exoPlayer ?: return
        val safeSpeed = if (speed <= 0f) 1.0f else speed
        player.playbackParameters = player.playbackParameters.withSpeed(safeSpeed)
    }

    fun getPlaybackSpeed(): Float {
        val player = exoPlayer ?: return 1.0f
        return player.playbackParameters.speed
    }

    /**
     * Replaces any running timer with the new deadline; zero or negative durations are ignored and
     * do not cancel an existing timer.
     */
    fun startSleepTimerByDuration(durationMs: Long) {
        if (durationMs <= 0L) return
        sleepTimerEnabled = true
        sleepTimerEndTimeMs = System.currentTimeMillis() + durationMs
        sleepHandler.removeCallbacks(sleepTimerRunnable)
        sleepHandler.post(sleepTimerRunnable)
    }

    /**
     * Example: duration 240000 and position 60000 give a 180000 ms timer. With an unknown duration
     * getDuration returns 0, the delay clamps to 0, and no timer starts.
     */
    fun startSleepTimerUntilCurrentTrackEnds() {
        val delayMs = (getDuration() - getCurrentPosition()).coerceAtLeast(0L)
        startSleepTimerByDuration(delayMs)
    }

    /**
     * Clears the state and removes any queued check, so a later post exits at its first check.
     */
    fun cancelSleepTimer() {
        sleepTimerEnabled = false
        sleepTimerEndTimeMs = 0L
        sleepHandler.removeCallbacks(sleepTimerRunnable)
    }

    fun isSleepTimerRunning(): Boolean {
        // Requires both the flag and time left, so an expired timer that has not fired yet reports
        // false.
        return sleepTimerEnabled && getSleepTimerRemainingMs() > 0L
    }

    fun getSleepTimerRemainingMs(): Long {
        // Returns 0 when no timer is set and never returns a negative value.
        if (!sleepTimerEnabled) return 0L
        val remain = sleepTimerEndTimeMs - System.currentTimeMillis()
        return if (remain > 0L) remain else 0L
    }

    /**
     * Listeners added before init are dropped because no player exists yet.
     */
    fun addListener(listener: Player.Listener) {
        exoPlayer?.addListener(listener)
    }

    fun removeListener(listener: Player.Listener) {
        exoPlayer?.removeListener(listener)
    }

    /**
     * Stops the tracker, the prefetch poll and the headset manager, then frees the player. The
     * notification, the lyrics window, the sleep timer and appContext are left alone; a timer that
     * fires later calls pause on a null player.
     */
    fun release() {
        stopPlaytimeTracker()
        stopProgressPrefetchLoop()
        headsetManager?.unregister()
        headsetManager = null

        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * 获取耳机管理器实例
     * @return HeadsetManager 实例，未初始化时返回 null
     */
    fun getHeadsetManager(): HeadsetManager? = headsetManager

    /**
     * Builds the handler and runnable only once, under the lock; the runnable is posted only
     * through startPlaytimeTicking.
     */
    private fun startPlaytimeTracker(context: Context) {
        synchronized(this) {
            if (playtimeHandler == null) {
                val h = Handler(Looper.getMainLooper())
                playtimeHandler = h
                playtimeRunnable = object : Runnable {
                    override fun run() {
                        val player = exoPlayer
                        val nowMs = System.currentTimeMillis()
                        // The first tick after each start only records a baseline, so about one
                        // second of each play stretch is never counted: 10 s of play counts 9 s.
                        if (lastTickRealtimeMs == 0L) {
                            // 首轮初始化，不累计
                            lastTickRealtimeMs = nowMs
                        } else {
                            val elapsedMs = nowMs - lastTickRealtimeMs
                            lastTickRealtimeMs = nowMs
                            if (player != null && elapsedMs > 0L) {
                                val speed = player.playbackParameters.speed
                                // Tolerance of 0.01: a speed of 1.005 counts, 1.25 does not.
                                val isNormalSpeed = kotlin.math.abs(speed - 1.0f) <= 0.01f
                                // 仅在真正播放且未处于“进度跳转缓冲期”时才累计
                                if (player.isPlaying && isNormalSpeed && nowMs >= skipPlaytimeUntilMs) {
                                    accumulatedPlayMs += elapsedMs
                                    // The loop handles gaps longer than a minute. Example: 59500
                                    // ms stored plus a 121000 ms gap gives 180500, which makes
                                    // three minutes with 500 ms left over.
                                    while (accumulatedPlayMs >= 60_000L) {
                                        // 每分钟记一次
                                        SecurePlaytimeManager.addListeningMinutes(context, 1)
                                        accumulatedPlayMs -= 60_000L
                                        sessionPlayMinutesSinceLastUpload += 1L
                                        maybeUploadPlaytime(context)
                                    }
                                }
                            }

                            // With no player, all counters and upload state are reset while the
                            // tick keeps reposting.
                            if (player == null) {
                                accumulatedPlayMs = 0L
                                sessionPlayMinutesSinceLastUpload = 0L
                                lastTickRealtimeMs = 0L
                                skipPlaytimeUntilMs = 0L
                                playtimeUploadInProgress = false
                                lastPlaytimeUploadAttemptAtMs = 0L
                                nextPlaytimeUploadAllowedAtMs = 0L
                            }
                        }
                        // 1 秒 tick，累计满 60 秒写入
                        h.postDelayed(this, 1000L)
                    }
                }
                // Covers a player that is already playing when the tracker is built, since no
                // start event would come for it.
                if (exoPlayer?.isPlaying == true) {
                    startPlaytimeTicking()
                }
            }
        }
    }

    /**
     * Starts and stops the playtime tick, and keeps the notification in step with real playback
     * changes.
     */
    private val playbackNotificationListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            if (isPlaying) {
                startPlaytimeTicking()
            } else {
                stopPlaytimeTicking()
            }

            if (isPlaying) {
                // 进入 playing 后补发一次通知，避免 playWhenReady 与实际播放短暂不同步导致的旧状态
                if (pendingPlayingStateNotification) {
                    pendingPlayingStateNotification = false
                    // The forced send goes out only when a play call or a metadata update asked
                    // for it; otherwise the state set by resume stays.
                    sendCurrentNotificationIfPossible(true, force = true)
                }
                return
            }

            // 停止播放时同步通知为暂停状态
            pendingPlayingStateNotification = false
            // Any loss of playback, including buffering, sends "paused" unless that state was
            // already sent.
            sendCurrentNotificationIfPossible(false, force = false)
        }
    }

    /**
     * Stores the duration on timeline or metadata changes, once the player knows it.
     */
    private val durationListener = object : Player.Listener {
        override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            val d = exoPlayer?.duration ?: C.TIME_UNSET
            if (d != C.TIME_UNSET && d > 0) cachedDurationMs = d
        }

        override fun onMediaMetadataChanged(mediaMetadata: androidx.media3.common.MediaMetadata) {
            super.onMediaMetadataChanged(mediaMetadata)
            val d = exoPlayer?.duration ?: C.TIME_UNSET
            if (d != C.TIME_UNSET && d > 0) cachedDurationMs = d
        }
    }

    /**
     * 播放器错误监听器
     * 记录错误并将通知栏同步为暂停状态
     */
    private val errorRecoveryListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            Log.e("MusicPlayerManager", "Player error: code=${error.errorCodeName}, message=${error.message}")

            // Detailed logging only when BmLogger started; its own errors are swallowed.
            if (BmLogger.isInitialized) {
                try {
                    val code = error.errorCodeName
                    val msg = error.message
                    val st = exoPlayer?.playbackState
                    val pwr = exoPlayer?.playWhenReady
                    BmLogger.error(
                        "MusicPlayer",
                        "onPlayerError code=$code message=$msg state=$st playWhenReady=$pwr",
                        error
                    )
                } catch (_: Throwable) {
                }
            }

            // 错误出现后不再继续悬停“播放中”，恢复通知占位
            pendingPlayingStateNotification = false
            // After an error the notification shows paused, and the pending "playing" resend is
            // dropped.
            musicNotification?.setPlaybackState(false)
            lastNotifiedIsPlaying = false
        }
    }

    /**
     * Needs the tracker to exist; the first tick runs one second later with a fresh baseline.
     */
    private fun startPlaytimeTicking() {
        val totalRunnable = playtimeRunnable ?: return
        if (playtimeTicking) {
            return
        }
        val h = playtimeHandler ?: return
        playtimeTicking = true
        lastTickRealtimeMs = 0L
        h.postDelayed(totalRunnable, 1000L)
    }

    /**
     * Resets the baseline so the gap while stopped is not counted when ticking resumes.
     */
    private fun stopPlaytimeTicking() {
        val totalRunnable = playtimeRunnable ?: return
        if (!playtimeTicking) {
            return
        }
        val h = playtimeHandler ?: return
        playtimeTicking = false
        lastTickRealtimeMs = 0L
        h.removeCallbacks(totalRunnable)
    }

    /**
     * Wall-clock time before which ticks count nothing; it only moves forward, through max.
     */
    @Volatile
    private var skipPlaytimeUntilMs: Long = 0L

    /**
     * 播放进度跳转时，阻止“跳转过程累计”导致的时长异常。
     */
    private val playtimeGuardListener = object : Player.Listener {
        // Any discontinuity, seeks and automatic ones alike, opens a 2 s window where nothing is
        // counted.
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            super.onPositionDiscontinuity(oldPosition, newPosition, reason)
            val now = System.currentTimeMillis()
            // 跳转后 2 秒不累计，覆盖 seek 触发的 buffering/ready 波动
            skipPlaytimeUntilMs = max(skipPlaytimeUntilMs, now + 2000L)
        }

        // Only a change to a speed other than normal opens the window; the tick already skips
        // off-speed time, so this covers the first 2 s after a quick switch back to 1.0.
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            super.onPlaybackParametersChanged(playbackParameters)
            if (kotlin.math.abs(playbackParameters.speed - 1.0f) > 0.01f) {
                val now = System.currentTimeMillis()
                // 倍速变更后同样进入 2 秒保护期，避免变速瞬间统计偏差
                skipPlaytimeUntilMs = max(skipPlaytimeUntilMs, now + 2000L)
            }
        }
    }

    /**
     * Uploads only when no upload is running, the backoff has passed, at least 30 minutes are
     * pending and the stored total passes its integrity check.
     */
    private fun maybeUploadPlaytime(context: Context) {
        val nowMs = System.currentTimeMillis()
        if (playtimeUploadInProgress && nowMs - lastPlaytimeUploadAttemptAtMs < 20_000L) {
            return
        }
        if (nowMs < nextPlaytimeUploadAllowedAtMs) {
            return
        }
        if (sessionPlayMinutesSinceLastUpload < 30L) {
            return
        }
        if (playtimeUploadInProgress) {
            return
        }

        // A failed integrity check skips the upload and sets no backoff, so the next minute tick
        // tries again.
        val (validMinutes, isIntegrityValid) = SecurePlaytimeManager.safeReadTotalMinutes(context)
        if (!isIntegrityValid) {
            return
        }

        playtimeUploadInProgress = true
        // Marked in progress before the async call, so ticks during the upload return early.
        lastPlaytimeUploadAttemptAtMs = nowMs

        // On success 30 minutes are subtracted and any extra is kept (32 leaves 2). On failure the
        // count stays and the backoff blocks retries for 5 minutes.
        Comethod.syncShadowPayloadIfNeeded(context, validMinutes, isIntegrityValid) { success ->
            playtimeUploadInProgress = false
            if (success) {
                sessionPlayMinutesSinceLastUpload -= 30L
            } else {
                // 失败后 5 分钟内不再尝试
                nextPlaytimeUploadAllowedAtMs = System.currentTimeMillis() + 5 * 60_000L
            }
        }
    }

    /**
     * Removes the tick and resets every counter and upload field under the same lock used to build
     * the tracker.
     */
    private fun stopPlaytimeTracker() {
        synchronized(this) {
            val h = playtimeHandler
            val r = playtimeRunnable
            if (h != null && r != null) {
                h.removeCallbacks(r)
            }
            playtimeHandler = null
            playtimeRunnable = null
            playtimeTicking = false
            accumulatedPlayMs = 0L
            sessionPlayMinutesSinceLastUpload = 0L
            lastTickRealtimeMs = 0L
            skipPlaytimeUntilMs = 0L
            playtimeUploadInProgress = false
            lastPlaytimeUploadAttemptAtMs = 0L
            nextPlaytimeUploadAllowedAtMs = 0L
        }
    }
}
