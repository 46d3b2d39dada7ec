/*
 * Shows the details of one playlist: a collapsing title, the cover, a background tinted from the
 * cover's dominant color, a state card whose action depends on the route, and a song list filled
 * in pages through UnifyAdapter. onCreate reads playlistItem and route from the arguments written
 * by newInstance. onViewCreated sets up the list, binds the header, then loads songs either from
 * Rongle after a short delay or through the CoolMix path on an IO coroutine. showParsedPlaylist is
 * a separate public entry that fills the page from externally parsed JSON and turns the card into
 * an import action. binding is valid only between onCreateView and onDestroyView.
 */
package com.seltanix.rongle.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.adapter.SharePlatformAdapter
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.adapter.UnifyAdapter
import com.seltanix.rongle.databinding.IncludeDetailsBinding
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import com.seltanix.rongle.kioem.PlayListHelper
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.MyFavesManager
import com.seltanix.rongle.util.SongStorageManager
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

/**
 * A parent fragment that implements OnSongClickListener is picked up in onAttach. Callers should
 * build instances through newInstance so that onCreate finds its arguments.
 */
class PlaylistDetailFragment : Fragment() {

    companion object {
        /**
         * Argument keys shared by newInstance and onCreate. When no route argument is present,
         * onCreate falls back to "Coolme".
         */
        private const val ARG_PLAYLIST_ITEM = "playlist_item"
        private const val ARG_ROUTE = "playlist_route"

        /**
         * 创建歌单详情页
         * @param item 歌单数据
         * @param route 歌单来源
         */
        fun newInstance(item: RecommendPlaylistItem, route: String): PlaylistDetailFragment {
            // The item is stored with putParcelable, so RecommendPlaylistItem must be Parcelable.
            // A route equal to "Rongle" in any letter case switches the page to owned-playlist
            // mode, where the card deletes the playlist and songs come from fetchSongsFromRongle.
            return PlaylistDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PLAYLIST_ITEM, item)
                    putString(ARG_ROUTE, route)
                }
            }
        }
    }

    private var _binding: IncludeDetailsBinding? = null
    /**
     * Throws if it is read before onCreateView or after onDestroyView. Background callbacks that
     * may outlive the view use _binding?. instead.
     */
    private val binding get() = _binding!!

    /**
     * Built on first access, so it reads route and playlistItem as they are at that moment. It is
     * first touched in applyLazyUnifiedList or the scroll listener, both after onCreate. In
     * showParsedPlaylist, route is reassigned before the adapter is used, so an adapter that has
     * not been created yet picks up the parsed route. Example: with route "rongle", isRongle is
     * true and activeServerPId is the playlist id; with "Cloud", activeServerPId is null.
     */
    private val unifyAdapter by lazy {
        val isRongle = route.equals("Rongle", ignoreCase = true)
        UnifyAdapter(
            list = mutableListOf(),
            isRongle = isRongle,
            activeServerPId = if (isRongle) playlistItem?.id else null,
            isShowPos = true
        )
    }

    private var playlistItem: RecommendPlaylistItem? = null
    private var route: String = "Coolme"
    /**
     * Written by showParsedPlaylist and read back by the import click handler, so the import uses
     * the last parsed playlist.
     */
    private var parsedImportSongsJson: String? = null
    private var parsedPlaylistName: String? = null
    /**
     * Created once by showImportingDialog and reused. The title view is kept so
     * enrichSongsWithCovers can update the progress text while covers are fetched.
     */
    private var importingDialog: Dialog? = null
    private var importingTitleView: TextView? = null

    /**
     * Songs not yet handed to the adapter. applyLazyUnifiedList shows the first pageSize items and
     * parks the rest here, and the scroll listener drains it pageSize at a time. Example: 30 songs
     * give 12 shown and 18 pending.
     */
    private val pendingUnifiedItems = mutableListOf<UnifiedSongItem>()
    private val pageSize = 12
    private var isLoadingMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so everything that reads route or playlistItem later sees
        // these values.
        playlistItem = arguments?.getParcelable(ARG_PLAYLIST_ITEM)
        route = arguments?.getString(ARG_ROUTE, "Coolme") ?: "Coolme"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        _binding = IncludeDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before any data arrives, so the layout manager and the paging scroll listener
        // are already in place.
        setupMusicList()

        playlistItem?.let {
            bindPlaylistData(it)
            applyDetailColorFromCover(it)

            if (route.equals("Rongle", ignoreCase = true)) {
                // Delayed by 300 ms. The isAdded check skips the fetch if the fragment was removed
                // during the wait, because fetchSongsFromRongle calls requireContext.
                binding.root.postDelayed({
                    if (isAdded) {
                        fetchSongsFromRongle(it)
                    }
                }, 300)
            } else {
                // Any route other than Rongle, including the "Coolme" default, goes through the
                // CoolMix loader.
                fetchSongsWithCoolMix(it)
            }
        }

        // The share dialog reads playlistItem and the current count text when it opens, not when
        // the listener is set.
        binding.cardShare.setOnClickListener {
            showShareDialog(requireContext())
        }
    }

    // 歌曲点击回调
    interface OnSongClickListener {
        /**
         * Implemented by the hosting parent fragment. onSongClicked forwards to it when one is
         * attached.
         */
        fun onSongClick(song: PlaylistSong)
    }

    // 声明回调属性
    private var songClickListener: OnSongClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the parent fragment is checked, not the activity. Without a matching parent,
        // songClickListener stays null and song clicks are dropped.
        if (parentFragment is OnSongClickListener) {
            songClickListener = parentFragment as OnSongClickListener
        }
    }

    // 点击事件绑定
    private fun onSongClicked(song: PlaylistSong) {
        // Safe call, so nothing happens when no parent listener was found in onAttach.
        songClickListener?.onSongClick(song)
    }

    private fun bindPlaylistData(item: RecommendPlaylistItem) {
        // Both title views get the same text. tvPlaylistTitle0 starts invisible and fades in as
        // the app bar collapses.
        binding.tvPlaylistTitle0.text = item.name ?: "歌单名称"
        binding.tvPlaylistTitle.text  = item.name ?: "歌单名称"
        // 默认隐藏 tvPlaylistTitle0
        binding.tvPlaylistTitle0.alpha = 0f

        // 用 OffsetChanged 监听，计算 fraction（已滚出的比例）
        binding.rvAppBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            val total = appBarLayout.totalScrollRange
            // The guard avoids dividing by zero when the app bar has no scroll range. Example:
            // totalScrollRange 400 and verticalOffset -100 give fraction 0.25, so the collapsed
            // title is at alpha 0.25, and at -400 it is fully opaque.
            if (total > 0) {
                // abs(offset) / total -> 从 0.0 (完全展开) 到 1.0 (完全折叠)
                val fraction = Math.abs(verticalOffset).toFloat() / total
                // 把 fraction 加到 alpha 上（但钳制到 0..1）
                val targetAlpha = (0f + fraction).coerceIn(0f, 1f)
                binding.tvPlaylistTitle0.alpha = targetAlpha
            }
        }
        // Placeholder text until songs load. The favorite and share handlers pull the first digit
        // run from this text, so while it is still shown they record a count of 0.
        binding.tvPlaylistCount.text = "加载中..."

        // 封面图片加载
        Glide.with(binding.ivCover).load(item.img).diskCacheStrategy(DiskCacheStrategy.NONE).into(binding.ivCover)
        // closeDetail pops the back stack, returning to whatever the fragment manager holds below
        // this page.
        binding.endClose.setOnClickListener { closeDetail() }
        // Owned playlists get a delete action instead of favorite toggling. The return skips the
        // favorite status check and the toggle listener below.
        if (route.equals("Rongle", ignoreCase = true)) {
            binding.ivState.setImageResource(R.drawable.keep_off)
            binding.tvState.text = "删除歌单"
            binding.cardState.setOnClickListener {
                deleteCurrentPlaylist()
            }
            return
        }

        // An empty id skips the status check, so isFavorited keeps its false default and the first
        // tap tries to add.
        val playlistId = item.id ?: ""
        if (playlistId.isNotEmpty()) {
            MyFavesManager.checkFavoriteStatus(
                context = requireContext(),
                itemId = playlistId,
                serverSource = route,
                callback = object : MyFavesManager.StatusCallback {
                    override fun onStatusChecked(isFavorited: Boolean) {
                        // Updates the field declared further down in the class. The click handler
                        // below reads it to choose add or remove.
                        this@PlaylistDetailFragment.isFavorited = isFavorited
                        binding.ivState.setImageResource(
                            if (isFavorited) R.drawable.secrets_on else R.drawable.secrets_off
                        )
                        binding.tvState.text = if (isFavorited) "收藏歌单" else "吐槽歌单"
                    }
                }
            )
        }

        // Toggles on the current isFavorited value. A missing item or id makes the tap do nothing.
        binding.cardState.setOnClickListener {
            val currentItem = playlistItem ?: return@setOnClickListener
            val currentId = currentItem.id ?: return@setOnClickListener
            if (!isFavorited) {
                // 从歌曲数量文本（如"共 53 首"）中抽取数字
                val countText = binding.tvPlaylistCount.text?.toString() ?: ""
                // Takes the first run of digits in the count text. Example: "播放全部53首" gives 53;
                // the loading placeholder has no digits and gives 0.
                val extStr = countText.let { Regex("\\d+").find(it)?.value }?.toLongOrNull() ?: 0L

                // p_count comes from the item's listencnt, parsed as Long with 0 for null or
                // non-numeric text. ext carries the song count taken from the label, and extra is
                // the literal string "null".
                val playlist = MyFavesManager.FavePlaylist(
                    p_id = currentId,
                    p_name = currentItem.name ?: "",
                    p_cover = currentItem.img ?: "",
                    p_route = route,
                    p_count = currentItem.listencnt?.toLongOrNull() ?: 0L,
                    ext = extStr,
                    extra = "null"
                )
                // The icon, label and flag change only in onSuccess. On failure the card keeps its
                // previous state.
                MyFavesManager.addFavorite(
                    context = requireContext(),
                    playlist = playlist,
                    callback = object : MyFavesManager.SimpleCallback {
                        override fun onSuccess(response: String) {
                            this@PlaylistDetailFragment.isFavorited = true
                            binding.ivState.setImageResource(R.drawable.secrets_on)
                            binding.tvState.text = "收藏歌单"
                        }

                        override fun onFailed(error: Throwable?) {
                        }
                    }
                )
            } else {
                // Removal is keyed by playlist id plus route, the same pair used for the status
                // check.
                MyFavesManager.removeFavorite(
                    context = requireContext(),
                    playlistId = currentId,
                    sourceRoute = route,
                    callback = object : MyFavesManager.SimpleCallback {
                        override fun onSuccess(response: String) {
                            this@PlaylistDetailFragment.isFavorited = false
                            binding.ivState.setImageResource(R.drawable.secrets_off)
                            binding.tvState.text = "吐槽歌单"
                        }

                        override fun onFailed(error: Throwable?) {
                        }
                    }
                )
            }
        }
    }

    /**
     * Favorite state of the shown playlist. It is set only by the status check and by successful
     * add or remove callbacks.
     */
    private var isFavorited = false

    private fun closeDetail() {
        // Pops the top back-stack entry, which is expected to be this page.
        parentFragmentManager.popBackStack()
    }

    /**
     * Deletes the shown playlist on the server after the user confirms. It needs a context, an
     * item with an id, and stored login values that decrypt to non-empty strings; otherwise it
     * shows a toast or returns silently. On success it posts RefreshUnifyListEvent but does not
     * close this page itself.
     */
    fun deleteCurrentPlaylist() {
        val ctx = context ?: return
        val item = playlistItem ?: return
        val playlistId = item.id ?: return

        // 从 SharedPreferences 读取登录信息
        val prefs = ctx.getSharedPreferences("sponsor_config", android.content.Context.MODE_PRIVATE)
        val encryptedId = prefs.getString("id", null)
        val encryptedToken = prefs.getString("token", null)

        if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
            Toast.makeText(ctx, "未登录，无法删除歌单", Toast.LENGTH_SHORT).show()
            return
        }

        // An empty decryption result is treated as an invalid login.
        val id = EnigmaMage.decrypt(encryptedId)
        val token = EnigmaMage.decrypt(encryptedToken)
        if (id.isEmpty() || token.isEmpty()) {
            Toast.makeText(ctx, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Bottom confirmation sheet. Nothing is deleted until the positive button is pressed.
        TipsDialogBuilder(ctx)
            .setTitle("删除提示")
            .setMessage("确定要删除“${item.name ?: "当前歌单"}”歌单吗？")
            .setIconVisible(true)
            .setCancelTextColor(ContextCompat.getColor(ctx, R.color.t_0))
            .setConfirmBackgroundDrawable(
                ContextCompat.getDrawable(ctx, R.drawable.btn_confirm)
            )
            .setNegativeButton("取消") {
                TipsOverlayManager.dismiss()
            }
            .setPositiveButton("确定删除") {
                // The confirmation overlay is dismissed before the progress dialog is shown.
                TipsOverlayManager.dismiss()
                showDeletingDialog()

                // Tied to the view lifecycle, so leaving the page while the request runs cancels
                // the coroutine before the result toast.
                viewLifecycleOwner.lifecycleScope.launch {
                    val success = withContext(Dispatchers.IO) {
                        try {
                            val remoteResult =
                                PlayListHelper.deletePlaylist(id, token, playlistId)


                            // Local stored songs are cleared only when the deleted playlist is the
                            // one recorded as current. The comparison ignores case.
                            if (remoteResult) {
                                val sharedPreferences = SongStorageManager
                                    .getInstance(ctx)

                                val currentPid = sharedPreferences.getCurrentServerPid()
                                if (currentPid.equals(playlistId, ignoreCase = true)) {
                                    sharedPreferences.clearStoredSongs()
                                }
                            }
                            remoteResult
                        } catch (t: Throwable) {
                            false
                        }
                    }

                    withContext(Dispatchers.Main) {
                        dismissDeletingDialog()

                        if (success) {
                            Toast.makeText(ctx, "歌单已删除", Toast.LENGTH_SHORT).show()
                            // Posted only on success, so listeners refresh their lists after a
                            // confirmed server delete.
                            EventBus.getDefault().post(RefreshUnifyListEvent())
                        } else {
                            Toast.makeText(ctx, "删除歌单失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Created lazily by showDeletingDialog and reused on later deletes.
     */
    private var deletingDialog: Dialog? = null

    private fun showDeletingDialog() {
        val ctx = activity ?: return

        if (deletingDialog == null) {
            // Inflated with a null root, so the dialog's setView supplies the layout parent.
            val v = LayoutInflater.from(ctx).inflate(R.layout.loading_dialog, null)
            v.findViewById<TextView>(R.id.tv_title).text = "删除中，请稍候…"

            deletingDialog = MaterialAlertDialogBuilder(ctx)
                .setView(v)
                .setCancelable(false)
                .create()
        }

        // Window sizing runs after show. The window becomes a transparent square of 150 dp; at
        // density 3.0 that is 450 by 450 px.
        deletingDialog?.let { dialog ->
            dialog.show()

            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val size = (150 * window.context.resources.displayMetrics.density).toInt()
                window.setLayout(size, size)
            }
        }
    }

    private fun dismissDeletingDialog() {
        deletingDialog?.dismiss()
    }

    /**
     * Works like showDeletingDialog, but the title view is kept. On reuse the text is reset,
     * because enrichSongsWithCovers rewrites it with progress during a previous import.
     */
    private fun showImportingDialog() {
        val ctx = activity ?: return

        if (importingDialog == null) {
            val v = LayoutInflater.from(ctx).inflate(R.layout.loading_dialog, null)
            importingTitleView = v.findViewById(R.id.tv_title)
            importingTitleView?.text = "导入中，请稍候…"
            importingDialog = MaterialAlertDialogBuilder(ctx)
                .setView(v)
                .setCancelable(false)
                .create()
        } else {
            importingTitleView?.text = "导入中，请稍候…"
        }

        importingDialog?.let { dialog ->
            dialog.show()
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val size = (150 * ctx.resources.displayMetrics.density).toInt()
                window.setLayout(size, size)
            }
        }
    }

    /**
     * Called from importParsedPlaylist on the main thread after the import finishes or fails.
     */
    private fun dismissImportingDialog() {
        importingDialog?.dismiss()
    }

    /**
     * Glide's submit().get() blocks, so the bitmap is fetched on Dispatchers.IO. Palette's
     * dominant color falls back to black when none is found. The result is applied through
     * _binding? because the view may be gone by then; load failures are only logged.
     */
    private fun applyDetailColorFromCover(item: RecommendPlaylistItem) {
        val img = item.img ?: return
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 从封面提取主色，作为详情页背景色
                val bitmap = Glide.with(this@PlaylistDetailFragment).asBitmap().load(img).submit().get()
                val color = Palette.from(bitmap).generate().getDominantColor(Color.BLACK)
                withContext(Dispatchers.Main) {
                    _binding?.root?.setBackgroundColor(color)
                }
            } catch (e: Exception) {
                Log.e("PlaylistDetailFragment", "applyDetailColorFromCover error: ${e.message}", e)
            }
        }
    }

    /**
     * Clears stored songs before starting the load. The request time is captured here on the main
     * thread, and the application context is passed so the background work does not need the
     * fragment's context. The loading overlay fades in right after the coroutine is launched.
     */
    private fun fetchSongsWithCoolMix(item: RecommendPlaylistItem) {
        val playlistId = item.id ?: return

        SongStorageManager.getInstance(requireContext()).clearStoredSongs()
        val requestTime = System.currentTimeMillis()

        val appCtx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            loadCoolMixSongs(
                playlistId = playlistId,
                requestTime = requestTime,
                item = item,
                appCtx = appCtx
            )
        }

        showLoadingWithFade()
    }

    /**
     * Fills the page from parsed JSON shaped as data.info.{name,pic} and
     * data.list[{id,name,artist,img}]. It touches views, so it must run on the main thread and
     * only while the view exists. type maps kuwo to CoolMe and netease to Cloud,
     * case-insensitively; any other type is used as the route unchanged.
     */
    fun showParsedPlaylist(json: String, type: String) {
        if (!isAdded) return

        val actualRoute = when {
            type.equals("kuwo", true) -> "CoolMe"
            type.equals("netease", true) -> "Cloud"
            else -> type
        }
        // Overwrites the route for the rest of the page's life, which affects song sources, the
        // import request, and the share dialog.
        route = actualRoute
        try {
            val root = JSONObject(json)
            val data = root.optJSONObject("data")
            val info = data?.optJSONObject("info")

            // A missing, empty or blank name falls back to the default title. A missing pic gives
            // an empty string, which skips the cover and color update below.
            val name = info?.optString("name")
                ?.takeIf { it.isNotBlank() }
                ?: "歌单名称"
            val pic = info?.optString("pic").orEmpty()
            parsedPlaylistName = name
            binding.tvPlaylistTitle0.text = name
            binding.tvPlaylistTitle.text = name
            if (pic.isNotEmpty()) {
                Glide.with(binding.ivCover)
                    .load(pic)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(binding.ivCover)
                // Reuses the color extraction with a temporary item that carries only the name and
                // image.
                applyDetailColorFromCover(
                    RecommendPlaylistItem(
                        id = null,
                        name = name,
                        img = pic,
                        route = null
                    )
                )
            }

            // Switches the state card to import mode. Its click listener is replaced further down.
            binding.ivState.setImageResource(R.drawable.import_)
            binding.tvState.text = "导入歌单"

            val listArray = data?.optJSONArray("list")
            val unifiedList = mutableListOf<UnifiedSongItem>()
            val parsedArray = JSONArray()
            if (listArray != null) {
                for (i in 0 until listArray.length()) {
                    val songObj = listArray.optJSONObject(i) ?: continue

                    val songId = songObj.optString("id")
                    val songName = songObj.optString("name")
                    val artist = songObj.optString("artist")
                    val img = songObj.optString("img")

                    // Entries without an id or a name are skipped, but position keeps the original
                    // index i. Example: if entry 1 is skipped, positions run 0, 2, 3.
                    if (songId.isNullOrEmpty() || songName.isNullOrEmpty()) continue

                    val played = ItemModels.PlayedItem(
                        position = i,
                        id = songId,
                        name = songName,
                        artist = artist,
                        source = route,
                        embedResId = 0
                    )
                    unifiedList.add(
                        UnifiedSongItem(
                            source = route,
                            nickname = null,
                            title = songName,
                            artist = artist,
                            type = SourceType.PLAYED,
                            data = played
                        )
                    )

                    // Missing covers are stored as JSON null; a blank value or the text "null"
                    // counts as missing. enrichSongsWithCovers later fills these entries in. The
                    // keys written here (img, name, route, artist, song_id) form the song format
                    // sent on import.
                    val parsedSongObj = JSONObject().apply {
                        if (img.isNotBlank() && !img.equals("null", ignoreCase = true)) {
                            put("img", img)
                        } else {
                            put("img", JSONObject.NULL)
                        }
                        put("name", songName)
                        put("route", route)
                        put("artist", artist)
                        put("song_id", songId)
                    }
                    parsedArray.put(parsedSongObj)
                }
            }
            // Holds only the songs that passed the id and name check, in list order.
            parsedImportSongsJson = parsedArray.toString()
            binding.tvPlaylistCount.text = "播放全部${unifiedList.size}首"

            // Installs the adapter before paging. Accessing unifyAdapter here creates it with the
            // route set above if it did not exist yet.
            binding.musicList.layoutManager = LinearLayoutManager(requireContext())
            binding.musicList.adapter = unifyAdapter
            applyLazyUnifiedList(unifiedList)
            hideLoadingWithFade()

            // Import flow: checks the data, shows the progress dialog, closes the page, then runs
            // the import on the activity's scope.
            binding.cardState.setOnClickListener {
                val ctx = requireContext()
                // Values are copied out before closeDetail, so the import does not depend on this
                // fragment after it is popped.
                val songsJsonToImport = parsedImportSongsJson
                val playlistNameToImport = parsedPlaylistName
                val routeToImport = route
                if (songsJsonToImport.isNullOrEmpty() ||
                    playlistNameToImport.isNullOrEmpty()
                ) {
                    Toast.makeText(ctx, "当前歌单数据不完整，无法导入", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                showImportingDialog()
                closeDetail()
                // The activity's scope: closeDetail pops this fragment, which would cancel its
                // view's scope.
                requireActivity().lifecycleScope.launch(Dispatchers.IO) {
                    importParsedPlaylist(
                        appCtx = ctx,
                        songsJson = songsJsonToImport,
                        playlistName = playlistNameToImport,
                        route = routeToImport
                    )
                }
            }
        } catch (e: Exception) {
            // A JSON error shows a zero count and hides the loading overlay. Titles or the cover
            // may already have been updated before the failure.
            Log.e("PlaylistDetailFragment", "showParsedPlaylist error: ${e.message}", e)
            binding.tvPlaylistCount.text = "共 0 首"
            hideLoadingWithFade()
        }
    }

    /**
     * Loads an owned playlist. Without stored login values, or when they decrypt to empty, it only
     * logs and returns, so the count keeps its loading placeholder and no overlay is shown.
     */
    private fun fetchSongsFromRongle(item: RecommendPlaylistItem) {
        val ctx = requireContext()

        val prefs = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encryptedId = prefs.getString("id", null)
        val encryptedToken = prefs.getString("token", null)

        if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
            Log.w("RonglePlaylist", "No login info found, skip playlistinfo")
            return
        }

        val id = EnigmaMage.decrypt(encryptedId)
        val token = EnigmaMage.decrypt(encryptedToken)
        if (id.isEmpty() || token.isEmpty()) {
            Log.w("RonglePlaylist", "Decrypt login info failed, skip playlistinfo")
            return
        }

        val pid = item.id ?: return

        // The overlay is faded in after the coroutine is launched, from the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            fetchRongleSongs(
                id = id,
                pid = pid,
                token = token
            )
        }

        // 显示 loading 动画
        showLoadingWithFade()
    }

    /**
     * Fixed size and no item animator keep appends cheap while pages are added during scrolling.
     */
    private fun setupMusicList() {
        binding.musicList.layoutManager = LinearLayoutManager(requireContext())
        binding.musicList.setHasFixedSize(true)
        binding.musicList.itemAnimator = null

        binding.musicList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = lm.findLastVisibleItemPosition()
                val totalCount = unifyAdapter.itemCount

                // Loads the next page only when items are pending and the last adapter row is
                // visible. Example: with 12 rows shown, lastVisible 11 against itemCount 12
                // triggers the load.
                if (!isLoadingMore && pendingUnifiedItems.isNotEmpty()) {
                    if (lastVisible >= totalCount - 1) {
                        isLoadingMore = true
                        // Example: 18 pending gives sliceEnd 12, so 12 rows are appended and 6
                        // stay pending; the next trigger appends those 6.
                        val sliceEnd = min(pageSize, pendingUnifiedItems.size)
                        if (sliceEnd > 0) {
                            // toList copies the slice first, because subList is a view and would
                            // change as items are removed below.
                            val nextPage = pendingUnifiedItems.subList(0, sliceEnd).toList()
                            repeat(sliceEnd) {
                                if (pendingUnifiedItems.isNotEmpty()) {
                                    pendingUnifiedItems.removeAt(0)
                                }
                            }
                            unifyAdapter.appendData(nextPage)
                        }
                        isLoadingMore = false
                    }
                }
            }
        })
    }



    /**
     * Opens the bottom share sheet. The JSON built here is only logged. Any route other than
     * Rongle is reported as "CoolMe", both here and to the adapter.
     */
    private fun showShareDialog(context: Context) {
        // 构造分享用的歌单 JSON
        // key 顺序：p_id, p_name, p_cover, p_count, route
        playlistItem?.let {
            val pid = it.id ?: ""
            val name = it.name ?: ""
            val cover = it.img ?: ""
            val count = binding.tvPlaylistCount.text?.toString() ?: ""
            // Uses the first digit run in the count text, or "0" when there is none, kept as a
            // string.
            val countNum = count.let { Regex("\\d+").find(it)?.value ?: "0" }
            val playlistJson = "{\"p_id\":\"$pid\",\"p_name\":\"$name\",\"p_cover\":\"$cover\",\"p_count\":\"$countNum\",\"route\":\"${
                if (!route.equals("Rongle", ignoreCase = true)) "CoolMe" else "Rongle"
            }\"}"

            // Debug log：在分享弹窗弹出时输出播放歌单 JSON
            Log.d("PlaylistDetailFragment", "playlist_json_on_share=$playlistJson")
        }

        // Rounded, blurred overlay with no horizontal or bottom margin, so it sits flush at the
        // bottom.
        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setBlurRadius(25f)
            .setBlurBackgroundEnabled(true)
            .setView(R.layout.father_dialog_ui) { inflatedView ->
                // 填充 ViewStub，获取真正的 share_dialog 布局
                val vs = inflatedView.findViewById<ViewStub>(R.id.vs)
                // The stub is swapped for share_dialog, and inflate returns that new view for the
                // lookups below.
                vs.layoutResource = R.layout.share_dialog
                val shareDialogView = vs.inflate()

                // 修改inflatedView中卡片的圆角
                val card = inflatedView.findViewById<com.google.android.material.card.MaterialCardView>(R.id.card_main)
                val dp = { value: Float -> value.dpToPx(inflatedView.context) }

                // Only the top corners are rounded, to 20 dp; the bottom corners are square
                // because the sheet touches the screen edge.
                card?.shapeAppearanceModel =
                    card.shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(com.google.android.material.shape.CornerFamily.ROUNDED, dp(20f))
                        .setTopRightCorner(com.google.android.material.shape.CornerFamily.ROUNDED, dp(20f))
                        .setBottomRightCorner(com.google.android.material.shape.CornerFamily.ROUNDED, dp(0f))
                        .setBottomLeftCorner(com.google.android.material.shape.CornerFamily.ROUNDED, dp(0f))
                        .build()

                val rvList = shareDialogView.findViewById<RecyclerView>(R.id.rv_list)
                // Share platforms are shown in a four-column grid. The adapter gets a lambda, so
                // it reads the count text when it needs it.
                rvList.layoutManager = GridLayoutManager(inflatedView.context, 4)

                // 把 playlistItem 和播放数量提供给适配器
                rvList.adapter = SharePlatformAdapter(
                    inflatedView.context,
                    playlistItem,
                    {
                        // 播放数量 getter
                        binding.tvPlaylistCount.text?.toString() ?: ""
                    },
                    route = if (!route.equals("Rongle", ignoreCase = true)) "CoolMe" else "Rongle"
                )
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()

    }

    /**
     * Member extension, usable only inside this fragment. Example: 20f at density 2.75 gives 55f
     * px.
     */
    fun Float.dpToPx(context: Context): Float {
        return this * context.resources.displayMetrics.density
    }

    /**
     * Replaces the adapter's contents with the first page and resets the pending queue. An empty
     * list clears both. Example: 5 songs are shown at once with nothing pending; 25 songs give 12
     * shown and 13 pending.
     */
    private fun applyLazyUnifiedList(unifiedList: List<UnifiedSongItem>) {
        val total = unifiedList.size
        Log.d("PlaylistLazy", "applyLazyUnifiedList total=$total pageSize=$pageSize")

        if (total == 0) {
            pendingUnifiedItems.clear()
            unifyAdapter.setData(emptyList())
            return
        }

        val firstCount = min(pageSize, total)
        val firstChunk = unifiedList.take(firstCount)
        val rest = if (total > firstCount) {
            // Copied so the pending queue does not depend on the caller's list.
            unifiedList.subList(firstCount, total).toList()
        } else {
            emptyList()
        }

        pendingUnifiedItems.clear()
        pendingUnifiedItems.addAll(rest)

        Log.d("PlaylistLazy", "applyLazyUnifiedList firstChunk=$firstCount, pending=${pendingUnifiedItems.size}")
        unifyAdapter.setData(firstChunk)
    }

    /**
     * 将解析出的歌单导入到当前登录账号，需要已保存的登录信息
     */
    private suspend fun importParsedPlaylist(
        appCtx: Context,
        songsJson: String,
        playlistName: String,
        route: String
    ) {

        // Runs on Dispatchers.IO in the activity's scope after this page has been popped, so it
        // uses only the passed application context plus the dialog fields. Without usable login
        // values it hands off to the no-login or decrypt-failed handlers on the main thread.
        try {
            val spCfg = appCtx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val encryptedId = spCfg.getString("id", null)
            val encryptedToken = spCfg.getString("token", null)

            if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
                Log.w("PlaylistImport", "No login info found, skip playlistaddsong")
                withContext(Dispatchers.Main) {
                    importParsedPlaylistNoLogin(appCtx)
                }
                return
            }

            val id = EnigmaMage.decrypt(encryptedId)
            val token = EnigmaMage.decrypt(encryptedToken)
            if (id.isEmpty() || token.isEmpty()) {
                Log.w("PlaylistImport", "Decrypt login info failed, skip playlistaddsong")
                withContext(Dispatchers.Main) {
                    importParsedPlaylistDecryptFailed(appCtx)
                }
                return
            }

            // Only the JSON half of the pair is used. This local songsJson shadows the parameter,
            // so the request sends the enriched and possibly shortened list.
            val enrichedResult =
                enrichSongsWithCovers(
                    songsJsonRaw = songsJson,
                    routeForCover = route
                )
            val songsJson = enrichedResult.first
            val apiResult = PlayListHelper.importPlaylist(
                id = id,
                passWord = token,
                songsJson = songsJson,
                pName = playlistName,
                route = route
            )
            Log.d("PlaylistImport", "playlist_api import result: $apiResult")
            withContext(Dispatchers.Main) {
                dismissImportingDialog()
                // Success shows a fixed toast. For Error, the server message is used when present
                // and a generic failure text otherwise.
                when (apiResult) {
                    is PlayListHelper.ApiResult.Success -> {
                        Toast.makeText(appCtx, "歌单已导入", Toast.LENGTH_SHORT).show()
                    }
                    is PlayListHelper.ApiResult.Error -> {
                        Toast.makeText(appCtx, apiResult.message ?: "导入歌单失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception still dismisses the progress dialog and shows a generic failure toast.
            Log.e("PlaylistImport", "importParsedPlaylist error: ${e.message}", e)
            withContext(Dispatchers.Main) {
                dismissImportingDialog()
                Toast.makeText(appCtx, "导入歌单失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the song JSON with missing covers filled in, plus the number of covers found. Lists
     * longer than 200 entries are cut to the first 200, so an import sends at most 200 songs. If
     * parsing fails, the raw input and 0 are returned unchanged.
     */
    private fun enrichSongsWithCovers(
        songsJsonRaw: String,
        routeForCover: String
    ): Pair<String, Int> {
        return try {
            val rawArray = JSONArray(songsJsonRaw)
            val limitedArray = if (rawArray.length() > 200) {
                JSONArray().apply {
                    for (i in 0 until 200) {
                        put(rawArray.opt(i))
                    }
                }
            } else {
                rawArray
            }

            var fetchedCount = 0
            val total = limitedArray.length()
            for (i in 0 until total) {
                val obj = limitedArray.optJSONObject(i) ?: continue
                val songId = obj.optString("song_id")
                // Entries without a song_id are left as they are, with no cover lookup.
                if (songId.isNullOrEmpty()) continue

                val imgValue = obj.optString("img")
                // optString turns a JSON null into the text "null", which is why that text counts
                // as a missing cover here.
                val needFetch = imgValue.isBlank() || imgValue.equals("null", ignoreCase = true)
                if (!needFetch) continue

                var cover = ""
                val maxRetry = 5
                var retryTimes = 0
                // Up to five synchronous lookups per song on the calling IO thread, stopping at
                // the first non-blank URL. A song whose lookups all fail keeps its null img.
                while (retryTimes < maxRetry && cover.isBlank()) {
                    cover = CoverProvider.requestCoverUrl(routeForCover, songId)
                    retryTimes++
                }

                if (cover.isNotBlank()) {
                    obj.put("img", cover)
                    fetchedCount++
                    // 同步更新导入弹窗的标题，显示已补全封面的歌曲数量
                    Handler(Looper.getMainLooper()).post {
                        importingTitleView?.text = "正在导入，第${fetchedCount}首"
                    }
                }
            }

            // Covers were added to the objects inside limitedArray, so serializing it includes
            // them.
            val enrichedJson = limitedArray.toString()
            Pair(enrichedJson, fetchedCount)
        } catch (e: Exception) {
            Log.e("PlaylistImport", "enrichSongsWithCovers error: ${e.message}", e)
            Pair(songsJsonRaw, 0)
        }
    }

    /**
     * Does nothing if the overlay is already fully shown. Otherwise it restarts from transparent
     * and fades in over 200 ms.
     */
    private fun showLoadingWithFade() {
        val loadingLayout = binding.loadingLayout
        if (loadingLayout.visibility == View.VISIBLE && loadingLayout.alpha == 1f) return
        loadingLayout.visibility = View.VISIBLE
        loadingLayout.alpha = 0f
        loadingLayout.animate()
            .alpha(1f)
            .setDuration(200L)
            .start()
    }

    private fun hideLoadingWithFade() {
        val loadingLayout = binding.loadingLayout
        // Skips if the overlay is already hidden or transparent. The view is set to GONE only when
        // the fade ends, so until then it still takes touches.
        if (loadingLayout.visibility != View.VISIBLE || loadingLayout.alpha == 0f) return
        loadingLayout.animate()
            .alpha(0f)
            .setDuration(200L)
            .withEndAction {
                loadingLayout.visibility = View.GONE
            }
            .start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding, which makes binding throw from here on. Callbacks that run later
        // should go through _binding?.
        _binding = null
    }
}
