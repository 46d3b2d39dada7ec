/*
 * Shows a playlist's detail panel in a right-side overlay and drives its song list, header and
 * action buttons. The companion's showPanel inflates include_details into a tips dialog, binds it,
 * builds the panel and calls onViewCreated; dismissing the dialog calls onDestroyView.
 * onViewCreated sets up the list, binds the header and then loads songs through either the Rongle
 * fetch or the CoolMix fetch, both run on IO coroutines in the host's view lifecycle scope. Songs
 * reach the adapter lazily: applyLazyUnifiedList hands over the first page and queues the rest in
 * pendingUnifiedItems, and the scroll listener appends further pages. showParsedPlaylist can
 * instead fill the panel from a parsed JSON payload and import it, enriching missing covers while
 * a progress dialog is shown.
 */
package com.seltanix.rongle.container

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bm.ui.overlay.TipsCardContainer
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.SharePlatformAdapter
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.adapter.UnifyAdapter
import com.seltanix.rongle.databinding.IncludeDetailsBinding
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import com.seltanix.rongle.kioem.PlayListHelper
import com.seltanix.rongle.model.PlaylistLevel
import com.seltanix.rongle.model.PlaylistOperateMode
import com.seltanix.rongle.model.toOperateMode
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.MyFavesManager
import com.seltanix.rongle.util.SongStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * host supplies the context, activity and the view lifecycle scope that every coroutine here runs
 * in. route is a var because showParsedPlaylist rewrites it. The two override values replace the
 * credentials read from sponsor_config when fetching Rongle songs. onClose is what closeDetail
 * invokes; without it closing does nothing.
 */
class PlaylistDetailPanel(
    internal val host: Fragment,
    internal val binding: IncludeDetailsBinding,
    private var playlistItem: RecommendPlaylistItem?,
    internal var route: String,
    private val forceRongleApi: Boolean = false,
    private val playlistLevel: PlaylistLevel = PlaylistLevel.NORMAL,
    private val rongleUserIdOverride: String? = null,
    private val rongleTokenOverride: String? = null,
    private val onClose: (() -> Unit)? = null
) {

    companion object {
        /**
         * Builds and shows the overlay, then creates the panel inside the view callback once the
         * layout exists. onPanelCreated receives a panel whose list, header and listeners are
         * already set up.
         */
        fun showPanel(
            host: Fragment,
            item: RecommendPlaylistItem,
            route: String = "Coolme",
            forceRongleApi: Boolean = false,
            playlistLevel: PlaylistLevel = PlaylistLevel.NORMAL,
            rongleUserIdOverride: String? = null,
            rongleTokenOverride: String? = null,
            onPanelCreated: ((PlaylistDetailPanel) -> Unit)? = null
        ) {
            // Nothing is shown for a fragment that is not attached, because requireActivity would
            // throw.
            if (!host.isAdded) return

            // Shared by the view callback, which assigns it, and the dismiss listener, which reads
            // it. If the dialog is dismissed before the view callback runs, it is still null and
            // onDestroyView is skipped.
            var panel: PlaylistDetailPanel? = null

            TipsDialogBuilder(host.requireActivity())
                .setTipsCardRadius(20)
                .setTipsStrokeWidth(0)
                .setLayoutMargin(0, 0, 0, 0)
                .setBackgroundDimAmount(0.4f)
                .setRightTranslateOnlyEnabled(true)
                .setView(R.layout.include_details) { view ->
                    // Walk up to the direct child of the tips card container
                    val detailRoot = view.findViewById<View?>(R.id.back_Linear1)
                        ?.let { child ->
                            var current: View = child
                            // Climbs from back_Linear1 until the next parent is the
                            // TipsCardContainer or is not a View. The result is the container's
                            // direct child, which is the root the binding is given. If
                            // back_Linear1 is not found, the first child of the inflated view is
                            // used, or else the view itself.
                            while (current.parent is View && current.parent !is TipsCardContainer) {
                                current = current.parent as View
                            }
                            current
                        }
                        ?: (view as? ViewGroup)?.getChildAt(0)
                        ?: view
                    // The binding looks up the include_details views beneath detailRoot, so
                    // detailRoot must be that layout's root.
                    val detailBinding = IncludeDetailsBinding.bind(detailRoot)
                    // onClose dismisses the whole overlay, so closeDetail anywhere in the panel
                    // closes the dialog.
                    panel = PlaylistDetailPanel(
                        host = host,
                        binding = detailBinding,
                        playlistItem = item,
                        route = route,
                        forceRongleApi = forceRongleApi,
                        playlistLevel = playlistLevel,
                        rongleUserIdOverride = rongleUserIdOverride,
                        rongleTokenOverride = rongleTokenOverride,
                        onClose = {
                            TipsOverlayManager.dismiss()
                        }
                    )
                    // onViewCreated runs before onPanelCreated so that the callback sees a panel
                    // that is already wired.
                    panel?.onViewCreated()
                    panel?.let { created ->
                        onPanelCreated?.invoke(created)
                    }
                }
                .setOnDismissListener {
                    // Releases the panel's loading dialogs when the overlay goes away.
                    panel?.onDestroyView()
                }
                .setPosition(TipsDialogPosition.RIGHT)
                .show()
        }
    }

    /**
     * True if any one of three conditions holds. The route test is a case-insensitive substring
     * match, so a route of "myRongle" also counts. Because route can change, results can differ
     * between calls.
     */
    private fun shouldUseRongleApi(): Boolean {
        return forceRongleApi ||
                playlistLevel == PlaylistLevel.OPPONENT_SELF_CREATED ||
                route.contains("rongle", ignoreCase = true)
    }

    private fun resolveOperateMode(): PlaylistOperateMode {
        return playlistLevel.toOperateMode()
    }

    /**
     * Built on first access, so isRonglePlaylist and playlistId reflect route and forceRongleApi
     * at that moment. A later route change made by showParsedPlaylist does not alter the adapter.
     * playlistId is passed only for Rongle playlists.
     */
    internal val unifyAdapter: UnifyAdapter by lazy {
        UnifyAdapter(
            items = mutableListOf(),
            isRonglePlaylist = shouldUseRongleApi(),
            playlistId = if (shouldUseRongleApi()) playlistItem?.id else null,
            hideCover = true
        )
    }

    /**
     * Songs not yet given to the adapter. The scroll listener takes them from the front, pageSize
     * at a time.
     */
    private val pendingUnifiedItems = mutableListOf<UnifiedSongItem>()
    private val pageSize = 12
    /**
     * Set and cleared inside one onScrolled call, so a page is appended at most once per scroll
     * event.
     */
    private var isLoadingMore = false

    /**
     * Both dialogs are created once and reused by their show methods. onDestroyView dismisses and
     * drops them.
     */
    private var deletingDialog: Dialog? = null
    private var importingDialog: Dialog? = null
    /**
     * Kept so enrichSongsWithCovers can post progress text into the import dialog.
     */
    private var importingTitleView: TextView? = null
    /**
     * Chooses whether a tap on the state card adds the playlist to favorites or removes it.
     */
    internal var isFavorited = false
    /**
     * Written by showParsedPlaylist and read when its import button is tapped.
     */
    private var parsedImportSongsJson: String? = null
    private var parsedPlaylistName: String? = null

    /**
     * setupMusicList runs first so that the layout manager and paging listener exist before any
     * song data arrives. With a null playlistItem, no header is bound and nothing is fetched; only
     * the click listeners are installed.
     */
    fun onViewCreated() {
        setupMusicList()
        Log.d("PlaylistDetailPanel", "open playlist detail route=$route forceRongleApi=$forceRongleApi playlistLevel=$playlistLevel")
        playlistItem?.let {
            bindPlaylistData(it)
            applyDetailColorFromCover(it)
            if (shouldUseRongleApi()) {
                Log.d("PlaylistDetailPanel", "trigger Rongle fetch (hostAdded=${host.isAdded}) playlistId=${it.id}")
                fetchSongsFromRongle(it)
            } else {
                fetchSongsWithCoolMix(it)
            }
        }

        binding.cardShare.setOnClickListener {
            if (!host.isAdded) return@setOnClickListener
            showShareDialog(host.requireContext())
        }

        // iv_operate is looked up by id, so if the layout lacks it no listener is set. The editor
        // receives the adapter's current items; songs still queued in pendingUnifiedItems have not
        // been given to the adapter.
        binding.root.findViewById<View>(R.id.iv_operate)?.setOnClickListener {
            val activity = host.activity as? FragmentActivity ?: return@setOnClickListener
            BatchEditorPanel.show(
                sourceType = BatchEditorPanel.SourceType.PLAYLIST_SONGS,
                activity = activity,
                songItems = unifyAdapter.getItems(),
                playlistId = playlistItem?.id,
                actionVisibility = when (resolveOperateMode()) {
                    PlaylistOperateMode.OWNER -> BatchEditorPanel.ActionVisibility(
                        showDelete = true,
                        showAddQueue = true
                    )
                    PlaylistOperateMode.DEFAULT -> BatchEditorPanel.ActionVisibility(
                        showDelete = true,
                        showAddQueue = true
                    )
                }
            )
        }
    }

    /**
     * Each dismiss is wrapped in runCatching so one failure does not stop the rest of the cleanup.
     * The references are cleared so that the next show builds fresh dialogs. Coroutines already
     * launched are not cancelled here.
     */
    fun onDestroyView() {
        runCatching { deletingDialog?.dismiss() }
        runCatching { importingDialog?.dismiss() }
        deletingDialog = null
        importingDialog = null
        importingTitleView = null
    }

    /**
     * Fills the panel from a payload shaped like
     * {data:{info:{name,pic},list:[{id,name,artist,img}]}}. The type "kuwo" becomes route
     * "CoolMe", "netease" becomes "Cloud", and any other value is used as given. Any exception,
     * such as malformed JSON, leaves the count at zero and hides the loading overlay.
     */
    fun showParsedPlaylist(json: String, type: String) {
        if (!host.isAdded) return
        val displayRoute = when {
            type.equals("kuwo", ignoreCase = true) -> "CoolMe"
            type.equals("netease", ignoreCase = true) -> "Cloud"
            else -> type
        }
        // Set before the items are built, so every list item and every import entry carries the
        // display route.
        route = displayRoute
        try {
            val root = JSONObject(json)
            val data0 = root.optJSONObject("data")
            val info = data0?.optJSONObject("info")
            // A missing or blank name falls back to the placeholder title.
            val name = info?.optString("name")?.takeIf { it.isNotBlank() } ?: "歌单名称"
            val pic = info?.optString("pic").orEmpty()
            parsedPlaylistName = name
            binding.tvPlaylistTitle0.text = name
            binding.tvPlaylistTitle.text = name
            if (pic.isNotEmpty()) {
                com.bumptech.glide.Glide.with(binding.ivCover)
                    .load(pic)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .into(binding.ivCover)
                // A temporary item holding only name and pic lets the cover-colour code run on the
                // parsed cover.
                applyDetailColorFromCover(RecommendPlaylistItem(null, name, pic, null))
            }
            // The state card becomes an import button, replacing any delete or favorite action
            // that was bound earlier.
            binding.ivState.setImageResource(R.drawable.import_)
            binding.tvState.text = "导入歌单"

            val list = data0?.optJSONArray("list")
            val unified = mutableListOf<UnifiedSongItem>()
            val importSongs = JSONArray()
            if (list != null) {
                for (i in 0 until list.length()) {
                    val obj = list.optJSONObject(i) ?: continue
                    val songId = obj.optString("id")
                    val songName = obj.optString("name")
                    val artist = obj.optString("artist")
                    val img = obj.optString("img")
                    // Songs with no id or name are dropped. localId keeps the original index, so
                    // skipped entries leave gaps, e.g. 0, 2, 3.
                    if (songId.isEmpty() || songName.isEmpty()) continue
                    unified.add(
                        UnifiedSongItem(
                            route = route,
                            cover = img,
                            name = songName,
                            artist = artist,
                            sourceType = SourceType.PLAYED,
                            raw = ItemModels.PlayedItem(
                                localId = i.toLong(),
                                songId = songId,
                                songName = songName,
                                songArtist = artist,
                                route = route,
                                count = 0
                            )
                        )
                    )
                    // A blank cover, or the literal text "null", is stored as JSON null.
                    // enrichSongsWithCovers later reads it back as "null" and looks up a cover for
                    // it.
                    val importSong = JSONObject()
                    if (img.isNotBlank() && !img.equals("null", ignoreCase = true)) {
                        importSong.put("img", img)
                    } else {
                        importSong.put("img", JSONObject.NULL)
                    }
                    importSong.put("name", songName)
                    importSong.put("route", route)
                    importSong.put("artist", artist)
                    importSong.put("song_id", songId)
                    importSongs.put(importSong)
                }
            }
            // The import payload is kept as a string so that the click handler can use it later.
            parsedImportSongsJson = importSongs.toString()
            // Counts only the songs that were kept. For example, a list of 5 entries with one
            // missing its id shows 4.
            binding.tvPlaylistCount.text = "播放全部${unified.size}首"
            // The layout manager and adapter are reset before paging in the parsed songs.
            binding.musicList.layoutManager = LinearLayoutManager(host.requireContext())
            binding.musicList.adapter = unifyAdapter
            applyLazyUnifiedList(unified)
            hideLoadingWithFade()
            // Reads the stored name, songs and route at tap time. After the checks it shows the
            // import dialog, closes the panel and runs the import on IO. The context and values
            // are copied into locals first, so the coroutine does not read panel fields after the
            // panel closes.
            binding.cardState.setOnClickListener {
                if (!host.isAdded) return@setOnClickListener
                val ctx = host.requireContext()
                val songsJson = parsedImportSongsJson
                val playlistName = parsedPlaylistName
                val currentRoute = route
                if (songsJson.isNullOrEmpty() || playlistName.isNullOrEmpty()) {
                    Toast.makeText(ctx, "当前歌单数据不完整，无法导入", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                showImportingDialog()
                closeDetail()
                host.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    importParsedPlaylistFromShow(ctx, songsJson, playlistName, currentRoute)
                }
            }
        } catch (e: Exception) {
            Log.e("PlaylistDetailPanel", "showParsedPlaylist error: ${e.message}", e)
            binding.tvPlaylistCount.text = "共 0 首"
            hideLoadingWithFade()
        }
    }

    /**
     * Does nothing when the panel was built without onClose.
     */
    internal fun closeDetail() {
        onClose?.invoke()
    }

    /**
     * Runs on a background dispatcher, and every UI change goes through withContext(Main). Stored
     * credentials are decrypted first. Missing values and values that decrypt to empty each stop
     * the import with their own toast. Any exception dismisses the import dialog and shows the
     * generic failure toast.
     */
    internal suspend fun importParsedPlaylist(ctx: Context, songsJson: String, playlistName: String, sourceRoute: String) {
        try {
            val prefs = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val rawUserId = prefs.getString("id", null)
            val rawToken = prefs.getString("token", null)
            if (rawUserId.isNullOrEmpty() || rawToken.isNullOrEmpty()) {
                Log.w("PlaylistImport", "No login info found, skip playlistaddsong")
                withContext(Dispatchers.Main) {
                    showNotLoggedInToast(ctx)
                }
                return
            }
            val userId = EnigmaMage.decrypt(rawUserId)
            val token = EnigmaMage.decrypt(rawToken)
            // An empty result after decryption is treated as an expired or broken login, not as a
            // missing one.
            if (userId.isEmpty() || token.isEmpty()) {
                Log.w("PlaylistImport", "Decrypt login info failed, skip playlistaddsong")
                withContext(Dispatchers.Main) {
                    showExpiredLoginToast(ctx)
                }
                return
            }

            // Only the JSON half of the pair is sent; the count is used only to show progress.
            val preparedSongs = enrichSongsWithCovers(songsJson, sourceRoute)
            val result = PlayListHelper.importPlaylist(
                userId = userId,
                token = token,
                songs = preparedSongs.first,
                name = playlistName,
                source = sourceRoute
            )
            Log.d("PlaylistImport", "playlist_api import result: $result")
            withContext(Dispatchers.Main) {
                dismissImportingDialog()
                // The dialog is closed before the result toast. An Error with no message falls
                // back to the generic text.
                when (result) {
                    is PlayListHelper.ApiResult.Success -> {
                        Toast.makeText(ctx, "歌单已导入", Toast.LENGTH_SHORT).show()
                    }
                    is PlayListHelper.ApiResult.Error -> {
                        Toast.makeText(ctx, result.message ?: "导入歌单失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PlaylistImport", "importParsedPlaylist error: ${e.message}", e)
            withContext(Dispatchers.Main) {
                dismissImportingDialog()
                Toast.makeText(ctx, "导入歌单失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Keeps at most the first 200 entries. For each entry with a song_id whose img is blank or
     * "null", it asks CoverProvider up to 5 times until it gets a non-blank URL. For example, 250
     * songs where 3 of the kept ones lack covers, and one lookup stays blank after 5 tries, give
     * 200 entries and count 2. The lookups run on the calling thread. On any exception the input
     * string is returned unchanged, with 0.
     */
    private fun enrichSongsWithCovers(songsJson: String, sourceRoute: String): Pair<String, Int> {
        return try {
            val original = JSONArray(songsJson)
            // The first 200 values are copied with opt, so entries that are not objects are
            // carried over and skipped later.
            val raw = if (original.length() > 200) {
                JSONArray().apply {
                    for (i in 0 until 200) {
                        put(original.opt(i))
                    }
                }
            } else {
                // Otherwise the parsed array itself is edited in place.
                original
            }
            var count = 0
            for (i in 0 until raw.length()) {
                val song = raw.optJSONObject(i) ?: continue
                val id = song.optString("song_id")
                if (id.isEmpty()) continue
                val img = song.optString("img")
                if (!img.isBlank() && !img.equals("null", ignoreCase = true)) continue
                var url = ""
                var attempts = 0
                // Stops at the first non-blank URL. After 5 blank answers the song keeps its
                // missing cover.
                while (attempts < 5 && url.isBlank()) {
                    url = CoverProvider.requestCoverUrl(sourceRoute, id)
                    attempts++
                }
                if (url.isBlank()) continue
                song.put("img", url)
                count++
                Handler(Looper.getMainLooper()).post {
                    importingTitleView?.text = "正在导入，第${count}首"
                }
            }
            raw.toString() to count
        } catch (e: Exception) {
            Log.e("PlaylistImport", "enrichSongsWithCovers error: ${e.message}", e)
            songsJson to 0
        }
    }

    /**
     * Replaces both the adapter contents and the pending queue. For example, 30 songs put 12 into
     * the adapter and queue 18, which later arrive as 12 and then 6. An empty list clears both.
     */
    internal fun applyLazyUnifiedList(unifiedList: List<UnifiedSongItem>) {
        val size = unifiedList.size
        Log.d("PlaylistLazy", "applyLazyUnifiedList total=$size pageSize=$pageSize")
        if (size == 0) {
            pendingUnifiedItems.clear()
            unifyAdapter.setData(emptyList())
            return
        }
        val firstChunkSize = pageSize.coerceAtMost(size)
        val firstChunk = unifiedList.take(firstChunkSize)
        // subList is copied so the queue does not depend on the caller's list.
        val remaining = if (size > firstChunkSize) unifiedList.subList(firstChunkSize, size).toMutableList() else mutableListOf()
        pendingUnifiedItems.clear()
        pendingUnifiedItems.addAll(remaining)
        Log.d("PlaylistLazy", "applyLazyUnifiedList firstChunk=$firstChunkSize, pending=${pendingUnifiedItems.size}")
        unifyAdapter.setData(firstChunk)
    }

    /**
     * Binds titles, cover, close button and the state card action. Each call adds one more offset
     * listener to the app bar.
     */
    private fun bindPlaylistData(item: RecommendPlaylistItem) {
        binding.tvPlaylistTitle0.text = item.name ?: "歌单名称"
        binding.tvPlaylistTitle.text = item.name ?: "歌单名称"
        binding.tvPlaylistTitle0.alpha = 0f
        binding.rvAppBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val maxOffset = appBarLayout.totalScrollRange
            if (maxOffset <= 0) return@OnOffsetChangedListener
            // The collapsed-title alpha follows how far the app bar has collapsed. A scroll range
            // of 300 at offset -150 gives 0.5. A range of 0 or less returns early, which avoids
            // dividing by zero.
            val progress = abs(verticalOffset).toFloat() / maxOffset.toFloat()
            binding.tvPlaylistTitle0.alpha = progress.coerceIn(0f, 1f)
        })
        // Placeholder shown until a fetch writes the real count.
        binding.tvPlaylistCount.text = "加载中..."
        com.bumptech.glide.Glide.with(binding.ivCover)
            .load(item.img)
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
            .into(binding.ivCover)
        binding.endClose.setOnClickListener {
            closeDetail()
        }

        // Needs the route to equal "Rongle" exactly, ignoring case, which is stricter than the
        // substring test in shouldUseRongleApi. Returning here skips the favorite lookup.
        if (route.equals("Rongle", ignoreCase = true)) {
            binding.ivState.setImageResource(R.drawable.keep_off)
            binding.tvState.text = "删除歌单"
            binding.cardState.setOnClickListener {
                deleteCurrentPlaylist()
            }
            return
        }
        // Shows the import label but removes the click listener, so tapping the card does nothing.
        if (playlistLevel == PlaylistLevel.OPPONENT_SELF_CREATED) {
            binding.ivState.setImageResource(R.drawable.import_)
            binding.tvState.text = "导入歌单"
            binding.cardState.setOnClickListener(null)
            return
        }

        // Favorite status is looked up only for a non-empty id.
        val playlistId = item.id.orEmpty()
        if (playlistId.isNotEmpty()) {
            val ctx = host.requireContext()
            MyFavesManager.checkFavoriteStatus(ctx, playlistId, route, FavoriteStatusCallback(playlistId, this))
        }
        // Reads the playlist at tap time. When adding, the song count is the first run of digits
        // in the count label, so "播放全部25首" gives 25 and "加载中..." gives 0. An unparseable listencnt
        // becomes 0.
        binding.cardState.setOnClickListener {
            if (!host.isAdded) return@setOnClickListener
            val currentPlaylist = playlistItem ?: return@setOnClickListener
            val id = currentPlaylist.id ?: return@setOnClickListener
            val ctx = host.requireContext()
            if (!isFavorited) {
                val countText = binding.tvPlaylistCount.text?.toString().orEmpty()
                val count = Regex("\\d+").find(countText)?.value?.toLongOrNull() ?: 0L
                val listencnt = currentPlaylist.listencnt?.toLongOrNull() ?: 0L
                val fave = MyFavesManager.FavePlaylist(
                    playlistId = id,
                    name = currentPlaylist.name ?: "",
                    cover = currentPlaylist.img ?: "",
                    source = route,
                    playCount = listencnt,
                    songCount = count,
                    privacy_status = "null"
                )
                MyFavesManager.addFavorite(ctx, fave, FavoriteAddCallback(this))
            } else {
                MyFavesManager.removeFavorite(ctx, id, route, FavoriteRemoveCallback(this))
            }
        }
    }

    /**
     * Needs an attached context and a playlist id, then credentials that decrypt to non-empty
     * values; each failed check returns, some with a toast. The credentials are resolved before
     * the confirmation dialog, and the delete is only launched once the user confirms.
     */
    fun deleteCurrentPlaylist() {
        val ctx = host.context ?: return
        val itemId = playlistItem?.id ?: return
        val prefs = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val rawUserId = prefs.getString("id", null)
        val rawToken = prefs.getString("token", null)
        if (rawUserId.isNullOrEmpty() || rawToken.isNullOrEmpty()) {
            Toast.makeText(ctx, "未登录，无法删除歌单", Toast.LENGTH_SHORT).show()
            return
        }
        val userId = EnigmaMage.decrypt(rawUserId)
        val token = EnigmaMage.decrypt(rawToken)
        if (userId.isEmpty() || token.isEmpty()) {
            Toast.makeText(ctx, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        TipsDialogBuilder(ctx)
            .setTitle("删除提示")
            .setMessage("确定要删除“${playlistItem?.name ?: "当前歌单"}”歌单吗？")
            .setIconVisible(true)
            .setCancelTextColor(ContextCompat.getColor(ctx, R.color.t_0))
            .setConfirmBackgroundDrawable(ContextCompat.getDrawable(ctx, R.drawable.btn_confirm))
            .setNegativeButton("取消") {
                TipsOverlayManager.dismiss()
            }
            .setPositiveButton("确定删除") {
                // The confirmation is dismissed before the blocking progress dialog appears.
                TipsOverlayManager.dismiss()
                showDeletingDialog()
                // Launched without a dispatcher, so DeletePlaylist starts on the main thread.
                host.viewLifecycleOwner.lifecycleScope.launch {
                    DeletePlaylist(userId, token, itemId, this@PlaylistDetailPanel, ctx).run()
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Builds a non-cancelable dialog once and reuses it. On every show it gets a transparent
     * background and a 150dp square window, which is 412px at density 2.75.
     */
    private fun showDeletingDialog() {
        val activity = host.activity ?: return
        if (deletingDialog == null) {
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null)
            dialogView.findViewById<TextView>(R.id.tv_title).text = "删除中，请稍候…"
            deletingDialog = MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        }
        deletingDialog?.show()
        deletingDialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
        deletingDialog?.window?.let { window ->
            val targetSize = (150f * window.context.resources.displayMetrics.density).toInt()
            window.setLayout(targetSize, targetSize)
        }
    }

    /**
     * Only hides the dialog; the instance is kept for the next delete.
     */
    internal fun dismissDeletingDialog() {
        deletingDialog?.dismiss()
    }

    /**
     * Same as the delete dialog, except that it keeps the title view. On reuse the title is reset,
     * because the progress text from enrichment may still be there.
     */
    private fun showImportingDialog() {
        val activity = host.activity ?: return
        if (importingDialog == null) {
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null)
            val titleView = dialogView.findViewById<TextView>(R.id.tv_title)
            importingTitleView = titleView
            titleView.text = "导入中，请稍候…"
            importingDialog = MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        } else {
            importingTitleView?.text = "导入中，请稍候…"
        }
        importingDialog?.show()
        importingDialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
        importingDialog?.window?.let { window ->
            val targetSize = (150f * activity.resources.displayMetrics.density).toInt()
            window.setLayout(targetSize, targetSize)
        }
    }

    private fun dismissImportingDialog() {
        importingDialog?.dismiss()
    }

    /**
     * Does nothing without a cover URL. Otherwise the colour work runs on IO within the host's
     * view lifecycle.
     */
    private fun applyDetailColorFromCover(item: RecommendPlaylistItem) {
        val img = item.img ?: return
        host.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            ApplyDetailColorFromCover(img, this@PlaylistDetailPanel).run()
        }
    }

    /**
     * Clears stored songs before loading. The call inside the coroutine passes five arguments, so
     * it resolves to a different function from this one-argument member. The application context
     * and start time are captured on the main thread before launching.
     */
    private fun fetchSongsWithCoolMix(item: RecommendPlaylistItem) {
        val playlistId = item.id ?: return
        SongStorageManager.getInstance(host.requireContext()).clearStoredSongs()
        val startTime = System.currentTimeMillis()
        val appContext = host.requireContext().applicationContext
        host.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            fetchSongsWithCoolMix(playlistId, this@PlaylistDetailPanel, startTime, item, appContext)
        }
        showLoadingWithFade()
    }

    /**
     * Picks the credentials for the Rongle fetch. A non-blank user id override wins; otherwise the
     * stored id is decrypted. The token override is used if it is non-blank and not "null". The
     * stored token is read only when neither override is given, so an id override without a token
     * override leaves the token null. A missing user id or playlist id stops the fetch.
     */
    private fun fetchSongsFromRongle(item: RecommendPlaylistItem) {
        Log.d("PlaylistDetailPanel", "fetchSongsFromRongle enter route=$route playlistId=${item.id}")
        if (!host.isAdded) return
        val encryptedId = if (rongleUserIdOverride.isNullOrBlank()) {
            host.requireContext()
                .getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                .getString("id", null)
        } else {
            null
        }
        val userId = rongleUserIdOverride?.takeIf { it.isNotBlank() }
            ?: encryptedId?.takeIf { it.isNotEmpty() }?.let { EnigmaMage.decrypt(it) }.orEmpty()
        val overrideToken = rongleTokenOverride?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        val localToken = if (overrideToken == null && rongleUserIdOverride.isNullOrBlank()) {
            host.requireContext()
                .getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                .getString("token", null)
                ?.takeIf { it.isNotEmpty() }
                ?.let { EnigmaMage.decrypt(it) }
                ?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        val token = overrideToken ?: localToken
        Log.d(
            "PlaylistDetailPanel",
            "Rongle auth resolved userIdOverride=${!rongleUserIdOverride.isNullOrBlank()} tokenSource=${if (overrideToken != null) "override" else if (!rongleUserIdOverride.isNullOrBlank()) "none" else "local"}"
        )
        if (userId.isEmpty()) {
            Log.w("RonglePlaylist", "No userId found for playlistinfo (override=${rongleUserIdOverride.orEmpty().isNotEmpty()}), skip")
            return
        }
        val playlistId = item.id
        if (playlistId.isNullOrBlank()) {
            Log.w("RonglePlaylist", "No playlistId found, skip playlistinfo")
            return
        }
        // Runs 600ms later on the root view. host.isAdded is checked again because the fragment
        // may have detached during the wait.
        binding.root.postDelayed({
            if (!host.isAdded) return@postDelayed
            showLoadingWithFade()
            host.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                fetchRongleSongs(playlistId, userId, token, this@PlaylistDetailPanel)
            }
        }, 600)
    }

    /**
     * Fixed size and no item animator. The listener appends the next page once the last loaded row
     * is visible. With 12 rows loaded, seeing position 11 appends up to 12 more from the queue.
     */
    private fun setupMusicList() {
        binding.musicList.layoutManager = LinearLayoutManager(host.requireContext())
        binding.musicList.setHasFixedSize(true)
        binding.musicList.itemAnimator = null
        binding.musicList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = lm.findLastVisibleItemPosition()
                val totalCount = unifyAdapter.itemCount
                // Append the next page once the last loaded item becomes visible
                if (!isLoadingMore &&
                    pendingUnifiedItems.isNotEmpty() &&
                    lastVisible >= totalCount - 1
                ) {
                    isLoadingMore = true
                    val nextChunkSize = pageSize.coerceAtMost(pendingUnifiedItems.size)
                    if (nextChunkSize > 0) {
                        val nextChunk = pendingUnifiedItems.subList(0, nextChunkSize).toList()
                        // Removes the items just copied from the front of the queue, so the same
                        // song is never appended twice.
                        repeat(nextChunkSize) { pendingUnifiedItems.removeAt(0) }
                        unifyAdapter.appendData(nextChunk)
                    }
                    isLoadingMore = false
                }
            }
        })
    }

    /**
     * When there is a playlist, builds a share summary string and logs it. Any route other than
     * "Rongle" is shared as "CoolMe", so "Cloud" also becomes "CoolMe". The share dialog opens
     * even when playlistItem is null.
     */
    private fun showShareDialog(context: Context) {
        val item = playlistItem
        if (item != null) {
            val playlistId = item.id.orEmpty()
            val playlistName = item.name.orEmpty()
            val playlistCover = item.img.orEmpty()
            val countText = binding.tvPlaylistCount.text?.toString().orEmpty()
            val songCount = Regex("\\d+").find(countText)?.value ?: "0"
            val routeForShare = if (!route.equals("Rongle", ignoreCase = true)) {
                "CoolMe"
            } else {
                "Rongle"
            }
            val jsonString =
                "{" +
                    "\"p_id\":\"" + playlistId + "\"," +
                    "\"p_name\":\"" + playlistName + "\"," +
                    "\"p_cover\":\"" + playlistCover + "\"," +
                    "\"p_count\":\"" + songCount + "\"," +
                    "\"route\":\"" + routeForShare + "\"" +
                    "}"
            Log.d("PlaylistDetailPanel", "playlist_json_on_share=$jsonString")
        }
        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setBlurRadius(25f)
            .setBlurBackgroundEnabled(true)
            .setView(R.layout.father_dialog_ui) {
                // The share layout is inflated into the shared dialog frame's ViewStub. The card
                // gets 20dp rounded top corners and square bottom corners.
                val vs = it.findViewById<ViewStub>(R.id.vs)
                vs.setLayoutResource(R.layout.share_dialog)
                val inflated = vs.inflate()
                val cardMain = it.findViewById<MaterialCardView>(R.id.card_main)
                val topLeft = dpToPx(20f, it.context)
                val topRight = dpToPx(20f, it.context)
                val bottomRight = dpToPx(0f, it.context)
                val bottomLeft = dpToPx(0f, it.context)
                if (cardMain != null) {
                    val newCardShape: ShapeAppearanceModel =
                        cardMain.shapeAppearanceModel
                            .toBuilder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, topLeft)
                            .setTopRightCorner(CornerFamily.ROUNDED, topRight)
                            .setBottomRightCorner(CornerFamily.ROUNDED, bottomRight)
                            .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeft)
                            .build()
                    cardMain.shapeAppearanceModel = newCardShape
                }
                val rv = inflated.findViewById<RecyclerView>(R.id.rv_list)
                // Four platforms per row. The count is passed as a function rather than a value,
                // so it is read whenever the adapter calls it.
                rv.layoutManager = GridLayoutManager(it.context, 4)
                rv.adapter =
                    SharePlatformAdapter(
                        it.context,
                        playlistItem,
                        { binding.tvPlaylistCount.text?.toString().orEmpty() },
                        if (!route.equals("Rongle", ignoreCase = true)) {
                            "CoolMe"
                        } else {
                            "Rongle"
                        }
                    )
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Scales by screen density; 20dp at density 3 gives 60px.
     */
    private fun dpToPx(dp: Float, context: Context): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Returns early if the overlay is already fully shown. Cancelling first drops any running
     * fade-out, whose end action would otherwise set the view to GONE, because a
     * ViewPropertyAnimator end action runs only when the animation ends normally.
     */
    private fun showLoadingWithFade() {
        val loading = binding.loadingLayout
        if (loading.visibility == View.VISIBLE && loading.alpha == 1f) {
            return
        }
        loading.animate().cancel()
        loading.visibility = View.VISIBLE
        loading.alpha = 0f
        loading.animate().alpha(1f).setDuration(200L).start()
    }

    /**
     * Returns early if the overlay is hidden or already transparent. The end action sets the view
     * to GONE and puts alpha back to 1, so the next showLoadingWithFade does not skip, since the
     * view is no longer VISIBLE.
     */
    internal fun hideLoadingWithFade() {
        val loading = binding.loadingLayout
        if (loading.visibility != View.VISIBLE || loading.alpha == 0f) {
            return
        }
        loading.animate().cancel()
        loading.animate()
            .alpha(0f)
            .setDuration(200L)
            .withEndAction {
                loading.visibility = View.GONE
                loading.alpha = 1f
            }
            .start()
    }
}
