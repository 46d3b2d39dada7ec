/*
 * Shared helpers for a music player screen: time formatting and seeking through
 * MusicPlayerManager, reading the first stored "Present" song, wiring a favorite toggle button,
 * and filling a now-playing card with optional secondary views. The favorite button keeps its
 * state in its view tag. That tag is set by LikeSongHelper's asynchronous check and flipped on
 * each click. Cover loading runs on the lifecycle scope's IO dispatcher and resolves a local file,
 * a cached file or a remote URL. It then switches to Main to pass the path to the caller and load
 * it with Glide, while coverJobs keeps one job per cover view so a newer request cancels the older
 * one.
 */
package com.seltanix.rongle.fragment.player

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.fragment.profile.ProfilePagerAdapter
import com.seltanix.rongle.kioem.LikeSongHelper
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.ElasticAnimator
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import jp.wasabeef.glide.transformations.BlurTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.WeakHashMap

object PlayerGadget {

    /**
     * Keys are held weakly, so an entry can go away once its ImageView is collected. Cancelling
     * the stored job keeps a slower, earlier cover load from overwriting the cover of a newer
     * song.
     */
    private val coverJobs = WeakHashMap<ImageView, Job>()

    /**
     * Zero or negative input gives "00:00", and leftover milliseconds are dropped. Minutes are not
     * wrapped into hours: 3,725,000 ms is 3725 s, which formats as "62:05".
     */
    fun formatTime(ms: Long): String {
        if (ms <= 0) return "00:00"
        val totalSec = ms / 1000
        val m = totalSec / 60
        val s = totalSec % 60
        return String.format("%02d:%02d", m, s)
    }

    /**
     * Does nothing while the duration is unknown (zero or less). The target is clamped only at the
     * end: position 170,000 plus 15,000 with a duration of 180,000 seeks to 180,000.
     */
    fun seekBy(offsetMs: Long) {
        val duration = MusicPlayerManager.getDuration()
        if (duration <= 0) return
        val pos = MusicPlayerManager.getCurrentPosition() + offsetMs
        MusicPlayerManager.seekTo(pos.coerceAtMost(duration))
    }

    /**
     * Returns the first song stored under the "Present.json" and "PresentData" pair, or null when
     * that list is empty.
     */
    fun getCurrentPresentSong(context: Context): Song? =
        SongStorageManager.getInstance(context)
            .getSongs("Present.json", "PresentData")
            .firstOrNull()

    fun bindFavoriteButton(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        favoriteButton: ImageView,
        currentSong: Song
    ) {
        val songId = currentSong.songId
        // An empty route falls back to "CoolMe" for the LikeSongHelper and CoverProvider calls,
        // but the PlaylistSong still receives the unmodified currentSong.route.
        val route = currentSong.route.ifEmpty { "CoolMe" }

        // The button tag holds the favorite state: 1 means favorited
        fun setIcon(state: Int) {
            favoriteButton.setImageResource(if (state == 1) R.drawable.favorite_1 else R.drawable.favorite_0)
            favoriteButton.setColorFilter(
                if (state == 1) Color.parseColor("#FF4242")
                else ContextCompat.getColor(context, R.color.t_0)
            )
            favoriteButton.tag = state
        }

        // The same button is rebound for each song, and a local song leaves it disabled and
        // dimmed, so these three values are reset first.
        favoriteButton.isEnabled = true
        favoriteButton.isClickable = true
        favoriteButton.alpha = 1f

        // A local song gets the grey not-favorited look, tag 0, half alpha and no click listener.
        // It returns before any favorite lookup is made.
        if (currentSong.route.equals("local", ignoreCase = true)) {
            favoriteButton.setImageResource(R.drawable.favorite_0)
            favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.t_0))
            favoriteButton.tag = 0
            favoriteButton.isEnabled = false
            favoriteButton.isClickable = false
            favoriteButton.alpha = 0.5f
            favoriteButton.setOnClickListener(null)
            return
        }

        // Shows not-favorited until the checkSongFavoriteState callback applies the real state
        // through setIcon.
        favoriteButton.setImageResource(R.drawable.favorite_0)
        favoriteButton.tag = 0

        LikeSongHelper.checkSongFavoriteState(context, songId, route) { state -> setIcon(state) }

        favoriteButton.setOnClickListener {
            // The tag is always written as an Int by setIcon or the lines above, so comparing it
            // with 1 reads the current state.
            if (favoriteButton.tag == 1) {
                LikeSongHelper.removeSongFromFavoritePlaylist(context, songId)
                setIcon(0)
                ProfilePagerAdapter.needRefreshFavorites = true
                ElasticAnimator.start(favoriteButton)
                Toast.makeText(context, "取消喜欢成功", Toast.LENGTH_SHORT).show()
            } else {
                // The icon, refresh flag and toast change at once, before the song is actually
                // added. The cover URL is fetched on IO, and any exception turns it into an empty
                // string and then a null cover. The add call itself runs back on Main.
                setIcon(1)
                ProfilePagerAdapter.needRefreshFavorites = true
                ElasticAnimator.start(favoriteButton)
                Toast.makeText(context, "已添加到我的喜欢", Toast.LENGTH_SHORT).show()
                lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val coverUrl = try { CoverProvider.requestCoverUrl(route, songId) } catch (_: Exception) { "" }
                    val pSong = PlaylistSong(
                        "", currentSong.songArtist, currentSong.songName,
                        songId, coverUrl.ifEmpty { null }, currentSong.route
                    )
                    withContext(Dispatchers.Main) {
                        LikeSongHelper.addSongToFavoritePlaylist(context, pSong, route)
                    }
                }
            }
        }
    }

    /**
     * Looks up the name, artist, cover_image and cover_bg children of secondaryRoot. When
     * secondaryRoot is null, every secondary view is null and only the card is updated.
     */
    fun updateNowPlayingViews(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        cardView: View,
        cardCover: ImageView,
        cardName: TextView,
        cardArtist: TextView,
        typeIcon: ImageView,
        coverSizePx: Int,
        secondaryRoot: View?,
        currentSong: Song,
        onCoverPath: (String) -> Unit
    ) {
        updateNowPlayingViews(
            context = context,
            lifecycleOwner = lifecycleOwner,
            cardView = cardView,
            cardCover = cardCover,
            cardName = cardName,
            cardArtist = cardArtist,
            typeIcon = typeIcon,
            coverSizePx = coverSizePx,
            secondaryName = secondaryRoot?.findViewById(R.id.name),
            secondaryArtist = secondaryRoot?.findViewById(R.id.artist),
            secondaryCover = secondaryRoot?.findViewById(R.id.cover_image),
            secondaryCoverBg = secondaryRoot?.findViewById(R.id.cover_bg),
            currentSong = currentSong,
            onCoverPath = onCoverPath
        )
    }

    fun updateNowPlayingViews(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        cardView: View,
        cardCover: ImageView,
        cardName: TextView,
        cardArtist: TextView,
        typeIcon: ImageView,
        coverSizePx: Int,
        secondaryName: TextView?,
        secondaryArtist: TextView?,
        secondaryCover: ImageView?,
        secondaryCoverBg: ImageView?,
        currentSong: Song,
        onCoverPath: (String) -> Unit
    ) {
        // Layout params are reassigned only when the height differs from coverSizePx, so repeated
        // calls with the same size request no new layout.
        cardView.layoutParams?.let { lp -> if (lp.height != coverSizePx) { lp.height = coverSizePx; cardView.layoutParams = lp } }
        cardCover.layoutParams?.let { lp -> if (lp.height != coverSizePx) { lp.height = coverSizePx; cardCover.layoutParams = lp } }
        if (cardCover.scaleType != ImageView.ScaleType.CENTER_CROP)
            cardCover.scaleType = ImageView.ScaleType.CENTER_CROP

        cardName.text = currentSong.songName; cardName.isSelected = true
        cardArtist.text = currentSong.songArtist; cardArtist.isSelected = true
        secondaryName?.text = currentSong.songName; secondaryName?.isSelected = true
        secondaryArtist?.text = currentSong.songArtist; secondaryArtist?.isSelected = true
        // The route is matched case-insensitively. An empty or unknown route shows rongle_icon.
        typeIcon.setImageResource(when (currentSong.route.lowercase()) {
            "coolme" -> R.drawable.coolme_icon; "cloud" -> R.drawable.cloud_icon
            "local" -> R.drawable.local; else -> R.drawable.rongle_icon
        })

        coverJobs[cardCover]?.cancel()
        coverJobs[cardCover] = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val isLocal = currentSong.route.equals("local", true)
            // A local cover is read from <external files dir, or filesDir when that is
            // null>/.AudioFlie/LocalCove/audio_<songId>. It is used only if it exists, is a
            // regular file and is not empty.
            val cover: String? = if (isLocal) {
                val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, ".AudioFlie")
                val f = File(File(dir, "LocalCove"), "audio_${currentSong.songId}")
                if (f.exists() && f.isFile && f.length() > 0L) f.absolutePath else null
            } else {
                // The key joins the raw route and the id, for example "cloud:123". A cached file
                // that is still valid is used directly. Otherwise the URL is requested, and the
                // cover is cached only when the cover setting equals 1. After caching, the cached
                // file path replaces the URL only if the file is already present. An empty URL
                // becomes null.
                val cacheKey = "${currentSong.route}:${currentSong.songId}"
                val cache = ImageDiskCache.getInstance(context)
                val enabled = AppSettingsManager.getCoverConfig(context) == 1
                val cached = cache.getCachedFile(cacheKey)
                if (cached != null && cache.isCachedAndValid(cacheKey)) cached.absolutePath else {
                    var u = CoverProvider.requestCoverUrl(currentSong.route.ifEmpty { "CoolMe" }, currentSong.songId)
                    if (u.isNotEmpty() && enabled) { cache.cacheSingleAsync(mapOf(cacheKey to u)); u = cache.getCachedFile(cacheKey)?.absolutePath ?: u }
                    u.ifEmpty { null }
                }
            }
            // On Main, the caller receives the path before Glide loads it into the card, then into
            // the blurred background (radius 80, sampling 18) and the secondary cover. Each of
            // these loads skips Glide's own disk cache.
            if (!cover.isNullOrEmpty()) withContext(Dispatchers.Main) {
                onCoverPath(cover)
                Glide.with(cardCover).load(cover).diskCacheStrategy(DiskCacheStrategy.NONE).transition(DrawableTransitionOptions.withCrossFade(200)).into(cardCover)
                secondaryCoverBg?.let {
                    Glide.with(it).load(cover).diskCacheStrategy(DiskCacheStrategy.NONE).apply(RequestOptions.bitmapTransform(BlurTransformation(80, 18)))
                        .transition(DrawableTransitionOptions.withCrossFade(200)).into(it)
                }
                secondaryCover?.let {
                    Glide.with(it).load(cover).diskCacheStrategy(DiskCacheStrategy.NONE).transition(DrawableTransitionOptions.withCrossFade(200)).into(it)
                }
            } else if (isLocal) withContext(Dispatchers.Main) {
                cardCover.setImageResource(R.drawable.local)
                secondaryCover?.setImageResource(R.drawable.local)
            }
        }
    }
}
