/*
 * Runs a lyric overlay window drawn over other apps, with playback buttons, a lock button and a
 * panel for lyric size and colour. The view is inflated once per instance and reused: show adds it
 * to the WindowManager and hide removes it. lock and forceUnlock flip FLAG_NOT_TOUCHABLE and the
 * controls on the same params object. Each layout update checks showing first, since the view is
 * attached only between show and hide. Playback state arrives through one Player.Listener
 * registered on the first show, and reloadLyrics loads the current song's cover and lyric.
 */
package com.seltanix.rongle.floating

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.media3.common.Player
import com.bumptech.glide.Glide
import com.seltanix.rongle.R
import com.seltanix.rongle.databinding.SuspensionPlayerBinding
import com.seltanix.rongle.service.MusicNotification.LYRICS_STATE_LOCKED
import com.seltanix.rongle.toolkit.musickit.PlaybackNavigator
import com.seltanix.rongle.toolkit.musickit.TrappedRabbit
import com.seltanix.rongle.util.LrcStyleManager
import com.seltanix.rongle.util.LyricFetcher
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.SongStorageManager
import java.io.File

/**
 * 悬浮歌词窗口（系统悬浮窗）：双行歌词 + 上一首/播放暂停/下一首、锁定、字号与颜色设置。
 * 锁定后窗口不再接收触摸，只显示歌词。由 MusicPlayerManager 在主线程创建并控制显示。
 */
class SuspensionPlayerWindow(context: Context) {

    private val appContext = context.applicationContext
    private val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * The app theme is wrapped around the application context so that themed attributes in the
     * layout resolve.
     */
    private val binding = SuspensionPlayerBinding.inflate(
        LayoutInflater.from(ContextThemeWrapper(appContext, R.style.Theme_rongle))
    )
    private val density = appContext.resources.displayMetrics.density
    /**
     * The window is full width and content height. It uses TYPE_APPLICATION_OVERLAY from Android O
     * and TYPE_PHONE before that. FLAG_NOT_FOCUSABLE leaves key input with whatever is underneath,
     * and TRANSLUCENT lets the card's transparency show.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // Starts 160 dp below the top edge, for example 440 px at density 2.75; enableDrag changes
        // this value.
        y = (160 * density).toInt()
    }
    private var showing = false
    private var listening = false
    private var locked = false
    /**
     * Captured before lock can make the card transparent, so forceUnlock can restore the layout's
     * own colour.
     */
    private val cardColor = binding.root.cardBackgroundColor

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            binding.playPause.setImageResource(if (isPlaying) R.drawable.suspension_pause else R.drawable.suspension_play)
            // The lyric view only follows the player here: start() on a playing player and pause()
            // on a paused one leave playback as it is.
            if (isPlaying) binding.artist.start() else binding.artist.pause()
        }
    }

    init {
        val lyricView = binding.artist
        lyricView.setLyricTextSize(LrcStyleManager.getFloatingTextSizePx(appContext))
        lyricView.setPrimaryColor(LrcStyleManager.getFloatingPrimaryColor(appContext))

        binding.previous.setOnClickListener { PlaybackNavigator.playPrevious(appContext) }
        binding.next.setOnClickListener { PlaybackNavigator.playNext(appContext) }
        binding.playPause.setOnClickListener {
            if (MusicPlayerManager.isPlaying()) MusicPlayerManager.pause() else MusicPlayerManager.resume()
        }
        binding.lockLayout.setImageResource(R.drawable.suspension_lock_0)
        // The lock button only sends LYRICS_STATE_LOCKED to MusicPlayerManager; it does not call
        // lock() itself.
        binding.lockLayout.setOnClickListener { MusicPlayerManager.setLyricsState(LYRICS_STATE_LOCKED) }
        binding.bottomSettings.setOnClickListener {
            binding.styleLayout.visibility = if (binding.styleLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        binding.btnTextDecrease.setOnClickListener {
            // The step is computed from the size LrcStyleManager returns, not from the view, and
            // floored at 24. For example, 26 minus 4 gives 22, which is raised to 24.
            lyricView.setLyricTextSize((LrcStyleManager.getFloatingTextSizePx(appContext) - 4f).coerceAtLeast(24f))
        }
        binding.btnTextIncrease.setOnClickListener {
            // Capped at 120: for example, 118 plus 4 gives 122, which is lowered to 120.
            lyricView.setLyricTextSize((LrcStyleManager.getFloatingTextSizePx(appContext) + 4f).coerceAtMost(120f))
        }
        val swatchSize = (28 * density).toInt()
        // Adds one 28 dp square per SWATCHES entry, each with an 8 dp end margin, that applies its
        // colour to the lyric view when tapped.
        SWATCHES.forEach { color ->
            binding.colorContainer.addView(View(appContext).apply {
                setBackgroundColor(color)
                setOnClickListener { lyricView.setPrimaryColor(color) }
            }, LinearLayout.LayoutParams(swatchSize, swatchSize).apply { marginEnd = (8 * density).toInt() })
        }
        binding.styleLayout.visibility = View.GONE
        enableDrag()
    }

    /** Vertical drag of the whole window while unlocked. */
    @SuppressLint("ClickableViewAccessibility")
    private fun enableDrag() {
        var downRawY = 0f
        var downY = 0
        binding.contentLayout.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // rawY is measured on the screen, so the offset stays correct while the window
                // moves under the finger.
                MotionEvent.ACTION_DOWN -> { downRawY = event.rawY; downY = params.y }
                MotionEvent.ACTION_MOVE -> {
                    // Clamped at 0 so the window cannot rise above the top. For example, downY 440
                    // and a 500 px upward drag give -60, which is stored as 0.
                    params.y = (downY + (event.rawY - downRawY)).toInt().coerceAtLeast(0)
                    if (showing) windowManager.updateViewLayout(binding.root, params)
                }
            }
            // Returning true consumes ACTION_DOWN, which keeps the later MOVE events coming to
            // this listener.
            true
        }
    }

    fun show() {
        if (showing) return
        windowManager.addView(binding.root, params)
        showing = true
        // A player is attached only if MusicPlayerManager already holds one.
        MusicPlayerManager.player?.let { binding.artist.setPlayer(it) }
        // Kept for the window's lifetime, so the lyric polling stops whenever playback pauses.
        if (!listening) MusicPlayerManager.addListener(playerListener).also { listening = true }
        // The listener reports only changes, so the current state is pushed once here to set the
        // icon and start or pause the lyric view.
        playerListener.onIsPlayingChanged(MusicPlayerManager.isPlaying())
        reloadLyrics()
    }

    fun hide() {
        if (!showing) return
        windowManager.removeView(binding.root)
        showing = false
    }

    /** Lyrics only: touches pass through to whatever is below. */
    fun lock() {
        if (locked) return
        locked = true
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        binding.controlLayout.visibility = View.GONE
        // The style panel is hidden as well, and forceUnlock does not reopen it; it stays closed
        // until bottomSettings is tapped.
        binding.styleLayout.visibility = View.GONE
        binding.root.setCardBackgroundColor(Color.TRANSPARENT)
        if (showing) windowManager.updateViewLayout(binding.root, params)
    }

    fun unlock() {
        if (locked) forceUnlock()
    }

    /** Restores touch and controls whatever the window believes its state is. */
    fun forceUnlock() {
        locked = false
        // Clears only FLAG_NOT_TOUCHABLE and leaves FLAG_NOT_FOCUSABLE and any other flags set.
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        binding.controlLayout.visibility = View.VISIBLE
        binding.root.setCardBackgroundColor(cardColor)
        if (showing) windowManager.updateViewLayout(binding.root, params)
    }

    /** Loads the current song's cover and lyric file (fetching the lyric when none is stored). */
    fun reloadLyrics() {
        // Only the first entry of Present.json is read. No entry, or an empty songId, clears the
        // lyric view and leaves the cover as it was.
        val song = SongStorageManager.getInstance(appContext).getSongs("Present.json", "PresentData").firstOrNull()
        val lyricView = binding.artist
        if (song == null || song.songId.isEmpty()) {
            lyricView.setLrcFile("")
            return
        }
        // A blank route falls back to default for the lyric lookups, while the cover lookup below
        // uses its own fallback literal.
        val route = song.route.ifEmpty { "default" }
        // An empty cover URL becomes null, so Glide has no image to load and shows album_image.
        Glide.with(appContext)
            .load(TrappedRabbit.getCoverUrl(song.route.ifEmpty { "CoolMe" }, song.songId, appContext).ifEmpty { null })
            .placeholder(R.drawable.album_image).error(R.drawable.album_image)
            .into(binding.ivCover)
        val localPath = LyricFetcher.getLocalLyricPath(appContext, route, song.songId)
        // A stored lyric file is used first. A local song without one gets an empty lyric and no
        // network fetch.
        if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
            lyricView.setLrcFile(localPath)
        } else if (route.equals("local", true)) {
            lyricView.setLrcFile("")
        } else {
            lyricView.showLoading()
            // The fetch completes later; a null path from it also clears the lyric view.
            LyricFetcher.fetchAndStoreLyric(appContext, route, song.songId, song.songName, song.songArtist)
                .thenAccept { path -> lyricView.setLrcFile(path ?: "") }
        }
    }

    private companion object {
        val SWATCHES = intArrayOf(
            Color.WHITE, Color.parseColor("#FFD700"), Color.parseColor("#00FFFF"),
            Color.parseColor("#FF6B9D"), Color.parseColor("#1DB954")
        )
    }
}
