/*
 * Keeps one ongoing media-style notification and a MediaSessionCompat in step with playback, and
 * turns taps on notification buttons, lock-screen controls and headset keys into short text
 * commands for a registered listener. The constructor creates the channel and session and
 * registers a receiver for this package's button broadcasts, while session callbacks arrive
 * through MediaSessionCompat. Display state (title, artist, art path, playing flag, position,
 * duration, lyrics state) lives in fields that every rebuild reads. refreshNotification first
 * re-reads the playing flag from the bound player, then rebuilds intents, metadata, playback state
 * and the notification. A bound ExoPlayer is preferred over a MediaPlayer as the source of the
 * playing flag, and release undoes the constructor's registrations, clears the notification and
 * drops the art cache.
 */
package com.seltanix.rongle.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.exoplayer.ExoPlayer;

import com.seltanix.rongle.R;

import java.util.Locale;

/**
 * 通知栏音乐播放器控制类
 */
public class MusicNotification {

    private static final String TAG = "MusicNotification";
    /**
     * Used both when the channel is created and by every builder, so the two uses must stay equal
     * for the notification to land in this channel.
     */
    private static final String CHANNEL_ID = "系统默认通道";
    /**
     * A single fixed id, so every notify call replaces the same notification instead of adding
     * another, and release cancels it by the same id.
     */
    private static final int NOTIFICATION_ID = 1;

    // Actions
    public static final String ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";
    /**
     * These action strings, together with ACTION_PLAY_PAUSE, are what the notification buttons
     * broadcast and what actionReceiver matches. The intents carry this app's package, so the
     * plain names only need to be unique within it.
     */
    public static final String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String ACTION_LIKE = "ACTION_LIKE";
    public static final String ACTION_LYRICS = "ACTION_LYRICS";

    // Lyrics states
    public static final int LYRICS_STATE_DEFAULT = 0;  // 默认状态：未显示歌词
    public static final int LYRICS_STATE_ACTIVE = 1;   // 活动状态：显示歌词
    /**
     * Only setLyricsState can enter the locked state: the lyrics button toggles default and
     * active, and turns locked into active.
     */
    public static final int LYRICS_STATE_LOCKED = 2;   // 锁定状态：歌词已锁定

    // Core components
    private final Context context;
    /**
     * Main-looper handler shared by the deferred notification refreshes and the headset
     * multi-click timer, so release's removeCallbacksAndMessages(null) cancels both.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private Runnable progressRunnable;
    private ExoPlayer exoPlayer;

    // Media session
    private MediaSessionCompat mediaSession;

    /**
     * Receiver of every user command; each call site checks for null, so commands are dropped
     * silently until setmAudSessCbReceiver is called.
     */
    private mAudSessCbListener CbListener;

    // Player state
    private boolean isPlaying = false;
    private boolean isExternalPlayCommand = false;
    /**
     * Last values passed to sendNotification; refreshNotification and the receiver rebuild the
     * notification from these, so they must describe the current track.
     */
    private String currentTitle = "";
    private String currentArtist = "";
    private String currentAlbumArtPath = "";
    private NotificationManager notificationManager;

    // Notification button intents, rebuilt by refreshPendingIntents
    private PendingIntent playPauseIntent;
    private PendingIntent previousIntent;
    private PendingIntent nextIntent;
    private PendingIntent likeIntent;
    private PendingIntent lyricsIntent;

    // Album art cache
    private String cachedAlbumArtPath = "";
    /**
     * Decoded art for cachedAlbumArtPath, reused while the path is unchanged so each refresh does
     * not decode the file again; release recycles it.
     */
    private Bitmap cachedAlbumArtBitmap;

    /**
     * Guards stopProgressUpdates so removeCallbacks runs only while an update loop is marked
     * active.
     */
    private boolean isProgressUpdating = false;

    /**
     * Milliseconds stored as int; position and duration feed the progress bar, the time text and
     * the session's playback state.
     */
    private int lastKnownPosition = 0;
    private int totalDuration = 0;

    // Lyrics states
    private int lyricsState = LYRICS_STATE_DEFAULT;  // 默认状态（未显示歌词）

    /**
     * One icon per lyrics state, picked by getCurrentLyricsIcon; if any of the three fails the
     * resource check, all three go back to the bundled drawables.
     */
    private int lyricsIconResId = R.drawable.lh_media_lyrics;              // 默认
    private int activeLyricsIconResId = R.drawable.lh_media_lyrics_active; // 激活
    private int lockedLyricsIconResId = R.drawable.lh_media_lyrics_locked; // 锁定

    /**
     * Button icons, replaceable through setActionIcons; if any one of the five fails
     * isResourceValid, ensureIconsInitialized resets all five together.
     */
    private int mPreviousIcon = R.drawable.lh_media_previous;
    private int mPlayIcon = R.drawable.lh_media_play;
    private int mPauseIcon = R.drawable.lh_media_pause;
    private int mNextIcon = R.drawable.lh_media_next;
    private int mLikeIcon = R.drawable.lh_media_like;

    // SystemClock.elapsedRealtime() - 开机到现在的毫秒数，准确可靠
    private static final long CLICK_LOCK_DURATION = 300L; // 锁定300ms，可根据需要调整
    /**
     * Time of the last accepted click in elapsedRealtime milliseconds; rejected clicks do not move
     * it, so the 300 ms window counts from the last click that went through.
     */
    private volatile long mLastClickTime = 0L;

    // 有线耳机多击检测（两击判断依赖时间差，需用 elapsedRealtime）
    private static final long WIRED_CLICK_DELAY = 500L; // 500ms内再次按下视为多击
    /**
     * Press time and press count for the current burst of headset-hook presses, read by
     * wiredClickRunnable when the burst ends.
     */
    private volatile long mWiredLastClickTime = 0L;
    private int mWiredClickCount = 0;
    /**
     * Runs WIRED_CLICK_DELAY after the last press of a burst and reads the final count. One and
     * two presses are left to the session's default hook handling, while three or more also send
     * 上一首. Example: presses at 0, 300 and 650 ms give counts 1, 2 and 3; the runnable is
     * rescheduled each time and fires once at 1150 ms with count 3.
     */
    private final Runnable wiredClickRunnable = new Runnable() {
        @Override
        public void run() {
            int count = mWiredClickCount;
            // Cleared before acting, so a run with no new presses sees zero and does nothing.
            mWiredClickCount = 0; // 重置计数
            if (count > 0) {
                if (count == 1) {
                    // 单击：交给系统处理播放/暂停，不做额外操作
                    Log.d(TAG, "WiredClick: wired_1 (单击) - 交给系统处理播放/暂停，无额外操作");
                } else if (count == 2) {
                    // 双击：交给系统处理，不主动切歌
                    Log.d(TAG, "WiredClick: wired_2 (双击) - 交给系统处理下一首，无额外操作");
                } else if (count >= 3) {
                    Log.d(TAG, "WiredClick: wired_3+ (三击或以上) -> 额外触发上一首");
                    if (CbListener != null) {
                        CbListener.onAudioSessionHook("上一首");
                    }
                }
            }
        }
    };

    /** 是否已初始化图标 */
    private boolean mIconsInitialized = false;

    /**
     * 构造函数
     * @param context Context
     */
    public MusicNotification(Context context) {
        // Holding the application context keeps this object from holding an Activity alive; the
        // receiver, PendingIntents and resource lookups all use it.
        this.context = context.getApplicationContext();
        // Channel and session are set up before the receiver is registered, because a handled
        // broadcast goes on to sendNotification, which needs both.
        initChannelAndSession();
        registerReceiver();
    }

    /**
     * 从播放器底层拉取真实播放状态，作为notification/mediaSession展示状态源
     */
    private void syncPlayingStateFromPlayer() {
        // A bound ExoPlayer wins: its playWhenReady becomes the flag and the MediaPlayer is not
        // consulted. If reading it throws, the MediaPlayer is tried next, and with neither player
        // isPlaying keeps whatever the last caller set.
        try {
            if (exoPlayer != null) {
                isPlaying = exoPlayer.getPlayWhenReady();
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            if (currentMediaPlayer != null) {
                isPlaying = currentMediaPlayer.isPlaying();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 是否锁定点击（防频繁操作）
     * 使用SystemClock.elapsedRealtime()，系统时间调整不影响
     * @return true=应锁定(忽略本次点击)，false=允许执行
     */
    private boolean shouldLockClick() {
        try {
            long now = SystemClock.elapsedRealtime();
            // Example with the 300 ms lock: a click at 1000 is accepted, one at 1200 is ignored
            // (200 < 300), and one at 1350 is accepted because the ignored click left the stored
            // time at 1000.
            if (now - mLastClickTime < CLICK_LOCK_DURATION) {
                return true; // 锁定中
            }
            mLastClickTime = now; // 通过校验，记录本次点击
            return false;
        } catch (Exception e) {
            // 异常时默认允许，避免影响正常功能
            return false;
        }
    }

    /**
     * Replaces any earlier listener; passing null turns all command callbacks off.
     */
    public void setmAudSessCbReceiver(mAudSessCbListener listener) {
        this.CbListener = listener;
    }

    /**
     * 初始化通知渠道和媒体会话
     */
    private void initChannelAndSession() {
        // 初始化通知管理器
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 创建通知渠道
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Music Player",
                NotificationManager.IMPORTANCE_LOW
        );
        // Low importance keeps the channel silent. On versions with channels, this setting, not
        // the builder's PRIORITY_MAX, decides how the notification alerts.
        channel.setDescription("Music player controls");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);

        // 初始化媒体会话
        mediaSession = new MediaSessionCompat(context, "MusicPlayerHelper");
        // Active from the start so media keys and lock-screen controls reach the callback before
        // the first track is posted.
        mediaSession.setActive(true);
        // 锁屏菜单键等 Media Session 回调
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Only the ACTION_DOWN half of a media-button intent is inspected, so each
                // physical press is counted once.
                if (mediaButtonEvent != null && TextUtils.equals(mediaButtonEvent.getAction(), Intent.ACTION_MEDIA_BUTTON)) {
                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        int keyCode = keyEvent.getKeyCode();
                        long now = SystemClock.elapsedRealtime();
                        
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                // 耳机按键：多击检测（三击及以上额外触发上一首）
                                Log.d(TAG, "MediaSessionBtn bluetooth_" + "耳机按键" + " keyCode=" + keyCode + " time=" + now);
                                // 多击检测：记录点击次数，延迟执行
                                if (now - mWiredLastClickTime < WIRED_CLICK_DELAY) {
                                    mWiredClickCount++;
                                } else {
                                    mWiredClickCount = 1;
                                }
                                mWiredLastClickTime = now;
                                // Removing and reposting moves the timer to 500 ms after the
                                // latest press, so the runnable fires once per burst.
                                progressHandler.removeCallbacks(wiredClickRunnable);
                                progressHandler.postDelayed(wiredClickRunnable, WIRED_CLICK_DELAY);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                Log.d(TAG, "MediaSessionBtn bluetooth_" + "播放/暂停" + " keyCode=" + keyCode + " time=" + now);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                Log.d(TAG, "MediaSessionBtn bluetooth_" + "下一首" + " keyCode=" + keyCode + " time=" + now);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                Log.d(TAG, "MediaSessionBtn bluetooth_" + "上一首" + " keyCode=" + keyCode + " time=" + now);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                Log.d(TAG, "MediaSessionBtn bluetooth_" + "停止" + " keyCode=" + keyCode + " time=" + now);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                Log.d(TAG, "MediaSessionBtn bluetooth_" + "快进" + " keyCode=" + keyCode + " time=" + now);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                Log.d(TAG, "MediaSessionBtn bluetooth_" + "快退" + " keyCode=" + keyCode + " time=" + now);
                                break;
                            default:
                                Log.d(TAG, "MediaSessionBtn other keyCode=" + keyCode + " time=" + now);
                                break;
                        }
                    }
                    // Both paths hand the event to the default handling, which dispatches it to
                    // onPlay, onPause, onSkipToNext and the other callbacks; the switch only logs
                    // and counts hook presses.
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onSkipToNext() {
                // Skips are forwarded straight to the listener without the click lock, unlike play
                // and pause.
                Log.d(TAG, "MediaSession onSkipToNext");
                if (CbListener != null) {
                    CbListener.onAudioSessionHook("下一首");
                }
            }

            @Override
            public void onSkipToPrevious() {
                Log.d(TAG, "MediaSession onSkipToPrevious");
                if (CbListener != null) {
                    CbListener.onAudioSessionHook("上一首");
                }
            }

            @Override
            public void onPlay() {
                Log.d(TAG, "MediaSession onPlay");
                // Play and pause share the 300 ms lock with the notification's play/pause button,
                // so a session command and a button tap close together count as one.
                if (shouldLockClick()) return;
                handlePlayAction(true);
            }

            @Override
            public void onPause() {
                Log.d(TAG, "MediaSession onPause");
                if (shouldLockClick()) return;
                handlePauseAction(true);
            }

            @Override
            public void onSeekTo(long pos) {
                Log.d(TAG, "MediaSession onSeekTo pos=" + pos);
                // Negative positions are clamped to 0 before being stored and passed to the
                // player.
                if (pos < 0) pos = 0;
                try {
                    lastKnownPosition = (int) pos;
                    if (exoPlayer != null) {
                        exoPlayer.seekTo(pos);
                    } else if (currentMediaPlayer != null) {
                        currentMediaPlayer.seekTo((int) pos);
                    }
                    // SeekTo 只改当前播放进度，不改播放/暂停状态
                    syncPlayingStateFromPlayer();
                    // The playback state is republished with the new lastKnownPosition so
                    // controllers show the jump at once.
                    updatePlaybackState();
                    refreshNotification();
                } catch (Exception e) {
                    Log.e(TAG, "MediaSession onSeekTo failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 播放处理：同步通知状态并回调
     * @param fromMediaSession true=MediaSession路径，false=自定义Intent路径
     */
    private void handlePlayAction(boolean fromMediaSession) {
        // Ignored while already playing, so a repeated play from two sources sends only one 播放
        // callback.
        if (!isPlaying) {
            Log.d(TAG, "handlePlayAction fromMediaSession=" + fromMediaSession);
            isExternalPlayCommand = !fromMediaSession;
            // startPlay acts only with a bound ExoPlayer and defers its refresh to the main
            // looper. That refresh re-reads playWhenReady, so the flag set on the next line may be
            // corrected afterwards.
            startPlay(currentMediaPlayer);
            isPlaying = true;
            // Republishes with playing=true right away so the button flips to pause before the
            // listener runs.
            sendNotification(currentTitle, currentArtist, currentAlbumArtPath, true);
            if (CbListener != null) CbListener.onAudioSessionHook("播放");
        }
    }

    /**
     * 暂停处理：暂停播放器，同步通知状态并回调
     * @param fromMediaSession true=MediaSession路径，false=自定义Intent路径
     */
    private void handlePauseAction(boolean fromMediaSession) {
        if (isPlaying) {
            Log.d(TAG, "handlePauseAction fromMediaSession=" + fromMediaSession);
            // A bound ExoPlayer is paused through pausePlayback, which also saves the position and
            // posts a refresh; otherwise the MediaPlayer is paused and its position kept for the
            // progress bar.
            if (exoPlayer != null) {
                pausePlayback(exoPlayer);
            } else if (currentMediaPlayer != null) {
                try {
                    currentMediaPlayer.pause();
                    lastKnownPosition = currentMediaPlayer.getCurrentPosition();
                } catch (Exception ignored) {
                }
            }
            isPlaying = false;
            sendNotification(currentTitle, currentArtist, currentAlbumArtPath, false);
            if (CbListener != null) CbListener.onAudioSessionHook("暂停");
        }
    }

    /**
     * Text sent to the listener after a lyrics toggle; any value other than active or locked
     * yields the closed text.
     */
    private String getLyricsStateText() {
        switch (lyricsState) {
            case LYRICS_STATE_ACTIVE: return "歌词显示中";
            case LYRICS_STATE_LOCKED: return "歌词已锁定";
            case LYRICS_STATE_DEFAULT:
            default: return "歌词已关闭";
        }
    }

    /**
     * 注册广播接收器
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LIKE);
        filter.addAction(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_PREVIOUS);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_LYRICS);

        // From Android 13 the flag goes to the framework call directly, and below that
        // ContextCompat applies it; either way other apps cannot deliver these broadcasts to the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * 广播接收器
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAY_PAUSE.equals(action)) {
                Log.d(TAG, "Receiver ACTION_PLAY_PAUSE (isPlaying=" + isPlaying + ")");
                // The lock is checked before branching, so a second tap within 300 ms neither
                // pauses nor resumes.
                if (shouldLockClick()) return;
                // The current flag picks the direction: playing pauses, anything else plays.
                if (isPlaying) {
                    handlePauseAction(false);
                } else {
                    handlePlayAction(false);
                }

            } else if (ACTION_PREVIOUS.equals(action)) {
                Log.d(TAG, "Receiver ACTION_PREVIOUS");
                if (CbListener != null) CbListener.onAudioSessionHook("上一首");

            } else if (ACTION_NEXT.equals(action)) {
                Log.d(TAG, "Receiver ACTION_NEXT");
                if (CbListener != null) CbListener.onAudioSessionHook("下一首");

            } else if (ACTION_LIKE.equals(action)) {
                Log.d(TAG, "Receiver ACTION_LIKE");
                if (CbListener != null) CbListener.onAudioSessionHook("点赞");

            } else if (ACTION_LYRICS.equals(action)) {
                // 循环切换三种状态
                Log.d(TAG, "Receiver ACTION_LYRICS (state before=" + lyricsState + ")");
                // Example: default goes to active and back to default on the next tap. A locked
                // state set by setLyricsState becomes active, so the button never reaches locked.
                if (lyricsState == LYRICS_STATE_DEFAULT) {
                    lyricsState = LYRICS_STATE_ACTIVE;      // 默认 → 活动
                } else if (lyricsState == LYRICS_STATE_ACTIVE) {
                    lyricsState = LYRICS_STATE_DEFAULT;     // 活动 → 默认
                } else if (lyricsState == LYRICS_STATE_LOCKED) {
                    lyricsState = LYRICS_STATE_ACTIVE;      // 锁定 → 活动
                }
                Log.d(TAG, "Receiver ACTION_LYRICS (state after=" + lyricsState + ")");
                // Taken after the change so the listener receives the new state's text.
                String stateText = getLyricsStateText();
                sendNotification(currentTitle, currentArtist, currentAlbumArtPath, isPlaying);
                if (CbListener != null) CbListener.onAudioSessionHook(stateText);
            }
        }
    };

    /**
     * 更新按钮图标
     * @param previousIcon 上一首图标
     * @param playIcon 播放图标
     * @param pauseIcon 暂停图标
     * @param nextIcon 下一首图标
     * @param likeIcon 点赞图标
     */
    public void setActionIcons(int previousIcon, int playIcon, int pauseIcon, int nextIcon, int likeIcon) {
        this.mPreviousIcon = previousIcon;
        this.mPlayIcon = playIcon;
        this.mPauseIcon = pauseIcon;
        this.mNextIcon = nextIcon;
        this.mLikeIcon = likeIcon;
        // The new ids are checked on the next build; if any one is not a known resource, all five
        // fall back to the defaults.
        refreshNotification();
    }

    /**
     * 校验按钮图标与歌词图标资源，无效时回退为默认
     */
    private void ensureIconsInitialized() {
        // 按钮图标无效时重置为默认图标
        if (!isResourceValid(mPreviousIcon) || !isResourceValid(mPlayIcon) || !isResourceValid(mPauseIcon)
                || !isResourceValid(mNextIcon) || !isResourceValid(mLikeIcon)) {
            // One bad id resets all five button icons, not only the bad one.
            resetToDefaultIcons();
        }
        
        // 验证歌词图标资源有效性
        boolean lyricsValid = isResourceValid(lyricsIconResId);
        boolean activeValid = isResourceValid(activeLyricsIconResId);
        boolean lockedValid = isResourceValid(lockedLyricsIconResId);
        
        if (!lyricsValid || !activeValid || !lockedValid) {
            resetLyricsIcons();
        }
        
        mIconsInitialized = true;
    }
    
    /**
     * 检查资源ID是否有效
     */
    private boolean isResourceValid(int resId) {
        // Zero is never a valid resource id. For other ids, getResourceName throws when the id is
        // unknown, and that is read as invalid.
        if (resId == 0) return false;
        try {
            context.getResources().getResourceName(resId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 重置为默认图标
     */
    private void resetToDefaultIcons() {
        mPreviousIcon = R.drawable.lh_media_previous;
        mPlayIcon = R.drawable.lh_media_play;
        mPauseIcon = R.drawable.lh_media_pause;
        mNextIcon = R.drawable.lh_media_next;
        mLikeIcon = R.drawable.lh_media_like;
    }
    
    /**
     * 重置歌词图标为默认（各状态使用不同图标）
     */
    private void resetLyricsIcons() {
        lyricsIconResId = R.drawable.lh_media_lyrics;              // 默认
        activeLyricsIconResId = R.drawable.lh_media_lyrics_active; // 激活
        lockedLyricsIconResId = R.drawable.lh_media_lyrics_locked; // 锁定
    }

    /**
     * 设置歌词按钮的不同状态图标
     *
     * @param defaultIcon  默认状态图标
     * @param activeIcon   活动状态图标（显示歌词时）
     * @param lockedIcon   锁定状态图标（锁定显示时）
     */
    public void setLyricsIcons(int defaultIcon, int activeIcon, int lockedIcon) {
        this.lyricsIconResId = defaultIcon;
        this.activeLyricsIconResId = activeIcon;
        this.lockedLyricsIconResId = lockedIcon;
        // Rebuilds at once so the lyrics button shows the icon for the current state.
        refreshNotification();
    }

    /**
     * 创建通知构建器
     */
    private NotificationCompat.Builder createNotificationWithProgress(String title, String content,
                                                                      Bitmap albumArt, boolean isPlaying) {
        // 确保图标已初始化
        ensureIconsInitialized();

        // 创建 MediaStyle
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
                new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(1, 2, 3);

        // 创建通知构建器
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(isPlaying ? mPauseIcon : mPlayIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(getContentIntent())
                .setStyle(mediaStyle);

        // 更新Intent
        refreshPendingIntents();

        // 添加动作按钮
        builder.addAction(new NotificationCompat.Action.Builder(
                mLikeIcon,
                "喜欢",
                likeIntent
        ).build());

        // Action order matters: the compact view shows indices 1, 2 and 3, which are previous,
        // play/pause and next. Like (index 0) and lyrics (index 4) therefore appear only in the
        // expanded view.
        builder.addAction(new NotificationCompat.Action.Builder(
                mPreviousIcon,
                "上一首",
                previousIntent
        ).build());

        // While playing, this slot shows the pause icon and label, otherwise the play ones; the
        // small icon follows the same rule.
        builder.addAction(new NotificationCompat.Action.Builder(
                isPlaying ? mPauseIcon : mPlayIcon,
                isPlaying ? "暂停" : "播放",
                playPauseIntent
        ).build());

        builder.addAction(new NotificationCompat.Action.Builder(
                mNextIcon,
                "下一首",
                nextIntent
        ).build());

        // 第五个按钮：歌词按钮
        builder.addAction(new NotificationCompat.Action.Builder(
                getCurrentLyricsIcon(),
                getLyricsActionText(),
                lyricsIntent
        ).build());

        if (albumArt != null) {
            builder.setLargeIcon(albumArt);
        }

        // Example: a position of 65000 and a duration of 200000 give "01:05 / 03:20", used as both
        // sub text and content info.
        String timeText = formatTime(lastKnownPosition) + " / " + formatTime(totalDuration);

        // The bar's maximum is the duration in ms and its value the position, both as last read
        // from the player or seek.
        builder.setProgress(totalDuration, lastKnownPosition, false)
                .setSubText(timeText)
                .setContentInfo(timeText);

        // 更新播放状态
        updatePlaybackState();

        return builder;
    }

    /**
     * 获取当前歌词状态对应的图标
     */
    private int getCurrentLyricsIcon() {
        switch (lyricsState) {
            case LYRICS_STATE_ACTIVE:
                return activeLyricsIconResId;  // 活动图标（歌词正在显示中）
            case LYRICS_STATE_LOCKED:
                return lockedLyricsIconResId;  // 锁定图标（歌词已锁定）
            case LYRICS_STATE_DEFAULT:
            default:
                return lyricsIconResId;        // 默认图标（没有歌词显示）
        }
    }

    /**
     * 获取歌词按钮的动作文字
     */
    private String getLyricsActionText() {
        switch (lyricsState) {
            case LYRICS_STATE_ACTIVE: return "歌词(开)";
            case LYRICS_STATE_LOCKED: return "歌词(锁)";
            case LYRICS_STATE_DEFAULT:
            default: return "歌词";
        }
    }

    /**
     * 获取专辑封面Bitmap
     */
    private Bitmap getAlbumArtBitmap(String path) {
        // Null or empty paths return null without touching the file system;
        // BitmapFactory.decodeFile returns null for files it cannot read, so null is the failure
        // result either way.
        if (path == null || path.isEmpty()) return null;

        Bitmap bitmap = null;
        try {
            // 直接从文件路径加载专辑图片
            bitmap = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * 带缓存的专辑封面获取
     */
    private Bitmap getAlbumArtBitmapCached(String path) {
        // 路径为空时清空缓存
        if (path == null || path.isEmpty()) {
            cachedAlbumArtPath = "";
            cachedAlbumArtBitmap = null;
            return null;
        }

        // 路径不匹配或缓存不可用时重新加载
        if (!path.equals(cachedAlbumArtPath) || cachedAlbumArtBitmap == null || cachedAlbumArtBitmap.isRecycled()) {
            // A new path, an empty cache or a recycled bitmap triggers a fresh decode. A failed
            // decode is cached as null and is tried again on the next call because of the null
            // check.
            cachedAlbumArtBitmap = getAlbumArtBitmap(path);
            cachedAlbumArtPath = path;
        }

        return cachedAlbumArtBitmap;
    }

    /**
     * 发送通知
     */
    public void sendNotification(String title, String content, String albumArtPath) {
        // Keeps the current playing flag; used by refreshNotification and by callers that only
        // change track info.
        ensureIconsInitialized();
        sendNotification(title, content, albumArtPath, isPlaying);
    }

    /**
     * 获取歌词状态
     */
    public int getLyricsState() {
        return lyricsState;
    }

    /**
     * 设置歌词状态
     */
    public void setLyricsState(int state) {
        // Values outside 0..2 are ignored without a refresh.
        if (state >= LYRICS_STATE_DEFAULT && state <= LYRICS_STATE_LOCKED) {
            lyricsState = state;
            refreshNotification();
        }
    }

    /**
     * 设置播放状态并刷新通知（刷新时会按播放器实际状态矫正）
     * @param playing true=播放，false=暂停
     */
    public void setPlaybackState(boolean playing) {
        // The refresh that follows re-reads a bound player, so the value passed here can be
        // overridden by the player's own state.
        isPlaying = playing;
        refreshNotification();
    }

    /**
     * 发送通知
     */
    public void sendNotification(String title, String content, String albumArtPath, boolean isPlaying) {
        // 保存当前状态
        this.currentTitle = title;
        // Stored first so later refreshes from the receiver or session callbacks rebuild the same
        // track.
        this.currentArtist = content;
        this.currentAlbumArtPath = albumArtPath;
        this.isPlaying = isPlaying;

        // 从ExoPlayer获取时长和当前位置
        if (exoPlayer != null) {
            // Duration is taken only when non-negative, so an unknown ExoPlayer duration, which is
            // negative, becomes 0. Without an ExoPlayer, both values keep their last stored
            // numbers.
            try {
                long duration = exoPlayer.getDuration();
                totalDuration = duration >= 0 ? (int) duration : 0;
                lastKnownPosition = (int) exoPlayer.getCurrentPosition();
            } catch (Exception ignored) {
            }
        }

        // 确保图标已初始化
        ensureIconsInitialized();

        // 获取专辑图片
        Bitmap largeIcon = getAlbumArtBitmapCached(albumArtPath);

        // 更新MediaSession元数据
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, content)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, totalDuration);

        if (largeIcon != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, largeIcon);
        }
        // Metadata reaches the session before the notification is built, so lock-screen and other
        // controllers show the same title, artist, duration and art.
        mediaSession.setMetadata(metadataBuilder.build());
        updatePlaybackState();

        // 刷新PendingIntent
        refreshPendingIntents();

        // 创建新的通知
        NotificationCompat.Builder builder = createNotificationWithProgress(title, content, largeIcon, isPlaying);
        Notification notification = builder.build();

        // Posting under the same id replaces the previous notification in place, and
        // setOnlyAlertOnce keeps these updates silent.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 更新播放状态
     */
    private void updatePlaybackState() {
        // The advertised actions decide which controls a session controller offers; seek is
        // included so onSeekTo can be reached.
        final long PLAYBACK_FLAGS = PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SEEK_TO;

        // The position is a snapshot with speed 1.0 taken at the current elapsed time, so
        // controllers can advance the displayed time themselves while playing.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(PLAYBACK_FLAGS)
                .setState(isPlaying ?
                        PlaybackStateCompat.STATE_PLAYING :
                        PlaybackStateCompat.STATE_PAUSED, lastKnownPosition, 1.0f)
                .build();

        mediaSession.setPlaybackState(playbackState);
        // Re-activated on every update so the session stays a live target for media keys.
        mediaSession.setActive(true);
    }

    /**
     * 刷新PendingIntent
     */
    private void refreshPendingIntents() {
        String packageName = context.getPackageName();

        // Request codes 0 to 4 and distinct actions give each button its own PendingIntent.
        // FLAG_UPDATE_CURRENT reuses an existing one instead of creating copies, and setPackage
        // limits delivery to this app.
        playPauseIntent = PendingIntent.getBroadcast(
                context, 0,
                new Intent(ACTION_PLAY_PAUSE).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        previousIntent = PendingIntent.getBroadcast(
                context, 1,
                new Intent(ACTION_PREVIOUS).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        nextIntent = PendingIntent.getBroadcast(
                context, 2,
                new Intent(ACTION_NEXT).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        likeIntent = PendingIntent.getBroadcast(
                context, 3,
                new Intent(ACTION_LIKE).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        lyricsIntent = PendingIntent.getBroadcast(
                context, 4,
                new Intent(ACTION_LYRICS).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 获取内容Intent
     */
    private PendingIntent getContentIntent() {
        // The launcher intent is preferred; with none, an intent named after the package is built.
        // Both then get MAIN and LAUNCHER so a tap opens the app's entry activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(context.getPackageName() + ".MAIN");
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 100 keeps this intent apart from the button broadcasts.
        return PendingIntent.getActivity(
                context, 100,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 释放资源
     */
    public void release() {
        // The session is released first and the receiver then unregistered, with an exception
        // swallowed if it is no longer registered. Pending handler work is dropped next so no
        // posted refresh runs later.
        mediaSession.setActive(false);
        mediaSession.release();

        // 注销BroadcastReceiver (自定义Action广播)
        try {
            context.unregisterReceiver(actionReceiver);
        } catch (Exception ignored) {}

        stopProgressUpdates();
        progressHandler.removeCallbacksAndMessages(null);
        // Needed because setOngoing keeps the user from swiping the notification away.
        notificationManager.cancel(NOTIFICATION_ID);

        // 清理专辑图片缓存
        if (cachedAlbumArtBitmap != null) {
            try {
                cachedAlbumArtBitmap.recycle();
            } catch (Exception ignored) {}
            cachedAlbumArtBitmap = null;
        }

        // Emptying the path makes any later cached lookup decode afresh instead of returning the
        // recycled bitmap.
        cachedAlbumArtPath = "";

        // 清理MediaPlayer资源
        cleanupOldMediaPlayer();
    }

    /**
     * 格式化时间
     */
    private String formatTime(int pos) {
        // Truncates to whole seconds, and minutes are not capped at 59, so 3725000 ms gives
        // "62:05"; the default locale chooses the digit characters.
        int second = pos / 1000;
        int min = second / 60;
        int sec = second % 60;
        Locale defaultLocale = Locale.getDefault();
        return String.format(defaultLocale, "%02d:%02d", min, sec);
    }

    /**
     * Commands arrive as short Chinese strings: 播放, 暂停, 上一首, 下一首, 点赞, or a lyrics state text from
     * getLyricsStateText. Implementers must match these exact strings.
     */
    public interface mAudSessCbListener {
        void onAudioSessionHook(String msg);
    }

    private MediaPlayer currentMediaPlayer;

    /**
     * 更新播放状态并刷新通知栏
     * @param mediaPlayer 媒体播放器
     */
    public void startPlay(MediaPlayer mediaPlayer) {
        // Does nothing without a bound ExoPlayer, and the MediaPlayer argument is not read. With a
        // bound player it updates the duration and flag, then posts a refresh to the main looper,
        // which reads playWhenReady again.
        if (exoPlayer != null) {
            try {
                // 更新时长
                totalDuration = (int) exoPlayer.getDuration();

                // 更新播放状态
                isPlaying = true;

                // 在主线程刷新通知栏
                stopProgressUpdates();
                progressHandler.post(() -> {
                    refreshNotification();
                });
            } catch (Exception e) {
            }
        }
    }
    /**
     * 清理旧的MediaPlayer资源
     */
    private void cleanupOldMediaPlayer() {
        // Only detaches listeners and drops the reference; the player itself is not released here.
        // The position is saved only if the player was still playing.
        stopProgressUpdates();
        if (currentMediaPlayer != null) {
            try {
                // 记录最后的位置
                if (currentMediaPlayer.isPlaying()) {
                    lastKnownPosition = currentMediaPlayer.getCurrentPosition();
                }

                // 清除所有回调
                currentMediaPlayer.setOnCompletionListener(null);
                currentMediaPlayer.setOnErrorListener(null);
                currentMediaPlayer.setOnPreparedListener(null);
            } catch (Exception e) {
            }

            currentMediaPlayer = null;
        }
    }

    /**
     * 暂停播放并更新通知栏
     */
    public void pausePlayback(ExoPlayer player) {
        // 保存位置并暂停
        if (player != null) {
            // Binding the player here is what makes later syncs and sendNotification read from it.
            // The refresh is posted rather than run, so it happens after this call returns and
            // after isPlaying is set false.
            try {
                lastKnownPosition = (int) player.getCurrentPosition();
                player.pause();

                // 存储ExoPlayer引用，用于后续刷新
                this.exoPlayer = player;

                // 在主线程刷新通知栏
                progressHandler.post(() -> {
                    refreshNotification();
                });
            } catch (Exception e) {
            }
        }

        // 更新播放状态
        isPlaying = false;
    }

    /**
     * 开始更新播放进度（保留旧API）
     */
    public void startProgressUpdates(MediaPlayer mediaPlayer) {
        // Only stops any running update; no new loop is started.
        stopProgressUpdates();

    }

    /**
     * 保留ExoPlayer版本（已废弃）
     */
    @Deprecated
    public void startProgressUpdates(ExoPlayer player) {
        // Binds the player for later syncs; a null player changes nothing.
        if (player != null) {
            this.exoPlayer = player;
            startProgressUpdates((MediaPlayer) null);
        }
    }

    /**
     * 停止进度更新
     */
    public void stopProgressUpdates() {
        if (isProgressUpdating) {
            progressHandler.removeCallbacks(progressRunnable);
            isProgressUpdating = false;
        }
    }

    /**
     * 刷新通知显示，重新构建通知并显示
     */
    private void refreshNotification() {
        // 先按播放器底层状态矫正展示状态，避免多入口状态漂移
        syncPlayingStateFromPlayer();
        // 刷新所有PendingIntent确保按钮可点击
        refreshPendingIntents();

        // 使用当前保存的信息重新创建并显示通知
        sendNotification(currentTitle, currentArtist, currentAlbumArtPath);
    }
}
