/*
 * Opens right-side batch-edit panels over a list of songs or a grid of playlists, then carries out
 * bulk actions on the items the user selects. show routes a call by SourceType to showSongs or
 * showPlaylist. Each of these inflates batch_editor, fills its adapter after a one-second delay,
 * and wires the title, select-all and action views to the adapter's selection. Network actions
 * read the stored credentials, hide the list behind loadingOverlay, and run a suspend helper in a
 * lifecycle scope. That helper calls PlayListHelper or BatchHelper, applies the result to the
 * adapter and restores the list.
 */
package com.seltanix.rongle.container

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.BatchEditorAdapter
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.fragment.library.LibraryPlaylistEvents
import com.seltanix.rongle.fragment.library.PlaylistBatchAdapter
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.fragment.profile.ProfilePagerAdapter
import com.seltanix.rongle.kioem.BatchHelper
import com.seltanix.rongle.kioem.PlayListHelper
import com.seltanix.rongle.util.EnigmaMage
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared state for every panel opened from this object: the deleting dialog currently in use.
 */
object BatchEditorPanel {
    /**
     * Holds only the most recently built deleting dialog. showDeletingDialog replaces the
     * reference and dismissDeletingDialog clears it, so a second show before a dismiss leaves the
     * first dialog out of reach of this field.
     */
    private var deletingDialog: Dialog? = null

    /**
     * Controls which bottom action buttons the song panel shows. A non-null instance passed to
     * show replaces the per-source defaults in showSongs as a whole, so every flag it carries is
     * used, including ones left at their defaults.
     */
    data class ActionVisibility(
        val showAddQueue: Boolean = true, val showCollectPlaylist: Boolean = true, val showLike: Boolean = true, val showDownload: Boolean = true, val showDelete: Boolean = false
    )

    /**
     * PLAYLIST opens the playlist grid through showPlaylist. The other three values open the song
     * list through showSongs, and they also select that list's default buttons and its delete
     * behaviour.
     */
    enum class SourceType { PLAYED_SONGS, FAVORITE_SONGS, PLAYLIST_SONGS, PLAYLIST }

    /**
     * With an empty list this shows a toast and returns, so no panel is opened and neither
     * onPanelDismiss nor any other callback runs.
     */
    private fun showSongs(sourceType: SourceType, activity: FragmentActivity, items: List<UnifiedSongItem>, playlistId: String?, actionVisibility: ActionVisibility?, onConfirmRemoveSongs: ((FragmentActivity, String, Set<String>) -> Unit)?, onPanelDismiss: (() -> Unit)?, onFavoriteOrderChanged: ((String, List<UnifiedSongItem>) -> Unit)?, onFavoriteListChanged: ((List<UnifiedSongItem>) -> Unit)?
    ) {
        if (items.isEmpty()) {
            android.widget.Toast.makeText(activity, "暂无可编辑内容", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        // The adapter and the two Ref holders are created outside the setView lambda because the
        // dismiss listener attached after it must read the same adapter and the same dirty flag.
        val adapter = BatchEditorAdapter()
        // A mutable boolean box shared by ItemDragCallback and the dismiss listener. The favourite
        // order is reported on dismiss only if this is true at that moment.
        val favoriteOrderDirty = kotlin.jvm.internal.Ref.BooleanRef()
        // Lets the adapter's onStartDrag lambda reach the ItemTouchHelper, which is assigned only
        // in the favourites branch and otherwise stays null.
        val itemTouchHelperRef = kotlin.jvm.internal.Ref.ObjectRef<androidx.recyclerview.widget.ItemTouchHelper>()

        // The panel slides in from the right because of setPosition(RIGHT) at the end of the
        // chain. The dim amount and the corner radius apply to the card that holds batch_editor.
        bm.ui.overlay.TipsDialogBuilder(activity).setTipsCardRadius(20).setTipsStrokeWidth(0).setLayoutMargin(0, 0, 0, 0).setBackgroundDimAmount(0.4f).setRightTranslateOnlyEnabled(true).setUseCardBottomPadding(true).setRightSmoothDuration(300, 300).setTipsCardBackgroundColor(ContextCompat.getColor(activity, R.color.b_1)).setView(R.layout.batch_editor) { view ->
                val tvChoose = view.findViewById<TextView>(R.id.tv_choose)
                val tvTitle = view.findViewById<TextView>(R.id.tv_title)
                val tvDone = view.findViewById<TextView>(R.id.tv_done)
                val actionAddQueue = view.findViewById<View>(R.id.action_add_queue)
                val actionCollectPlaylist = view.findViewById<View>(R.id.action_collect_playlist)
                val actionLike = view.findViewById<View>(R.id.action_like)
                val actionDownload = view.findViewById<View>(R.id.action_download)
                val actionDelete = view.findViewById<View>(R.id.action_delete)
                val bottomActionBar = view.findViewById<View>(R.id.bottom_action_bar)
                val loadingOverlay = view.findViewById<View>(R.id.loading_overlay)

                val rv = view.findViewById<RecyclerView>(R.id.rv_batch)
                // The list stays hidden and the loading overlay visible until the delayed fill
                // below attaches the adapter.
                rv.layoutManager = LinearLayoutManager(view.context)
                rv.visibility = View.GONE
                loadingOverlay?.visibility = View.VISIBLE

                // Reordering by drag is offered only for favourites. For any other source the drag
                // handle is hidden and no ItemTouchHelper is attached to the list.
                val isFavorite = sourceType == SourceType.FAVORITE_SONGS
                adapter.showDragHandle = isFavorite
                if (isFavorite) {
                    val callback = ItemDragCallback(adapter, favoriteOrderDirty)
                    val touchHelper = androidx.recyclerview.widget.ItemTouchHelper(callback)
                    touchHelper.attachToRecyclerView(rv)
                    itemTouchHelperRef.element = touchHelper
                    // startDrag goes through the Ref, so a drag started from a row's handle uses
                    // the helper attached just above.
                    adapter.onStartDrag = { holder -> itemTouchHelperRef.element?.startDrag(holder) }
                }

                // The items are loaded and the adapter attached only after 1000 ms. Until then the
                // adapter is empty, so selection-based actions find nothing to act on.
                view.postDelayed({
                    adapter.setItemsFromUnified(items)
                    rv.adapter = adapter
                    rv.visibility = View.VISIBLE
                    loadingOverlay?.visibility = View.GONE
                }, 1000)

                // The song panel uses the bottom action bar, while tvDone is hidden. showPlaylist
                // reverses both.
                bottomActionBar.visibility = View.VISIBLE
                tvDone.visibility = View.GONE
                // Per-source defaults apply only when the caller passed no ActionVisibility. For
                // example, FAVORITE_SONGS shows delete but hides like, and PLAYLIST_SONGS shows
                // like but hides delete.
                val effectiveVisibility = actionVisibility ?: when (sourceType) {
                    SourceType.PLAYED_SONGS -> ActionVisibility(
                        showAddQueue = true, showCollectPlaylist = true, showLike = true, showDownload = true, showDelete = true
                    )
                    SourceType.FAVORITE_SONGS -> ActionVisibility(
                        showAddQueue = true, showCollectPlaylist = true, showLike = false, showDownload = true, showDelete = true
                    )
                    SourceType.PLAYLIST_SONGS -> ActionVisibility(
                        showAddQueue = true, showCollectPlaylist = true, showLike = true, showDownload = true, showDelete = false
                    )
                    SourceType.PLAYLIST -> ActionVisibility(
                        showAddQueue = false, showCollectPlaylist = false, showLike = false, showDownload = false, showDelete = false
                    )
                }
                actionAddQueue.visibility = if (effectiveVisibility.showAddQueue) View.VISIBLE else View.GONE
                actionCollectPlaylist.visibility = if (effectiveVisibility.showCollectPlaylist) View.VISIBLE else View.GONE
                actionLike.visibility = if (effectiveVisibility.showLike) View.VISIBLE else View.GONE
                actionDownload.visibility = if (effectiveVisibility.showDownload) View.VISIBLE else View.GONE
                actionDelete.visibility = if (effectiveVisibility.showDelete) View.VISIBLE else View.GONE

                // For favorites the delete action acts as "unlike", so relabel its first text child
                if (sourceType == SourceType.FAVORITE_SONGS) {
                    // Only direct TextView children are searched, and only the first is
                    // relabelled. Any failure, or a delete view that is not a ViewGroup, leaves
                    // the label unchanged without an error.
                    runCatching {
                        (actionDelete as? ViewGroup)?.let { group ->
                            (0 until group.childCount).mapNotNull { group.getChildAt(it) as? TextView }.firstOrNull()
                        }?.text = "取消喜欢"
                    }
                }

                // The title starts at zero selected. After that, every selection change from the
                // adapter recomputes both the title and the select-all label.
                updateSongTitle(tvTitle, tvChoose, adapter, 0)
                adapter.onSelectionChanged = { count -> updateSongTitle(tvTitle, tvChoose, adapter, count) }
                // Tapping select-all toggles: it selects everything unless everything is already
                // selected, in which case it clears the selection.
                tvChoose.setOnClickListener { adapter.selectAll(!adapter.isAllSelected()) }

                actionAddQueue.setOnClickListener { android.widget.Toast.makeText(activity, "等待开发...", android.widget.Toast.LENGTH_SHORT).show() }
                actionCollectPlaylist.setOnClickListener { android.widget.Toast.makeText(activity, "等待开发...", android.widget.Toast.LENGTH_SHORT).show() }

                actionLike.setOnClickListener {
                    val selectedItems = adapter.getSelectedItems()
                    // With nothing selected the tap is ignored, with no toast.
                    if (selectedItems.isEmpty()) return@setOnClickListener

                    // At most 20 songs are sent per request. For example, with 27 selected a toast
                    // appears and only the first 20 in getSelectedItems order go on.
                    val effectiveItems = if (selectedItems.size > 20) {
                        android.widget.Toast.makeText(activity, "单次最多添加20首，已自动截取前20首", android.widget.Toast.LENGTH_SHORT).show()
                        selectedItems.take(20)
                    } else {
                        selectedItems
                    }

                    // Both stored values must exist and be non-empty. If either is missing the
                    // user sees a not-logged-in toast and no request is made.
                    val prefs = activity.getSharedPreferences("sponsor_config", android.content.Context.MODE_PRIVATE)
                    val encryptedId = prefs.getString("id", null)
                    val encryptedToken = prefs.getString("token", null)
                    if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
                        android.widget.Toast.makeText(activity, "未登录", android.widget.Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // A decrypt failure becomes an empty string, which the next check turns into a
                    // separate toast, so an exception never escapes the click handler.
                    val id = try { EnigmaMage.decrypt(encryptedId) } catch (e: Exception) { "" }
                    val token = try { EnigmaMage.decrypt(encryptedToken) } catch (e: Exception) { "" }
                    if (id.isEmpty() || token.isEmpty()) {
                        android.widget.Toast.makeText(activity, "登录信息失效", android.widget.Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // Only PlayedItem rows with a non-empty songId become like entries. Rows of
                    // any other raw type are dropped, and a missing cover is sent as an empty
                    // string.
                    val likeItems = effectiveItems.mapNotNull { item ->
                        val raw = item.raw as? ItemModels.PlayedItem ?: return@mapNotNull null
                        if (raw.songId.isEmpty()) return@mapNotNull null
                        PlayListHelper.SongLikeItem(
                            songId = raw.songId,
                            name = raw.songName,
                            artist = raw.songArtist,
                            img = item.cover ?: "",
                            route = raw.route
                        )
                    }
                    // Builds the keys used later to dim and deselect the liked rows, in the form
                    // route|songId. For example, route "a" and id "7" give "a|7". The same two
                    // filters as likeItems apply, so both collections cover the same songs.
                    val removeKeys = effectiveItems.mapNotNull { item ->
                        val raw = item.raw as? ItemModels.PlayedItem ?: return@mapNotNull null
                        if (raw.songId.isEmpty()) null else "${raw.route}|${raw.songId}"
                    }.toSet()
                    // If no selected row qualified, the flow stops here, before the list is hidden
                    // or any request starts.
                    if (likeItems.isEmpty()) {
                        android.widget.Toast.makeText(activity, "歌曲数据不完整", android.widget.Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // The list is hidden before launching. likeSongs shows it again after the call
                    // on both success and error.
                    rv.visibility = View.GONE
                    loadingOverlay?.visibility = View.VISIBLE
                    activity.lifecycleScope.launch {
                        likeSongs(id, token, likeItems, activity, adapter, removeKeys, rv, loadingOverlay)
                    }
                }

                actionDownload.setOnClickListener { android.widget.Toast.makeText(activity, "等待开发...", android.widget.Toast.LENGTH_SHORT).show() }

                // What delete does depends on the source: remove from play history, unlike, or
                // remove from a playlist. For PLAYLIST it falls through to a toast.
                actionDelete.setOnClickListener {
                    val selectedItems = adapter.getSelectedItems()
                    if (selectedItems.isEmpty()) return@setOnClickListener

                    when (sourceType) {
                        SourceType.PLAYED_SONGS -> {
                            // Each selected PlayedItem contributes a {songId, route} object to the
                            // JSON array and a route:songId key to removeKeys. Rows with any other
                            // raw type are skipped in both.
                            val songs = JSONArray()
                            val removeKeys = mutableSetOf<String>()
                            selectedItems.forEach { item ->
                                val raw = item.raw as? ItemModels.PlayedItem ?: return@forEach
                                val obj = JSONObject().apply {
                                    put("songId", raw.songId)
                                    put("route", raw.route)
                                }
                                songs.put(obj)
                                removeKeys.add("${raw.route}:${raw.songId}")
                            }
                            // This confirm button neither dismisses the dialog nor changes the
                            // list. Both are left to onConfirmRemoveSongs, and when that is null
                            // the tap has no effect.
                            TipsDialogBuilder(activity)
                                .setTitle("删除提示")
                                .setMessage("是否将选中的歌曲从最近播放记录中移除？")
                                .setIconVisible(true)
                                .setCancelTextColor(ContextCompat.getColor(activity, R.color.t_0))
                                .setConfirmBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_confirm))
                                .setNegativeButton("取消") {
                                    TipsOverlayManager.dismiss()
                                }
                                .setPositiveButton("确定删除") {
                                    onConfirmRemoveSongs?.invoke(activity, songs.toString(), removeKeys)
                                }
                                .setPosition(TipsDialogPosition.BOTTOM)
                                .show()
                        }

                        SourceType.FAVORITE_SONGS -> {
                            // Uses the same credential check as the like action: a missing value
                            // stops with a not-logged-in toast, and a value that fails to decrypt
                            // stops with an invalid-login toast.
                            val prefs = activity.getSharedPreferences("sponsor_config", android.content.Context.MODE_PRIVATE)
                            val encryptedId = prefs.getString("id", null)
                            val encryptedToken = prefs.getString("token", null)
                            if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
                                android.widget.Toast.makeText(activity, "未登录", android.widget.Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            val id = try { EnigmaMage.decrypt(encryptedId) } catch (e: Exception) { "" }
                            val token = try { EnigmaMage.decrypt(encryptedToken) } catch (e: Exception) { "" }
                            if (id.isEmpty() || token.isEmpty()) {
                                android.widget.Toast.makeText(activity, "登录信息失效", android.widget.Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            // The favourites list is addressed by a list id made from the
                            // decrypted user id, as unfavoriteSongs expects.
                            val sid = "sponsor$id"
                            // Only FavorItem rows are paired as (songId, route). Unlike the
                            // playlist branch, empty ids are kept and the dialog is shown even
                            // when the list is empty.
                            val removeItems = selectedItems.mapNotNull { item ->
                                val raw = item.raw as? ItemModels.FavorItem ?: return@mapNotNull null
                                Pair(raw.songId, raw.route)
                            }
                            TipsDialogBuilder(activity)
                                .setTitle("取消喜欢")
                                .setMessage("是否取消选中歌曲的喜欢？")
                                .setIconVisible(true)
                                .setCancelTextColor(ContextCompat.getColor(activity, R.color.t_0))
                                .setConfirmBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_confirm))
                                .setNegativeButton("取消") {
                                    TipsOverlayManager.dismiss()
                                }
                                .setPositiveButton("确定") {
                                    // Closes the confirmation first, then hides the list behind
                                    // the overlay. removeFromList restores the list once the
                                    // request finishes.
                                    TipsOverlayManager.dismiss()
                                    rv.visibility = View.GONE
                                    loadingOverlay?.visibility = View.VISIBLE
                                    activity.lifecycleScope.launch {
                                        unfavoriteSongs(id, token, sid, removeItems, adapter, onFavoriteListChanged, activity, rv, loadingOverlay, tvTitle, tvChoose)
                                    }
                                }
                                .setPosition(TipsDialogPosition.BOTTOM)
                                .show()
                        }

                        SourceType.PLAYLIST_SONGS -> {
                            // Repeats the same two-step credential check before any
                            // playlist-specific validation.
                            val prefs = activity.getSharedPreferences("sponsor_config", android.content.Context.MODE_PRIVATE)
                            val encryptedId = prefs.getString("id", null)
                            val encryptedToken = prefs.getString("token", null)
                            if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
                                android.widget.Toast.makeText(activity, "未登录", android.widget.Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            val id = try { EnigmaMage.decrypt(encryptedId) } catch (e: Exception) { "" }
                            val token = try { EnigmaMage.decrypt(encryptedToken) } catch (e: Exception) { "" }
                            if (id.isEmpty() || token.isEmpty()) {
                                android.widget.Toast.makeText(activity, "登录信息失效", android.widget.Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            // Copied to a local val so the smart cast from isNullOrEmpty holds
                            // inside the later lambdas. A null or empty playlistId stops the flow
                            // with a toast.
                            val listId = playlistId
                            if (listId.isNullOrEmpty()) {
                                android.widget.Toast.makeText(activity, "歌单ID无效", android.widget.Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            // Only PlayedItem rows with non-empty songIds are paired. If none
                            // remain, the tap ends silently before the confirmation dialog.
                            val removeItems = selectedItems.mapNotNull { item ->
                                val raw = item.raw as? ItemModels.PlayedItem ?: return@mapNotNull null
                                if (raw.songId.isEmpty()) return@mapNotNull null
                                Pair(raw.songId, raw.route)
                            }
                            if (removeItems.isEmpty()) return@setOnClickListener
                            TipsDialogBuilder(activity)
                                .setTitle("移除提示")
                                .setMessage("是否将选中的歌曲从歌单中移除？")
                                .setIconVisible(true)
                                .setCancelTextColor(ContextCompat.getColor(activity, R.color.t_0))
                                .setConfirmBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_confirm))
                                .setNegativeButton("取消") {
                                    TipsOverlayManager.dismiss()
                                }
                                .setPositiveButton("确定") {
                                    // Same order as the unlike branch: close the confirmation,
                                    // hide the list, then run the request in the activity's
                                    // lifecycle scope.
                                    TipsOverlayManager.dismiss()
                                    rv.visibility = View.GONE
                                    loadingOverlay?.visibility = View.VISIBLE
                                    activity.lifecycleScope.launch {
                                        removeSongsFromPlaylist(id, token, listId, removeItems, adapter, activity, rv, loadingOverlay, tvTitle, tvChoose)
                                    }
                                }
                                .setPosition(TipsDialogPosition.BOTTOM)
                                .show()
                        }

                        else -> android.widget.Toast.makeText(activity, "等待开发...", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }.setOnDismissListener {
                    // Runs on every dismiss. The order is reported only for favourites, and only
                    // when the dirty flag is set. onPanelDismiss is then invoked in every case,
                    // even if building the JSON fails.
                    if (sourceType == SourceType.FAVORITE_SONGS && favoriteOrderDirty.element) {
                        runCatching {
                            // Serialises the adapter's current order as {song_id, route} objects.
                            // For example, rows B then A give
                            // [{"song_id":"B",…},{"song_id":"A",…}]. A row whose raw is not a
                            // FavorItem is sent with an empty song_id and the item's own route.
                            val songIdArray = JSONArray()
                            val orderedItems = adapter.getCurrentItems()
                            orderedItems.forEach { item ->
                                val raw = item.raw as? ItemModels.FavorItem
                                songIdArray.put(JSONObject().apply {
                                    put("song_id", raw?.songId ?: "")
                                    put("route", raw?.route ?: item.route)
                                })
                            }
                            // The callback receives both the JSON string and the same ordered item
                            // list. Any exception thrown here or above is swallowed by
                            // runCatching.
                            onFavoriteOrderChanged?.invoke(songIdArray.toString(), orderedItems)
                        }
                    }
                    onPanelDismiss?.invoke()
                }.setPosition(TipsDialogPosition.RIGHT).show()
    }

    /**
     * Song sources use songItems and the song callbacks. PLAYLIST uses host and playlistItems.
     * Arguments meant for the other path are ignored.
     */
    fun show(sourceType: SourceType, activity: FragmentActivity, host: Fragment? = null, songItems: List<UnifiedSongItem> = emptyList(), playlistId: String? = null, actionVisibility: ActionVisibility? = null, onConfirmRemoveSongs: ((FragmentActivity, String, Set<String>) -> Unit)? = null, playlistItems: List<PlaylistItem> = emptyList(), onPanelDismiss: (() -> Unit)? = null, onFavoriteOrderChanged: ((String, List<UnifiedSongItem>) -> Unit)? = null, onFavoriteListChanged: ((List<UnifiedSongItem>) -> Unit)? = null
    ) = when (sourceType) {
        SourceType.PLAYED_SONGS, SourceType.FAVORITE_SONGS, SourceType.PLAYLIST_SONGS -> showSongs(sourceType, activity, songItems, playlistId, actionVisibility, onConfirmRemoveSongs, onPanelDismiss, onFavoriteOrderChanged, onFavoriteListChanged)
        // With no host fragment the PLAYLIST case does nothing and returns Unit, so no panel or
        // toast appears.
        SourceType.PLAYLIST -> host?.let { showPlaylist(it, playlistItems, onPanelDismiss) } ?: Unit
    }

    private fun updateSongTitle(titleView: TextView, selectAllView: TextView, adapter: BatchEditorAdapter, selectedCount: Int) {
        // Any count of zero or less shows the plain title. Otherwise the count is put into the
        // title text.
        titleView.text = if (selectedCount <= 0) "批量管理" else "已选择${selectedCount}首歌曲"
        // The select-all label is based on the adapter's own state, not on selectedCount, so it
        // stays right after selectAll and after removals.
        selectAllView.text = if (adapter.isAllSelected()) "取消全选" else "全选"
    }

    private fun showPlaylist(fragment: Fragment, items: List<PlaylistItem>, onPanelDismiss: (() -> Unit)?) {
        // Returns silently when the fragment is not attached, because requireContext and
        // viewLifecycleOwner below need an attached fragment.
        if (!fragment.isAdded) return
        if (items.isEmpty()) {
            android.widget.Toast.makeText(fragment.requireContext(), "暂无歌单可供批量操作", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val context = fragment.requireContext()

        bm.ui.overlay.TipsDialogBuilder(context).setTipsCardRadius(20).setTipsStrokeWidth(0).setLayoutMarginHorizontal(0).setLayoutMarginBottom(0).setLayoutMarginTop(0).setTipsCardBackgroundColor(ContextCompat.getColor(context, R.color.b_1)).setView(R.layout.batch_editor) { view ->
                val tvChoose = view.findViewById<TextView>(R.id.tv_choose)
                val tvTitle = view.findViewById<TextView>(R.id.tv_title)
                val tvDone = view.findViewById<TextView>(R.id.tv_done)
                val bottomActionBar = view.findViewById<View>(R.id.bottom_action_bar)
                val loadingOverlay = view.findViewById<View>(R.id.loading_overlay)

                val rv = view.findViewById<RecyclerView>(R.id.rv_batch)
                // The playlist grid gets 10 dp of horizontal padding on each side, converted to
                // pixels with the screen density.
                rv.layoutManager = createGridLayoutManager(context)
                rv.setPadding((context.resources.displayMetrics.density * 10f).toInt(), 0, (context.resources.displayMetrics.density * 10f).toInt(), 0)
                rv.visibility = View.GONE
                loadingOverlay?.visibility = View.VISIBLE

                val adapter = PlaylistBatchAdapter()
                // A mutable copy that deletePlaylists shrinks in place, so later deletes and
                // adapter refreshes in this panel work from the reduced list rather than the
                // original items.
                val currentItems = items.toMutableList()

                // Same one-second delayed fill as the song panel, after which the grid becomes
                // visible.
                view.postDelayed({
                    adapter.setItems(currentItems)
                    rv.adapter = adapter
                    rv.visibility = View.VISIBLE
                    loadingOverlay?.visibility = View.GONE
                }, 1000)

                // The playlist panel has no action bar. tvDone is the delete trigger instead.
                bottomActionBar.visibility = View.GONE
                tvDone.visibility = View.VISIBLE

                updatePlaylistTitle(tvTitle, tvChoose, adapter, 0)
                adapter.onSelectionChanged = { count -> updatePlaylistTitle(tvTitle, tvChoose, adapter, count) }
                tvChoose.setOnClickListener { adapter.selectAll(!adapter.isAllSelected()) }

                tvDone.setOnClickListener {
                    val selectedItems = adapter.getSelectedItems()
                    // Nothing selected means no confirmation dialog.
                    if (selectedItems.isEmpty()) return@setOnClickListener
                    TipsDialogBuilder(context)
                        .setTitle("删除提示")
                        .setMessage("是否删除选中的歌单？")
                        .setIconVisible(true)
                        .setCancelTextColor(ContextCompat.getColor(context, R.color.t_0))
                        .setConfirmBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_confirm))
                        .setNegativeButton("取消") {
                            TipsOverlayManager.dismiss()
                        }
                        .setPositiveButton("确定删除") {
                            // Only non-null playlist ids are collected. Selected items without an
                            // id are still handed to BatchHelper, but the success path cannot
                            // remove them from currentItems by id.
                            val playlistIds = selectedItems.mapNotNull { it.playlistId }.toSet()
                            TipsOverlayManager.dismiss()
                            // The blocking dialog is shown before the coroutine starts, and
                            // deletePlaylists dismisses it once BatchHelper returns. The work runs
                            // in the fragment's view lifecycle scope.
                            showDeletingDialog(context)
                            fragment.viewLifecycleOwner.lifecycleScope.launch {
                                deletePlaylists(context, selectedItems, playlistIds, currentItems, adapter)
                            }
                        }
                        .setPosition(TipsDialogPosition.BOTTOM)
                        .show()
                }
            }
            .setOnDismissListener { onPanelDismiss?.invoke() }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    private fun updatePlaylistTitle(titleView: TextView, selectAllView: TextView, adapter: PlaylistBatchAdapter, selectedCount: Int) {
        titleView.text = if (selectedCount <= 0) "批量管理" else "已选择${selectedCount}个歌单"
        selectAllView.text = if (adapter.isAllSelected()) "取消全选" else "全选"
    }

    /**
     * A new dialog is created on every call, bound to the context passed in. It cannot be
     * cancelled by back or outside taps, so only dismissDeletingDialog closes it.
     */
    private fun showDeletingDialog(context: android.content.Context) {
        // Inflated without a parent because the dialog's setView takes ownership of the view.
        val loadingView = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null)
        loadingView.findViewById<TextView>(R.id.tv_title).text = "删除中，请稍候…"
        // The reference is stored before show so dismissDeletingDialog can reach the dialog.
        deletingDialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(context).setView(loadingView).setCancelable(false).create()
        deletingDialog?.show()
        // Window changes are applied after show because the window is set up by then. The result
        // is a transparent 130 dp square, for example 390×390 px at density 3.
        deletingDialog?.window?.let { window ->
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            val size = (context.resources.displayMetrics.density * 130f).toInt()
            window.setLayout(size, size)
        }
    }

    /**
     * Hides the dialog and drops the reference, so the next showDeletingDialog builds a new one.
     */
    internal fun dismissDeletingDialog() {
        deletingDialog?.dismiss()
        deletingDialog = null
    }

    /** Likes the chosen played songs; liked rows are dimmed and deselected, and the favourites page reloads. */
    private suspend fun likeSongs(id: String, token: String, likeItems: List<PlayListHelper.SongLikeItem>, activity: FragmentActivity, adapter: BatchEditorAdapter, removeKeys: Set<String>, rv: RecyclerView, loadingOverlay: View?) {
        // On success the liked rows are dimmed and deselected rather than removed.
        // needRefreshFavorites is raised so the favourites page reloads. An Error uses its
        // message, or a fallback text when the message is null.
        when (val result = PlayListHelper.likeSongs(id, token, likeItems)) {
            is PlayListHelper.ApiResult.Success -> {
                adapter.addDimmedKeys(removeKeys)
                adapter.deselectByKeys(removeKeys)
                ProfilePagerAdapter.needRefreshFavorites = true
                android.widget.Toast.makeText(activity, "已添加到我的喜欢", android.widget.Toast.LENGTH_SHORT).show()
            }
            is PlayListHelper.ApiResult.Error ->
                android.widget.Toast.makeText(activity, result.message ?: "添加喜欢失败", android.widget.Toast.LENGTH_SHORT).show()
        }
        // Runs after both branches, so the list always comes back from behind the overlay once the
        // call returns.
        rv.visibility = View.VISIBLE
        loadingOverlay?.visibility = View.GONE
    }

    /** Removes the songs from the favourites playlist ("sponsor<id>") and reports the list that remains. */
    private suspend fun unfavoriteSongs(id: String, token: String, sid: String, removeItems: List<Pair<String, String>>, adapter: BatchEditorAdapter, onFavoriteListChanged: ((List<UnifiedSongItem>) -> Unit)?, activity: FragmentActivity, rv: RecyclerView, loadingOverlay: View?, tvTitle: TextView, tvChoose: TextView) {
        // Reports the remaining list only when removeFromList returns non-null, which happens on
        // success. On failure only the error toast is shown.
        val remaining = removeFromList(PlayListHelper.removeSongs(id, token, sid, removeItems), removeItems, adapter, activity, rv, loadingOverlay, tvTitle, tvChoose, "已取消喜欢")
        if (remaining != null) onFavoriteListChanged?.invoke(remaining)
    }

    private suspend fun removeSongsFromPlaylist(id: String, token: String, listId: String, removeItems: List<Pair<String, String>>, adapter: BatchEditorAdapter, activity: FragmentActivity, rv: RecyclerView, loadingOverlay: View?, tvTitle: TextView, tvChoose: TextView) {
        // The remaining list is not used here: the panel's adapter has already been updated, and
        // there is no callback for playlist changes.
        removeFromList(PlayListHelper.removeSongs(id, token, listId, removeItems), removeItems, adapter, activity, rv, loadingOverlay, tvTitle, tvChoose, "已从歌单移除")
    }

    /** On success drops the removed (songId, route) rows from the panel and returns what is left; null on failure. */
    private fun removeFromList(result: PlayListHelper.ApiResult<JSONObject>, removeItems: List<Pair<String, String>>, adapter: BatchEditorAdapter, activity: FragmentActivity, rv: RecyclerView, loadingOverlay: View?, tvTitle: TextView, tvChoose: TextView, doneText: String): List<UnifiedSongItem>? {
        // The list is restored before the result is checked, so it reappears on both success and
        // failure.
        rv.visibility = View.VISIBLE
        loadingOverlay?.visibility = View.GONE
        if (result is PlayListHelper.ApiResult.Error) {
            android.widget.Toast.makeText(activity, result.message ?: "操作失败", android.widget.Toast.LENGTH_SHORT).show()
            return null
        }
        // A row is dropped when its (songId, route) pair equals a removed pair. For example,
        // removing ("7","a") drops a row with songId 7 on route a but keeps ("7","b"). Rows whose
        // raw is neither FavorItem nor PlayedItem give a null key and are always kept.
        val removed = removeItems.toSet()
        val remaining = adapter.getCurrentItems().filterNot { item ->
            val key = (item.raw as? ItemModels.FavorItem)?.let { it.songId to it.route }
                ?: (item.raw as? ItemModels.PlayedItem)?.let { it.songId to it.route }
            key in removed
        }
        adapter.setItemsFromUnified(remaining)
        // The title is recomputed from the adapter's count after the reload, so it shows what is
        // still selected.
        updateSongTitle(tvTitle, tvChoose, adapter, adapter.selectedCount())
        android.widget.Toast.makeText(activity, doneText, android.widget.Toast.LENGTH_SHORT).show()
        return remaining
    }

    /** Deletes the selected playlists (BatchHelper), drops them from the panel and tells the library. */
    private suspend fun deletePlaylists(context: android.content.Context, selectedItems: List<PlaylistItem>, playlistIds: Set<String>, currentItems: MutableList<PlaylistItem>, adapter: PlaylistBatchAdapter) {
        val result = BatchHelper.deletePlaylists(context, selectedItems)
        // The blocking dialog closes as soon as BatchHelper returns, whether the result is a
        // success or an error.
        dismissDeletingDialog()
        when (result) {
            is BatchHelper.DeletePlaylistsResult.Success -> {
                // Removes by id from the shared mutable list and then hands the same list to the
                // adapter. On error the panel is left as it was.
                currentItems.removeAll { it.playlistId in playlistIds }
                adapter.setItems(currentItems)
                // As a single delete does (DeletePlaylist), so the library's playlist list reloads.
                playlistIds.forEach { LibraryPlaylistEvents.onPlaylistSongsChanged?.invoke(it, "Rongle") }
                android.widget.Toast.makeText(context, "歌单已删除", android.widget.Toast.LENGTH_SHORT).show()
            }
            is BatchHelper.DeletePlaylistsResult.Error ->
                android.widget.Toast.makeText(context, result.message, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The span is the screen width divided by a 108 dp minimum cell, clamped to 3–5. For example,
     * 1080 px at density 3 gives 1080/324 = 3.3, so 3 columns. 2560 px at density 2 gives 11.8,
     * clamped to 5.
     */
    private fun createGridLayoutManager(context: android.content.Context): GridLayoutManager {
        val displayMetrics = context.resources.displayMetrics
        val itemMinWidthPx = displayMetrics.density * 108f
        val spanCount = (displayMetrics.widthPixels / itemMinWidthPx).toInt().coerceAtLeast(1).coerceIn(3, 5)
        return GridLayoutManager(context, spanCount)
    }
}
