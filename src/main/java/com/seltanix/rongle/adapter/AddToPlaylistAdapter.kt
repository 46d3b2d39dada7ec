/*
 * Shows the user's playlists in a RecyclerView and, when one is tapped, adds the single song held
 * by the adapter to that playlist. onBindViewHolder fills each row with name, song count, a sharp
 * and a blurred cover and a source icon, then sends clicks through a shared debounce into
 * addSongToPlaylist. That method reads the stored id and token, decrypts them, and launches a
 * coroutine in the context's lifecycle scope. The coroutine fetches a cover URL on the IO
 * dispatcher, builds a JSON song record and sends it through PlayListHelper.addSongs. On success
 * it fires LibraryPlaylistEvents.onPlaylistSongsChanged, and after either outcome it calls
 * dismissDialog.
 */
package com.seltanix.rongle.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.library.LibraryPlaylistEvents
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.kioem.PlayListHelper
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.util.EnigmaMage

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * items supplies the rows, song is the one record every row adds, and dismissDialog is called once
 * an add request has returned.
 */
class AddToPlaylistAdapter(
    private val items: List<PlaylistItem>,
    private val song: PlaylistSong,
    private val dismissDialog: () -> Unit
) :
    RecyclerView.Adapter<AddToPlaylistAdapter.AddPlaylistViewHolder>() {

    /**
     * Shared by all rows, so a quick tap on one row also blocks a tap on another; starting at 0
     * lets the first click through.
     */
    private var lastClickTime = 0L
    private val clickInterval = 300L

    // Returns true when the click comes too soon after the last accepted one
    private fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Example: the last accepted click was at 1000 ms and a click comes at 1200 ms, so 200 <
        // 300 and it is rejected without moving lastClickTime; a click at 1310 ms is then
        // accepted.
        val isFast = currentTime - lastClickTime < clickInterval
        if (!isFast) lastClickTime = currentTime
        return isFast
    }

    class AddPlaylistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBg: ImageView = itemView.findViewById(R.id.iv_bg)
        val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_avatar0)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_playlistTitle)
        val tvCount: TextView = itemView.findViewById(R.id.tv_playlistCount)
        val ivRoute: ImageView = itemView.findViewById(R.id.iv_route)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddPlaylistViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recent_playlist, parent, false)
        return AddPlaylistViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddPlaylistViewHolder, position: Int) {
        val item = items[position]
        holder.tvTitle.text = item.name
        // A TextView only runs a marquee while selected, so this matters only if the layout sets
        // marquee ellipsizing.
        holder.tvTitle.isSelected = true
        holder.tvCount.text = "总${item.songCount}首"

        if (!item.cover.isNullOrEmpty()) {
            // Both loads skip Glide's disk cache, so each bind fetches the cover again unless it
            // is still in memory.
            Glide.with(holder.itemView)
                .load(item.cover)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(holder.ivCover)

            Glide.with(holder.itemView)
                .load(item.cover)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 8))
                    .placeholder(R.drawable.bm_zhan)
                    .error(R.drawable.bm_zhan))
                .into(holder.ivBg)
        } else {
            // Clearing cancels any load left on a recycled holder, which could otherwise finish
            // later and overwrite the placeholder set below.
            Glide.with(holder.itemView).clear(holder.ivCover)
            Glide.with(holder.itemView).clear(holder.ivBg)
            holder.ivCover.setImageResource(R.drawable.bm_zhan)
            holder.ivBg.setImageResource(R.drawable.bm_zhan)
        }

        // The source is lowercased, so "CoolMe" and "coolme" both match; a null or unknown source
        // hides the icon but keeps its space.
        when (item.source?.lowercase()) {
            "coolme" -> {
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.coolme_icon)
            }
            "rongle" -> {
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.rongle_icon)
            }
            "cloud" -> {
                holder.ivRoute.visibility = View.VISIBLE
                holder.ivRoute.setImageResource(R.drawable.cloud_icon)
            }
            else -> holder.ivRoute.visibility = View.INVISIBLE
        }

        // The listener captures this bind's item, so a recycled holder always acts on the row it
        // currently shows.
        holder.itemView.setOnClickListener {
            if (isFastClick()) return@setOnClickListener
            val context = holder.itemView.context
            addSongToPlaylist(context, item)
        }
    }

    override fun getItemCount(): Int = items.size

    private fun addSongToPlaylist(context: Context, item: PlaylistItem) {
        try {
            val sharedPref = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val userId = sharedPref.getString("id", null)
            val token = sharedPref.getString("token", null)

            // Both values must be present before any decryption or network work starts.
            if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
                Log.w("PlaylistAddSong", "No login info found, skip playlistaddsong")
                Toast.makeText(context, "未登录，无法添加到歌单", Toast.LENGTH_SHORT).show()
                return
            }

            val decryptedUser = EnigmaMage.decrypt(userId)
            val decryptedToken = EnigmaMage.decrypt(token)
            // An empty result from decrypt is treated as a failure.
            if (decryptedUser.isEmpty() || decryptedToken.isEmpty()) {
                Log.w("PlaylistAddSong", "Decrypt login info failed, skip playlistaddsong")
                Toast.makeText(context, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
                return
            }

            // Only works when the item view's own context is a LifecycleOwner; otherwise the add
            // is abandoned with a toast.
            val lifecycleOwner = context as? LifecycleOwner ?: run {
                Toast.makeText(context, "无法获取生命周期，添加失败", Toast.LENGTH_SHORT).show()
                return
            }
            lifecycleOwner.lifecycleScope.launch {
                // The song's own route wins, then the playlist's source, then an empty string;
                // this route is used for the cover lookup and stored in the payload.
                val route = song.route ?: item.source ?: ""
                // Cover lookup runs off the main thread
                val imgValue = withContext(Dispatchers.IO) {
                    CoverProvider.requestCoverUrl(route, song.songId)
                }
                val songJson = JSONObject().apply {
                    put("song_id", song.songId)
                    put("name", song.name)
                    put("artist", song.artist)
                    put("route", route)
                    put("img", imgValue)
                }
                Log.d("PlaylistAddSong", "songs payload: ${songJson}")
                // Called from the lifecycle scope's coroutine, so the toasts below run on that
                // scope's dispatcher.
                val result = PlayListHelper.addSongs(
                    userId = decryptedUser,
                    playlistId = item.playlistId,
                    songs = songJson.toString(),
                    token = decryptedToken
                )
                when (result) {
                    is PlayListHelper.ApiResult.Success -> {
                        Toast.makeText(context, "已添加到歌单", Toast.LENGTH_SHORT).show()
                        // The fallback here is "Rongle", not the empty string used for route, so
                        // listeners always receive a non-null source.
                        val src = item.source ?: "Rongle"
                        LibraryPlaylistEvents.onPlaylistSongsChanged?.invoke(item.playlistId, src)
                    }
                    is PlayListHelper.ApiResult.Error -> {
                        Toast.makeText(context, result.message ?: "添加到歌单失败", Toast.LENGTH_SHORT).show()
                    }
                }
                // Runs after both success and error, so the dialog closes whatever the result.
                dismissDialog()
            }
        } catch (e: Exception) {
            // Only errors thrown before launch returns reach this catch; they are logged with no
            // toast.
            Log.e("PlaylistAddSong", "Exception: ${e.message}")
        }
    }
}
