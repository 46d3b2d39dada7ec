/*
 * Builds the song action bottom sheet and its follow-up dialogs: play next, add to playlist,
 * share, like, download by quality, delete a download, open with, remove from a server playlist
 * and remove a played record. Server actions read the encrypted id and token from sponsor_config
 * and decrypt them with EnigmaMage. They stop with a toast when either value is missing or
 * decrypts to empty. Network work runs on plain threads or OkHttp callbacks, and results reach the
 * UI through runOnUiThread or a main-looper Handler. The song id comes from item.raw according to
 * the source type, and a sheet is skipped when the raw model does not match.
 */
package com.seltanix.rongle.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.seltanix.rongle.BmLogger
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.AddToPlaylistAdapter
import com.seltanix.rongle.adapter.DownQuality
import com.seltanix.rongle.adapter.DownQualityAdapter
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.fragment.library.LibraryDialogs
import com.seltanix.rongle.fragment.library.LibraryFragment
import com.seltanix.rongle.fragment.library.LibraryPlaylistEvents
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.fragment.player.PlayerFragment
import com.seltanix.rongle.fragment.profile.ProfilePagerAdapter
import com.seltanix.rongle.kioem.LikeSongHelper
import com.seltanix.rongle.kioem.PlayListHelper
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache
import com.seltanix.rongle.widget.ShareDialogs
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; each function takes the context it works with.
 */
object MusicOpenHelper {

    /**
     * Asks for confirmation in a bottom dialog. On confirm it dismisses the dialog and starts the
     * removal, and onRemoved runs only after the server reports success. It returns silently, with
     * no dialog, when the context is not a FragmentActivity or songId is empty.
     */
    fun confirmAndRemovePlayedRecord(
        context: Context,
        songId: String,
        route: String,
        onRemoved: (() -> Unit)? = null
    ) {
        val activity = context as? androidx.fragment.app.FragmentActivity ?: return
        if (songId.isEmpty()) return

        TipsDialogBuilder(context)
            .setTitle("移除提示")
            .setMessage("确定移除这条播放记录吗？")
            .setPosition(TipsDialogPosition.BOTTOM)
            .setIconVisible(true)
            .setCancelTextColor(ContextCompat.getColor(context, R.color.t_0))
            .setConfirmBackgroundDrawable(
                ContextCompat.getDrawable(context, R.drawable.btn_confirm)
            )
            .setNegativeButton("取消") {
                TipsOverlayManager.dismiss()
            }
            .setPositiveButton("移除") {
                TipsOverlayManager.dismiss()
                removePlayedRecord(activity, songId, route) {
                    onRemoved?.invoke()
                }
            }
            .show()
    }

    /**
     * Checks the stored login before any thread starts, so the not-logged-in and invalid-login
     * toasts appear right away on the caller's thread. A decrypt that throws is caught and becomes
     * an empty string, which takes the same invalid-login path as an empty result.
     */
    private fun removePlayedRecord(
        context: Context,
        songId: String,
        route: String,
        onSuccess: () -> Unit
    ) {
        val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val usernameEnc = sp.getString("id", null)
        val passwordEnc = sp.getString("token", null)

        if (usernameEnc.isNullOrEmpty() || passwordEnc.isNullOrEmpty()) {
            Toast.makeText(context, "未登录，无法移除播放记录", Toast.LENGTH_SHORT).show()
            return
        }

        val username = runCatching { EnigmaMage.decrypt(usernameEnc) }.getOrDefault("")
        val token = runCatching { EnigmaMage.decrypt(passwordEnc) }.getOrDefault("")
        if (username.isEmpty() || token.isEmpty()) {
            Toast.makeText(context, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        // The Detection check runs on this worker thread before any request is built. An exception
        // counts as a failed check. A failure posts a toast and ends the thread without any
        // network call.
        Thread {
            val passed = runCatching { Detection().implement(context) }.getOrDefault(false)
            if (!passed) {
                activityRunOnUiThread(context) {
                    Toast.makeText(context, "环境检测失败", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            val url = ApiConfig.requestLink("userhub/played")
            // The endpoint takes a batch: here a JSON array with one {songId, route} object. It is
            // sent as the batch_data form field next to op, user_id and token.
            val item = JSONObject().apply {
                put("songId", songId)
                put("route", route)
            }
            val batch = JSONArray().apply { put(item) }

            val body: RequestBody = FormBody.Builder()
                .add("op", "3")
                .add("user_id", username)
                .add("token", token)
                .add("batch_data", batch.toString())
                .build()

            val request = Request.Builder().url(url).post(body).build()
            // A new OkHttpClient is made for each call. enqueue returns at once and runs the
            // callbacks on OkHttp's own threads, so both callbacks route their toasts through
            // activityRunOnUiThread.
            val client = OkHttpClient()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("MusicOpenHelper", "removePlayedRecord onFailure: ${e.message}")
                    activityRunOnUiThread(context) {
                        Toast.makeText(context, "移除失败：${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // string() consumes the response body, so it is read once into responseBody
                    // and that value serves both the log line and the parsing.
                    val responseBody = response.body?.string()
                    Log.d("MusicOpenHelper", "removePlayedRecord response code=${response.code}, body=${responseBody.orEmpty()}")

                    // Success means the JSON status equals 200. When the field is absent the HTTP
                    // code is used instead, so a bare 200 response with a JSON body counts as
                    // success. An empty or null body is a failure. A body that fails to parse
                    // falls back to a text search for a status of 200.
                    val success = runCatching {
                        if (responseBody.isNullOrEmpty()) false else {
                            val json = JSONObject(responseBody)
                            json.optInt("status", response.code) == 200
                        }
                    }.getOrElse {
                        responseBody?.contains("\"status\": 200") == true
                    }

                    // onSuccess runs on the main thread and only after a successful response, so
                    // callers may update views inside it.
                    activityRunOnUiThread(context) {
                        if (success) {
                            Toast.makeText(context, "已移除播放记录", Toast.LENGTH_SHORT).show()
                            onSuccess()
                        } else {
                            Toast.makeText(context, "移除失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }.start()
    }

    /**
     * Runs block on the main thread. When context is an Activity it uses runOnUiThread, which runs
     * immediately if already on that thread. Otherwise it posts to a main-looper Handler, which
     * always queues the block for later.
     */
    fun activityRunOnUiThread(context: Context, block: () -> Unit) {
        val act = context as? Activity
        if (act != null) {
            act.runOnUiThread { block() }
        } else {
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            handler.post { block() }
        }
    }

    /**
     * Opens the song action sheet. isRonglePlaylist chooses remove-from-playlist over
     * add-to-playlist, and playlistId is read only by that removal. A non-null onDownloadsChanged
     * marks the downloads list, which swaps download for delete-download and open-with.
     * onRemoveItem is called when the row should leave the caller's list: after an unlike from the
     * favorites source, or after removal from a playlist.
     */
    @SuppressLint("SetTextI18n")
    fun show(
        context: Context,
        item: UnifiedSongItem,
        isRonglePlaylist: Boolean,
        playlistId: String?,
        onDownloadsChanged: (() -> Unit)?,
        onRemoveItem: (UnifiedSongItem) -> Unit
    ) {
        Log.d("路由返回", item.sourceType.toString())
        // LOCAL items also carry a PlayedItem. If the raw model is not the type expected for its
        // source, the whole method returns and no sheet is shown.
        val id = when (item.sourceType) {
            SourceType.SEARCH -> (item.raw as? ItemModels.SearchItem)?.id ?: return
            SourceType.PLAYED -> (item.raw as? ItemModels.PlayedItem)?.songId ?: return
            SourceType.FAVORITE -> (item.raw as? ItemModels.FavorItem)?.songId ?: return
            SourceType.LOCAL -> (item.raw as? ItemModels.PlayedItem)?.songId ?: return
        }

        val builder = TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { view ->
                val vs = view.findViewById<ViewStub>(R.id.vs)

                // The shared dialog shell holds a ViewStub. Setting its layout before inflate
                // swaps in the action menu, and a stub can be inflated only once.
                vs.layoutResource = R.layout.music_ops
                val inflated = vs.inflate()
                val name = inflated.findViewById<TextView>(R.id.name)
                val artist = inflated.findViewById<TextView>(R.id.artist)
                name.text = item.name
                artist.text = item.artist

                val likeView = inflated.findViewById<ImageView>(R.id.iv_like)
                likeView.setImageResource(R.drawable.favorite_0)
                // The tag holds the like state. It starts at 0, the async favorite check below
                // overwrites it, and the like click reads it to choose between adding and
                // removing.
                likeView.tag = 0

                // State 0 shows the outline icon tinted with t_0. Any other value shows the filled
                // icon in red, and the raw state is stored in the tag.
                LikeSongHelper.checkSongFavoriteState(context, id, item.route) { state ->
                    if (state == 0) {
                        likeView.setImageResource(R.drawable.favorite_0)
                        likeView.setColorFilter(ContextCompat.getColor(context, R.color.t_0))
                    } else {
                        likeView.setImageResource(R.drawable.favorite_1)
                        likeView.setColorFilter("#FF4242".toColorInt())
                    }
                    likeView.tag = state
                }

                val cover = inflated.findViewById<ImageView>(R.id.cover_image)
                // 先查基于 route+id 的磁盘缓存，没有则在后台请求封面地址
                val cacheKey = "${item.route}:$id"
                val cachedFile = ImageDiskCache.getInstance(context).getCachedFile(cacheKey)
                // A cached file with a non-empty path is loaded straight away. Loading happens
                // only when context is a FragmentActivity; otherwise the view keeps its current
                // image. DiskCacheStrategy.NONE stops Glide from writing its own disk copy on both
                // paths.
                if (cachedFile != null && cachedFile.absolutePath.isNotEmpty()) {
                    (context as? androidx.fragment.app.FragmentActivity)?.runOnUiThread {
                        Glide.with(cover)
                            .load(cachedFile.absolutePath)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transition(DrawableTransitionOptions.withCrossFade(200))
                            .placeholder(R.drawable.iv_load)
                            .into(cover)
                    }
                } else {
                    Thread {
                        // An existing item.cover skips the network lookup. A fetched URL is
                        // written back to item.cover, so later sheets for the same item reuse it.
                        // An empty URL leaves the cover view untouched.
                        val url = item.cover ?: CoverProvider.requestCoverUrl(item.route, id)
                        if (url.isNotEmpty()) {
                            item.cover = url
                            (context as? androidx.fragment.app.FragmentActivity)?.runOnUiThread {
                                Glide.with(cover)
                                    .load(url)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .transition(DrawableTransitionOptions.withCrossFade(200))
                                    .placeholder(R.drawable.iv_load)
                                    .into(cover)
                            }
                        }
                    }.start()
                }

                // 获取浮层布局中的 MaterialCardView
                val cardView = view.findViewById<MaterialCardView>(R.id.card_main)
                // The sheet card gets 20dp top corners and zero-radius bottom corners. At density
                // 3.0, 20dp is 60px.
                val topLeftRadius = dpToPx(20f, view.context)
                val topRightRadius = dpToPx(20f, view.context)
                val bottomRightRadius = dpToPx(0f, view.context)
                val bottomLeftRadius = dpToPx(0f, view.context)
                if (cardView != null) {
// 创建新的 ShapeAppearanceModel：上方两个角为圆角，下方两个角为直角
                    val currentShapeModel = cardView.shapeAppearanceModel
                    val newShapeModel = currentShapeModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
// 应用到 MaterialCardView
                    cardView.shapeAppearanceModel = newShapeModel
                }

                val contentRoot = view.findViewById<View>(R.id.include_content)
                val content1 = contentRoot?.findViewById<LinearLayout>(R.id.content1)
                // Play next inserts the song right after the current queue entry. When context is
                // MainActivity, it then finds the player fragment by its tag and tells it the
                // queue changed.
                content1?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    QueuePlayHelper.insertBelowCurrent(
                        context = context,
                        songId = id,
                        name = item.name,
                        artist = item.artist,
                        route = item.route
                    )
                    Toast.makeText(context, "已添加到下一首播放", Toast.LENGTH_SHORT).show()
                    (context as? MainActivity)?.supportFragmentManager
                        ?.findFragmentByTag("tag_player")
                        ?.let { frag ->
                            (frag as? PlayerFragment)?.notifyQueueUpdated()
                        }
                }


                val content2 = contentRoot?.findViewById<LinearLayout>(R.id.content2)
                // The comparison ignores case, so "rongle" also hides add-to-playlist; content2's
                // listener is removed as well as hidden.
                val isRongleSource = item.route.equals("Rongle", ignoreCase = true)
                if (isRongleSource) {
                    content2?.visibility = View.GONE
                    content2?.setOnClickListener(null)
                } else {
                    content2?.visibility = View.VISIBLE
                    content2?.setOnClickListener {
                        TipsOverlayManager.dismiss()
                        showAddPlaylist(context, item)
                    }
                }

                val content3 = contentRoot?.findViewById<LinearLayout>(R.id.content3)
                content3?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    ShareDialogs.openDialog(context, item.name, item.artist, item.route, id)
                }

                val card = inflated.findViewById<MaterialCardView>(R.id.like_card)
                // Unlike calls removeSongFromFavoritePlaylist and then resets the icon and tag.
                // Like sets the filled icon, tag 1 and the toast at once, while a worker thread
                // looks up the cover URL and posts the add call afterwards. Both branches set
                // ProfilePagerAdapter.needRefreshFavorites.
                card.setOnClickListener {
                    // A missing or non-Int tag counts as not liked, so the tap adds.
                    val like = likeView.tag as? Int ?: 0
                    if (like == 1) {
                        LikeSongHelper.removeSongFromFavoritePlaylist(context, id)
                        likeView.setImageResource(R.drawable.favorite_0)
                        likeView.setColorFilter(ContextCompat.getColor(context, R.color.t_0))
                        likeView.tag = 0
                        Toast.makeText(context, "取消喜欢成功", Toast.LENGTH_SHORT).show()
                        ProfilePagerAdapter.needRefreshFavorites = true
                        // Only the favorites list drops the row on unlike; rows from other sources
                        // stay.
                        if (item.sourceType == SourceType.FAVORITE) {
                            onRemoveItem(item)
                        }
                    } else {
                        Thread {
                            var coverUrl = ""
                            runCatching {
                                coverUrl = CoverProvider.requestCoverUrl(item.route, id)
                            }
                            val song = PlaylistSong(
                                albumId = "",
                                artist = item.artist,
                                name = item.name,
                                songId = id,
                                coverUrl = coverUrl.takeIf { it.isNotEmpty() },
                                route = item.route
                            )
                            // A throw from requestCoverUrl is swallowed, which leaves coverUrl
                            // empty, and the takeIf above turns that into null. The add itself
                            // always runs on the main looper.
                            Handler(Looper.getMainLooper()).post {
                                LikeSongHelper.addSongToFavoritePlaylist(context, song, item.route)
                            }
                        }.start()
                        likeView.setImageResource(R.drawable.favorite_1)
                        likeView.setColorFilter("#FF4242".toColorInt())
                        likeView.tag = 1
                        Toast.makeText(context, "已添加到我的喜欢", Toast.LENGTH_SHORT).show()
                        ProfilePagerAdapter.needRefreshFavorites = true
                    }
                }

                // Judging by their listeners below, content4 to content7 are download, delete
                // download, remove from playlist and open with.
                val content4 = contentRoot?.findViewById<LinearLayout>(R.id.content4)
                val content5 = contentRoot?.findViewById<LinearLayout>(R.id.content5)
                val contentRemove = contentRoot?.findViewById<LinearLayout>(R.id.content6)
                val contentRemovePlayed = contentRoot?.findViewById<LinearLayout>(R.id.content7)
                // A non-null onDownloadsChanged means the sheet lists downloaded songs. Download
                // is hidden, while delete-download and open-with are shown.
                if (onDownloadsChanged != null) {
                    content4?.visibility = View.GONE
                    content5?.visibility = View.VISIBLE
                    contentRemovePlayed?.visibility = View.VISIBLE
                } else {
                    content4?.visibility = View.VISIBLE
                    content5?.visibility = View.GONE
                    contentRemovePlayed?.visibility = View.GONE
                }

                // This runs after the route check above, so content2 is hidden in a Rongle
                // playlist and otherwise follows the route check. Only the click listener set in
                // that earlier block is kept.
                if (isRonglePlaylist) {
                    content2?.visibility = View.GONE
                    contentRemove?.visibility = View.VISIBLE
                } else {
                    content2?.visibility = if (isRongleSource) View.GONE else View.VISIBLE
                    contentRemove?.visibility = View.GONE
                }

                // Listeners are attached whatever the visibility; hidden rows simply cannot be
                // tapped.
                content4?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    showDownMusic(context, item, onDownloadsChanged)
                }

                content5?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    val act = context as? FragmentActivity
                    if (act == null) {
                        Toast.makeText(context, "无法获取 Activity 上下文，无法删除", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val confirmMessage = "确定要删除 “${item.name} - ${item.artist}” 的下载记录吗？"
                    TipsDialogBuilder(act)
                        .setTitle("删除提示")
                        .setMessage(confirmMessage)
                        .setIconVisible(true)
                        .setCancelTextColor(ContextCompat.getColor(act, R.color.t_0))
                        .setConfirmBackgroundDrawable(
                            ContextCompat.getDrawable(
                                act,
                                R.drawable.btn_confirm
                            )
                        )
                        .setNegativeButton("取消") {
                            TipsOverlayManager.dismiss()
                        }
                        .setPositiveButton("确定删除") {
                            TipsOverlayManager.dismiss()
                            // deleteDownloadedSong is called right inside the click handler.
                            // onDownloadsChanged fires only when it returns true.
                            val success =
                                MusicDowManager.deleteDownloadedSong(item.route, id)
                            Toast.makeText(
                                act.applicationContext,
                                if (success) "已删除下载" else "删除失败",
                                Toast.LENGTH_SHORT
                            ).show()
                            if (success) {
                                onDownloadsChanged?.invoke()
                            }
                        }
                        .setPosition(TipsDialogPosition.BOTTOM)
                        .show()
                }

                // Removing from a server playlist needs playlistId and the stored login. It then
                // calls PlayListHelper.removeSong inside a coroutine on the activity's
                // lifecycleScope, which is cancelled if the activity is destroyed.
                contentRemove?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    if (playlistId.isNullOrEmpty()) {
                        Toast.makeText(context, "无法获取歌单ID，无法移除", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val sp =
                        context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                    val usernameEnc = sp.getString("id", null)
                    val passwordEnc = sp.getString("token", null)
                    if (usernameEnc.isNullOrEmpty() || passwordEnc.isNullOrEmpty()) {
                        Toast.makeText(context, "未登录，无法从歌单移除", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val username = EnigmaMage.decrypt(usernameEnc)
                    val token = EnigmaMage.decrypt(passwordEnc)
                    if (username.isEmpty() || token.isEmpty()) {
                        Toast.makeText(context, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val act = context as? FragmentActivity
                    if (act == null) {
                        Toast.makeText(context, "无法获取 Activity 上下文，无法移除", Toast.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                    act.lifecycleScope.launch {
                        when (val result = PlayListHelper.removeSong(
                            username,
                            token,
                            playlistId,
                            id
                        )) {
                            is PlayListHelper.ApiResult.Success -> {
                                Toast.makeText(context, "已从歌单移除", Toast.LENGTH_SHORT).show()
                                // On success the row leaves the caller's list. The
                                // playlist-changed listener, if one is registered, receives this
                                // playlistId and the source "Rongle".
                                onRemoveItem(item)
                                LibraryPlaylistEvents.onPlaylistSongsChanged?.invoke(
                                    playlistId,
                                    "Rongle"
                                )
                            }

                            is PlayListHelper.ApiResult.Error -> {
                                // A null error message falls back to the generic failure text.
                                Toast.makeText(
                                    context,
                                    result.message ?: "从歌单移除失败",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
                contentRemovePlayed?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    // With a context that is not a FragmentActivity, the sheet closes and nothing
                    // else happens.
                    val act = context as? FragmentActivity ?: return@setOnClickListener

                    // 华为/荣耀设备提示不支持此功能
                    val isHuawei = run {
                        // MANUFACTURER and BRAND are lowercased, and null counts as empty. A match
                        // on either string, by either substring, shows the toast instead of the
                        // open-with dialog.
                        val manu = Build.MANUFACTURER?.lowercase() ?: ""
                        val brand = Build.BRAND?.lowercase() ?: ""
                        manu.contains("huawei") || manu.contains("honor") || brand.contains("huawei") || brand.contains("honor")
                    }
                    if (isHuawei) {
                        Toast.makeText(act, "当前设备暂不支持此复制功能", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    val localPath = MusicDowManager.getDownloadedLocalPath(item.route, id)
                    LibraryDialogs.showOpenWithDialog(act, localPath)
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
        builder.show()
    }

    /**
     * Opens a bottom sheet listing the user's server playlists so the song can be added to one.
     * The id is resolved as in show. For the cover it prefers the remote URL recorded with the
     * download, then item.cover, which may be null. Loading starts 500 ms after the view is built,
     * and the overlay stays fully visible until then.
     */
    @SuppressLint("SetTextI18n")
    fun showAddPlaylist(
        context: Context,
        item: UnifiedSongItem
    ) {
        Log.d("路由返回", item.sourceType.toString())
        val id = when (item.sourceType) {
            SourceType.SEARCH -> (item.raw as? ItemModels.SearchItem)?.id ?: return
            SourceType.PLAYED -> (item.raw as? ItemModels.PlayedItem)?.songId ?: return
            SourceType.FAVORITE -> (item.raw as? ItemModels.FavorItem)?.songId ?: return
            SourceType.LOCAL -> (item.raw as? ItemModels.PlayedItem)?.songId ?: return
        }

        val builder = TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMargin(0, 40, 0, 0)
            .setView(R.layout.father_dialog_ui) { view ->
                val vs = view.findViewById<ViewStub>(R.id.vs)
                // Same ViewStub shell as show, filled here with the playlist picker layout.
                vs.layoutResource = R.layout.library_dialog
                val inflated = vs.inflate()

                val cardView = view.findViewById<MaterialCardView>(R.id.card_main)
                val topLeftRadius = dpToPx(20f, view.context)
                val topRightRadius = dpToPx(20f, view.context)
                val bottomRightRadius = dpToPx(0f, view.context)
                val bottomLeftRadius = dpToPx(0f, view.context)
                if (cardView != null) {
                    val currentShapeModel = cardView.shapeAppearanceModel
                    val newShapeModel = currentShapeModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    cardView.shapeAppearanceModel = newShapeModel
                }

                // The grid gets a column count from the screen width now. loadPlaylistsForDialog
                // rebuilds it the same way when results arrive.
                val rv = inflated.findViewById<RecyclerView>(R.id.rv_playlist)
                rv.layoutManager = createGridLayoutManager(view.context)

                // The overlay is forced opaque and VISIBLE. hideLoading acts only on VISIBLE
                // views, so this lets every later hide path work.
                val loadingOverlay = inflated.findViewById<View>(R.id.loading_overlay)
                loadingOverlay.alpha = 1f
                loadingOverlay.visibility = View.VISIBLE

                val downloadedCoverRemote =
                    MusicDowManager.getDownloadedCoverRemote(item.route, id)
                val coverUrlForDialog = downloadedCoverRemote ?: item.cover
                val song = PlaylistSong(
                    albumId = "",
                    artist = item.artist,
                    name = item.name,
                    songId = id,
                    coverUrl = coverUrlForDialog,
                    route = item.route
                )
                // The dismiss lambda given to the adapter posts TipsOverlayManager.dismiss to the
                // main looper. The adapter may therefore call it from any thread, and the
                // dismissal still happens on the main thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    val currentView = view
                    loadPlaylistsForDialog(
                        currentView.context,
                        rv,
                        loadingOverlay,
                        {
                            Handler(Looper.getMainLooper()).post {
                                TipsOverlayManager.dismiss()
                            }
                        },
                        song
                    )
                }, 500)
            }.setPosition(TipsDialogPosition.BOTTOM)
        builder.show()
    }

    /**
     * Opens a bottom sheet of download qualities for the song's route. Picking one checks the id
     * and the activity, requests all-files access and starts the download with the cover URL
     * captured below.
     */
    @SuppressLint("SetTextI18n")
    fun showDownMusic(
        context: Context,
        item: UnifiedSongItem,
        onDownloadsChanged: (() -> Unit)?
    ) {
        // Same id resolution as show; a raw model that does not match returns without a sheet.
        val id = when (item.sourceType) {
            SourceType.SEARCH -> (item.raw as? ItemModels.SearchItem)?.id ?: return
            SourceType.PLAYED -> (item.raw as? ItemModels.PlayedItem)?.songId ?: return
            SourceType.FAVORITE -> (item.raw as? ItemModels.FavorItem)?.songId ?: return
            SourceType.LOCAL -> (item.raw as? ItemModels.PlayedItem)?.songId ?: return
        }
        // The cover is read once, when the sheet opens, and passed to the download as is, even
        // when it is null.
        val cover = item.cover

        val builder = TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { view ->
                val vs = view.findViewById<ViewStub>(R.id.vs)

                vs.layoutResource = R.layout.down_dialog
                val inflated = vs.inflate()


                val cardView = view.findViewById<MaterialCardView>(R.id.card_main)
                val topLeftRadius = dpToPx(20f, view.context)
                val topRightRadius = dpToPx(20f, view.context)
                val bottomRightRadius = dpToPx(0f, view.context)
                val bottomLeftRadius = dpToPx(0f, view.context)
                if (cardView != null) {
                    val currentShapeModel = cardView.shapeAppearanceModel
                    val newShapeModel = currentShapeModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                        .build()
                    cardView.shapeAppearanceModel = newShapeModel
                }

                val rv = inflated.findViewById<RecyclerView>(R.id.rv_mode)
                rv.layoutManager = LinearLayoutManager(view.context)
                // Qualities are chosen by the lowercased route: "cloud" gets seven levels,
                // "coolme" gets four, and any other route gets only "standard". Each DownQuality
                // pairs a label with the value sent as quality.
                val qualities: List<DownQuality> = when (item.route.lowercase()) {
                    "cloud" -> listOf(
                        DownQuality("标准音质", "standard"),
                        DownQuality("较高音质", "exhigh"),
                        DownQuality("无损音质", "lossless"),
                        DownQuality("Hires音质", "hires"),
                        DownQuality("沉浸环绕声", "sky"),
                        DownQuality("高清环绕声", "jyeffect"),
                        DownQuality("超清母带", "jymaster"),
                    )

                    "coolme" -> listOf(
                        DownQuality("标准音质", "128kmp3"),
                        DownQuality("较高音质", "192kmp3"),
                        DownQuality("极高音质", "320kmp3"),
                        DownQuality("无损音质", "2000kflac"),
                    )

                    else -> listOf(
                        DownQuality("标准音质", "standard"),
                    )
                }
                // keyMode is "cloud" only for the cloud route; coolme and every other route share
                // "cool".
                val keyMode = if (item.route.lowercase() == "cloud") "cloud" else "cool"
                rv.adapter =
                    DownQualityAdapter(qualities, id, keyMode) { q ->
                        Log.d(
                            "UnifyAdapter",
                            "download quality selected: route=${item.route}, songId=$id, quality=${q.value}, coverUrl=$cover"
                        )
                        // Both early returns here log and leave the sheet open, because the
                        // dismissal at the end of this handler is skipped.
                        if (id.isEmpty()) {
                            BmLogger.error("UnifyAdapter", "download failed: reason=songId_empty route=${item.route} quality=${q.value}")
                            Toast.makeText(view.context, "无法获取歌曲ID", Toast.LENGTH_SHORT).show()
                            return@DownQualityAdapter
                        }
                        // The check uses view.context rather than the context parameter, so the
                        // download depends on the context the sheet's view was created with.
                        val act = view.context as? FragmentActivity
                        if (act == null) {
                            BmLogger.error("UnifyAdapter", "download failed: reason=activity_null route=${item.route} songId=$id quality=${q.value}")
                            Toast.makeText(view.context, "无法获取 Activity 上下文", Toast.LENGTH_SHORT)
                                .show()
                            return@DownQualityAdapter
                        }
                        Toast.makeText(
                            act.applicationContext,
                            "开始下载，请稍候...",
                            Toast.LENGTH_SHORT
                        ).show()
                        // The first lambda runs when access is granted, and the second runs on
                        // denial and posts a toast. The download callback posts its result toast
                        // to the main looper. It calls onDownloadsChanged and the library reload
                        // directly, on whatever thread delivers the callback.
                        StoragePermissionUtil.ensureAllFilesAccess(act, {
                            MusicDowManager.downloadSongWithCover(
                                context = act,
                                route = item.route,
                                songId = id,
                                quality = q.value,
                                coverUrl = cover,
                                name = item.name,
                                artist = item.artist
                            ) { ok ->
                                if (!ok) {
                                    BmLogger.error(
                                        "UnifyAdapter",
                                        "download failed: reason=downloadSongWithCover_callback_false route=${item.route} songId=$id quality=${q.value} coverUrl=${cover}"
                                    )
                                }
                                val msg = if (ok) "下载完成" else "下载失败"
                                Handler(Looper.getMainLooper()).post {
                                    Toast.makeText(
                                        act.applicationContext,
                                        msg,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                if (ok) {
                                    onDownloadsChanged?.invoke()
                                    // The library fragment is looked up by its tag only when act
                                    // is a MainActivity; otherwise no reload happens.
                                    val libFrag =
                                        (act as? MainActivity)?.supportFragmentManager?.findFragmentByTag(
                                            "tag_library"
                                        )
                                    (libFrag as? LibraryFragment)?.reloadDownloadedMusicFromOutside()
                                }
                            }
                        }, {
                            BmLogger.error(
                                "UnifyAdapter",
                                "download failed: reason=storage_permission_denied route=${item.route} songId=$id quality=${q.value}"
                            )
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(
                                    act.applicationContext,
                                    "未授予存储权限，无法下载",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                        // Runs once ensureAllFilesAccess returns and does not wait for the
                        // download to finish.
                        TipsOverlayManager.dismiss()
                    }
            }.setPosition(TipsDialogPosition.BOTTOM)
        builder.show()
    }

    /**
     * Fetches the user's playlists from userhub/playlistinfo and fills rv with an
     * AddToPlaylistAdapter bound to song and dismissDialog. Each failure hides the overlay without
     * animation and shows a toast. Success swaps in the adapter and fades the overlay out. UI
     * updates happen only when context is a FragmentActivity.
     */
    private fun loadPlaylistsForDialog(
        context: Context,
        rv: RecyclerView,
        loadingOverlay: View,
        dismissDialog: () -> Unit,
        song: PlaylistSong
    ) {
        // Everything up to enqueue is inside runCatching, so an exception thrown before the
        // request is sent (for example from decrypt) is caught, hides the overlay and shows a toast.
        runCatching {
            val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val act = context as? FragmentActivity
            val usernameEnc = sp.getString("id", null)
            val passwordEnc = sp.getString("token", null)

            if (usernameEnc.isNullOrEmpty() || passwordEnc.isNullOrEmpty()) {
                act?.runOnUiThread {
                    hideLoading(loadingOverlay, withAnim = false)
                    Toast.makeText(context, "未登录，无法加载歌单", Toast.LENGTH_SHORT).show()
                }
                // runCatching is inline, so this return leaves loadPlaylistsForDialog itself and
                // skips the onFailure handler.
                return
            }

            val username = EnigmaMage.decrypt(usernameEnc)
            val token = EnigmaMage.decrypt(passwordEnc)
            if (username.isEmpty() || token.isEmpty()) {
                act?.runOnUiThread {
                    hideLoading(loadingOverlay, withAnim = false)
                    Toast.makeText(context, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
                }
                return
            }

            val url = ApiConfig.requestLink("userhub/playlistinfo")
            val body: RequestBody = FormBody.Builder()
                .add("user_id", username)
                .add("token", token)
                .build()
            val req = Request.Builder().url(url).post(body).build()
            val client = OkHttpClient()

            client.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    (context as? FragmentActivity)?.runOnUiThread {
                        hideLoading(loadingOverlay, withAnim = false)
                        Toast.makeText(context, "加载歌单失败", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val bodyStr = response.body?.string()
                    if (bodyStr.isNullOrEmpty()) {
                        (context as? FragmentActivity)?.runOnUiThread {
                            hideLoading(loadingOverlay, withAnim = false)
                            Toast.makeText(context, "加载歌单失败", Toast.LENGTH_SHORT).show()
                        }
                        return
                    }

                    runCatching {
                        val json = JSONObject(bodyStr)
                        // optInt gives 0 for a missing status, so a body without one is treated as
                        // a failure.
                        if (json.optInt("status") != 200) {
                            (context as? FragmentActivity)?.runOnUiThread {
                                hideLoading(loadingOverlay, withAnim = false)
                                Toast.makeText(context, "加载歌单失败", Toast.LENGTH_SHORT).show()
                            }
                            // Because runCatching is inline, this return exits onResponse, so the
                            // onFailure toast below does not also appear.
                            return
                        }

                        val daten = json.optJSONObject("daten")
                        // A missing daten object and a missing list both become an empty array and
                        // lead to the no-playlist toast.
                        val arr = daten?.optJSONArray("list") ?: JSONArray()
                        if (arr.length() == 0) {
                            (context as? FragmentActivity)?.runOnUiThread {
                                hideLoading(loadingOverlay, withAnim = false)
                                Toast.makeText(context, "暂无可用歌单", Toast.LENGTH_SHORT).show()
                            }
                            return
                        }

                        val playlists = mutableListOf<PlaylistItem>()
                        for (i in 0 until arr.length()) {
                            // Entries that are not objects are skipped. Missing fields become 0 or
                            // empty strings through the opt calls, except route, which is null
                            // when absent.
                            val it = arr.optJSONObject(i) ?: continue
                            val id = it.optLong("id")
                            val pid = it.optString("playlist_id")
                            val name = it.optString("name")
                            val songCount = it.optInt("song_count")
                            val source = it.optString("source")
                            val cover = it.optString("cover")
                            val path = it.optString("route", null)
                            val privacyStatus = it.optString("privacy_status")
                            // Entries carrying the fixed favorites title are left out. If every
                            // entry is left out, the grid shows empty instead of the no-playlist
                            // toast.
                            if (name == "我的喜欢") continue
                            playlists.add(
                                PlaylistItem(
                                    id,
                                    pid,
                                    name,
                                    songCount,
                                    source,
                                    cover,
                                    path,
                                    privacyStatus
                                )
                            )
                        }

                        (context as? FragmentActivity)?.runOnUiThread {
                            rv.layoutManager = createGridLayoutManager(context)
                            rv.adapter = AddToPlaylistAdapter(
                                items = playlists,
                                song = song,
                                dismissDialog = dismissDialog
                            )
                            // The adapter swap and the fade run together on the UI thread; this is
                            // the only hide that animates.
                            hideLoading(loadingOverlay, withAnim = true)
                        }
                    }.onFailure {
                        (context as? FragmentActivity)?.runOnUiThread {
                            hideLoading(loadingOverlay, withAnim = false)
                            Toast.makeText(context, "加载歌单失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }.onFailure {
            (context as? FragmentActivity)?.runOnUiThread {
                hideLoading(loadingOverlay, withAnim = false)
                Toast.makeText(context, "加载歌单失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Does nothing for a null or already hidden view, so repeated calls are harmless. The animated
     * path fades alpha to 0 over 200 ms, then sets GONE and restores alpha to 1 so the view is
     * opaque if it is shown again. The immediate path does both at once.
     */
    private fun hideLoading(view: View?, withAnim: Boolean) {
        if (view == null) return
        if (view.visibility != View.VISIBLE) return
        if (withAnim) {
            view.animate().alpha(0f).setDuration(200).withEndAction {
                view.visibility = View.GONE
                view.alpha = 1f
            }.start()
        } else {
            view.alpha = 1f
            view.visibility = View.GONE
        }
    }

    /**
     * The column count is the screen width divided by 108dp in pixels, truncated and then clamped
     * to 3..5. For example, 1080px at density 3.0 gives 1080 / 324 = 3.33, so 3 columns. 1600px at
     * density 2.0 gives 1600 / 216 = 7.4, which is clamped to 5.
     */
    fun createGridLayoutManager(context: Context): GridLayoutManager {
        val dm = context.resources.displayMetrics
        val itemWidthDp = 108f
        val itemWidthPx = dpToPx(itemWidthDp, context)
        val columns = (dm.widthPixels / itemWidthPx).toInt().coerceAtLeast(1).coerceIn(3, 5)
        return GridLayoutManager(context, columns)
    }
}

/**
 * Multiplies by the display density without rounding; 20dp at density 2.75 gives 55.0px.
 */
internal fun dpToPx(dp: Float, context: Context): Float {
    return dp * context.resources.displayMetrics.density
}
