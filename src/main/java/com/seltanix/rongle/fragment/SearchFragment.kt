/*
 * Implements a song search screen with two selectable backends, live keyword suggestions, a
 * server-synced search history shown as chips, and a QR scan entry that can open a share dialog.
 * Typing goes through the TextWatcher, which switches the history views and fetches suggestions
 * into keywordAdapter. A submit from the button, the IME action, a suggestion tap or a history
 * chip goes to coolMeSongSearchApi or cloudSongSearchApi according to currentSearchType. Each of
 * those records the keyword through saveSearchHistory and swaps the list over to unifyAdapter.
 * History state lives in searchHistory plus the historyExpanded and historyCleared flags, and each
 * change to them is followed by renderHistoryFlow on the main thread. OkHttp callbacks run off the
 * main thread and post back with runOnUiThread, and several of them check _binding or isAdded
 * because the view may be gone by then.
 */
package com.seltanix.rongle.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.TransitionManager
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.transition.platform.MaterialSharedAxis
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.seltanix.rongle.Application
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.KeywordAdapter
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.adapter.UnifyAdapter
import com.seltanix.rongle.databinding.ActivitySearchBinding
import com.seltanix.rongle.fragment.profile.ProfileFragment
import com.seltanix.rongle.toolkit.qrtik.DimensionalActivity
import com.seltanix.rongle.toolkit.share.SharePlayHelper
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.InsetsApplyUtil
import com.seltanix.rongle.util.SearchMusic
import com.seltanix.rongle.util.Song
import com.seltanix.rongle.util.SongStorageManager
import com.seltanix.rongle.widget.FlowLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SearchFragment : Fragment() {
    private var _binding: ActivitySearchBinding? = null
    /**
     * The !! throws if read before onCreateView or after onDestroyView, so code that may run after
     * the view is destroyed reads _binding directly instead.
     */
    private val binding get() = _binding!!
    private lateinit var unifyAdapter: UnifyAdapter

    /**
     * Chooses which backend a submitted keyword is sent to; it also picks the route string
     * attached to each result.
     */
    private enum class SearchType { COOLME, CLOUD }

    /**
     * Set from the persisted preference in onViewCreated and changed only by the two type cards in
     * setupSearchTypeToggle.
     */
    private var currentSearchType: SearchType = SearchType.COOLME

    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the fragment is started; it receives the result of DimensionalActivity started from
     * openScan.
     */
    private val qrScanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != android.app.Activity.RESULT_OK) return@registerForActivityResult
        val data = result.data
        // Nothing at all happens unless the scan returned RESULT_OK and a non-empty raw result;
        // the toast below only covers a raw result that came with no share details.
        val resultRaw = data?.getStringExtra("EXTRA_QR_RESULT").orEmpty()
        if (resultRaw.isNotEmpty()) {
            Log.d(TAG_SHARE, "qr result raw=<$resultRaw>")
            val songName = data?.getStringExtra("EXTRA_SHARE_SONG_NAME").orEmpty()
            val songArtist = data?.getStringExtra("EXTRA_SHARE_SONG_ARTIST").orEmpty()
            val sharerNickname = data?.getStringExtra("EXTRA_SHARE_SHARER_NICKNAME").orEmpty()
            val sharerAvatarUrl = data?.getStringExtra("EXTRA_SHARE_SHARER_AVATAR_URL").orEmpty()
            val coverUrl = data?.getStringExtra("EXTRA_SHARE_COVER_URL").orEmpty()
            // Any single non-empty display extra is enough to show the dialog; the song id and
            // route are read only on this path and may still be empty strings.
            if (songName.isNotEmpty() || songArtist.isNotEmpty() || sharerNickname.isNotEmpty() || sharerAvatarUrl.isNotEmpty() || coverUrl.isNotEmpty()) {
                Log.d(TAG_SHARE, "qr result use extras for dialog")
                val shareSongId = data?.getStringExtra("EXTRA_SHARE_SONG_ID").orEmpty()
                val shareRoute = data?.getStringExtra("EXTRA_SHARE_ROUTE").orEmpty()
                // Shown 500 ms later, and skipped if the fragment has been detached during the
                // wait, since requireActivity would throw then.
                binding.root.postDelayed({
                    if (!isAdded) return@postDelayed
                    SharePlayHelper.showShareDialog(
                        requireActivity(),
                        songName,
                        songArtist,
                        sharerNickname,
                        sharerAvatarUrl,
                        coverUrl,
                        shareSongId,
                        shareRoute
                    )
                }, 500)
                return@registerForActivityResult
            }
            Toast.makeText(
                requireContext(),
                "未识别到分享码",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Gson models for the suggestion response; the fields are nullable because Gson leaves missing
     * JSON keys as null.
     */
    data class KeywordItem(@SerializedName("keyword") val keyword: String?)
    data class KeywordResult(@SerializedName("data") val data: List<KeywordItem>?)

    data class SearchHistoryItem(
        @SerializedName("keyword") val keyword: String?,
        @SerializedName("create_time") val createTime: String?
    )

    data class SearchHistoryData(
        @SerializedName("list") val list: List<SearchHistoryItem>?
    )

    /**
     * The history list sits under the "daten" key, then under "list"; loadSearchHistory reads only
     * that path.
     */
    data class SearchHistoryResponse(
        @SerializedName("status") val status: Int,
        @SerializedName("daten") val daten: SearchHistoryData?
    )

    /**
     * One search hit; both search paths drop any item whose id or name is null and default a
     * missing artist or cover to "".
     */
    data class SongItem(
        @SerializedName("DC_TARGETID") val id: String?,
        @SerializedName("ARTIST") val artist: String?,
        @SerializedName("NAME") val name: String?,
        @SerializedName("web_albumpic_short") val cover: String?
    )

    data class SongResult(
        @SerializedName("abslist") val abslist: List<SongItem>?
    )

    /**
     * Created in onViewCreated; it stays attached to rvContent while the user types and is
     * replaced by unifyAdapter once a search is submitted.
     */
    lateinit var keywordAdapter: KeywordAdapter
    /**
     * Holds the trimmed text from the last onTextChanged call, so "  abc " is kept as "abc".
     */
    var currentKeyword: String = ""

    /**
     * When false and there are more than 5 history keywords, renderHistoryFlow shows only the
     * first 5 plus an expand chip; save, load and clear all reset it to false.
     */
    private var historyExpanded = false
    /**
     * One client shared by the three search_history requests, whereas cloudSongSearchApi builds a
     * new OkHttpClient for each call.
     */
    private val historyClient = OkHttpClient()

    /**
     * Local history, newest first; it is replaced on load, prepended on save and emptied on clear,
     * and only ever changed on the main thread.
     */
    private val searchHistory = mutableListOf<SearchHistoryItem>()

    /**
     * Becomes true only after a clear request gets a server response; while true the TextWatcher
     * keeps all history views hidden, and a later save or load sets it back to false.
     */
    private var historyCleared = false

    /**
     * Cancels any running scale first, then either pops the icon in from scale 0 over 160 ms or
     * shrinks it to 0 and marks it GONE when the animation ends; an icon that is already hidden is
     * reset directly with no animation.
     */
    private fun setClearIconVisible(icon: View, visible: Boolean) {
        icon.animate().cancel()
        if (visible) {
            if (icon.visibility != View.VISIBLE) {
                icon.scaleX = 0f
                icon.scaleY = 0f
                icon.visibility = View.VISIBLE
                icon.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(160)
                    .start()
            }
        } else {
            if (icon.visibility == View.VISIBLE) {
                icon.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(160)
                    .withEndAction { icon.visibility = View.GONE }
                    .start()
            } else {
                icon.scaleX = 0f
                icon.scaleY = 0f
                icon.visibility = View.GONE
            }
        }
    }

    private fun updateClearIcons() {
        // Whitespace-only text counts as empty, so "   " hides both clear icons, matching the
        // trimming done by the search methods.
        val hasText = (binding.edit.text?.toString() ?: "").trim().isNotEmpty()
        setClearIconVisible(binding.ivClearEdit, hasText)
        setClearIconVisible(binding.ivClearMain, hasText)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = ActivitySearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        InsetsApplyUtil.applySystemBarsBottomInsetToMarginBottom(binding.openPlayer)

        val context = requireContext()
        // Restores the last chosen backend; setupSearchTypeToggle then draws the selected card and
        // wires the card clicks.
        currentSearchType = if (Application.isCoolmeSearch(context)) SearchType.COOLME else SearchType.CLOUD
        setupSearchTypeToggle()

        // Runs the history request 320 ms after view creation and skips it if the fragment is no
        // longer added by then.
        binding.root.postDelayed({
            if (!isAdded) return@postDelayed
            loadSearchHistory()
        }, 320)

        // Both delete buttons share this confirmation; only the confirm action calls
        // clearSearchHistoryOnServerAndLocal, after the overlay is dismissed.
        val clearHistoryClick = View.OnClickListener {
            TipsDialogBuilder(context)
                .setTitle("清空搜索记录")
                .setMessage("确定要清空所有搜索记录吗？")
                .setIconVisible(true)
                .setCancelTextColor(ContextCompat.getColor(context, R.color.t_0))
                .setConfirmBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_confirm))
                .setNegativeButton("取消") { TipsOverlayManager.dismiss() }
                .setPositiveButton("确定") {
                    TipsOverlayManager.dismiss()
                    clearSearchHistoryOnServerAndLocal()
                }
                .setPosition(TipsDialogPosition.BOTTOM)
                .show()
        }
        binding.deleteSearchLog.setOnClickListener(clearHistoryClick)
        binding.deleteSearchLogSearch.setOnClickListener(clearHistoryClick)

        // setText fires the TextWatcher synchronously, which puts keywordAdapter back and requests
        // suggestions; the search call afterwards swaps in unifyAdapter, so results end up on
        // screen.
        keywordAdapter = KeywordAdapter(mutableListOf()) { keyword ->
            binding.edit.setText(keyword)
            binding.edit.setSelection(keyword.length)
            when (currentSearchType) {
                SearchType.COOLME -> coolMeSongSearchApi(keyword)
                SearchType.CLOUD -> cloudSongSearchApi(keyword)
            }
        }
        unifyAdapter = UnifyAdapter(mutableListOf())

        binding.rvContent.layoutManager = LinearLayoutManager(context)
        // The list starts with the suggestion adapter and only moves to unifyAdapter when a search
        // is submitted.
        binding.rvContent.adapter = keywordAdapter

        // Tells an existing ProfileFragment that search is closing before popping this fragment,
        // the same steps onHostBackPressed takes.
        binding.ivEnd.setOnClickListener {
            val activityObj = activity as? MainActivity
            val profileFragment = activityObj?.supportFragmentManager?.fragments?.firstOrNull { it is ProfileFragment } as? ProfileFragment
            profileFragment?.onSearchClosed()
            parentFragmentManager.popBackStack()
        }

        binding.openPlayer.visibility = View.VISIBLE

        // Asks MainActivity to open the player first, then closes search the same way as the close
        // button.
        binding.openPlayer.setOnClickListener {
            val activityObj = activity as? MainActivity
            activityObj?.openPlayerFromSearchFragment()
            val profileFragment = activityObj?.supportFragmentManager?.fragments?.firstOrNull { it is ProfileFragment } as? ProfileFragment
            profileFragment?.onSearchClosed()
            parentFragmentManager.popBackStack()
        }

        binding.openSearchLayout.setOnClickListener { toggleSearchLayout(true, showKeyboard = true) }
        binding.shutSearchLayout.setOnClickListener { toggleSearchLayout(false) }
        binding.openScan.setOnClickListener {
            val intent = Intent(requireContext(), DimensionalActivity::class.java)
            qrScanLauncher.launch(intent)
        }

        // Passes the raw text; both search methods trim it and return without doing anything when
        // the result is empty.
        binding.startSearch.setOnClickListener {
            val keyword = binding.edit.text?.toString() ?: ""
            when (currentSearchType) {
                SearchType.COOLME -> coolMeSongSearchApi(keyword)
                SearchType.CLOUD -> cloudSongSearchApi(keyword)
            }
        }

        // Setting empty text also triggers the TextWatcher, which clears the suggestions and
        // brings back the history views.
        val clearClick = View.OnClickListener {
            binding.edit.setText("")
            updateClearIcons()
        }
        binding.ivClearEdit.setOnClickListener(clearClick)
        binding.ivClearMain.setOnClickListener(clearClick)

        // Handles the keyboard search action or a hardware Enter press; only the ACTION_DOWN event
        // is consumed, so the matching key-up returns false.
        binding.edit.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                val keyword = binding.edit.text?.toString() ?: ""
                when (currentSearchType) {
                    SearchType.COOLME -> coolMeSongSearchApi(keyword)
                    SearchType.CLOUD -> cloudSongSearchApi(keyword)
                }
                true
            } else false
        }

        binding.edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentKeyword = s?.toString()?.trim() ?: ""
                updateClearIcons()
                // Empty input shows both history groups and their delete rows unless history was
                // cleared, and hides the result list.
                if (currentKeyword.isEmpty()) {
                    keywordAdapter.setData(emptyList())
                    if (!historyCleared) {
                        binding.chipGroupHistory.visibility = View.VISIBLE
                        binding.chipGroupHistorySearch.visibility = View.VISIBLE
                        binding.deleteLayout.visibility = View.VISIBLE
                        binding.deleteLayoutSearch.visibility = View.VISIBLE
                    } else {
                        binding.chipGroupHistory.visibility = View.GONE
                        binding.chipGroupHistorySearch.visibility = View.GONE
                        binding.deleteLayout.visibility = View.GONE
                        binding.deleteLayoutSearch.visibility = View.GONE
                    }
                    binding.rvContent.visibility = View.GONE
                } else {
                    // With text present, only the main history group may stay visible; the copy
                    // inside the search panel is hidden so the list can take its place.
                    if (!historyCleared) {
                        binding.chipGroupHistory.visibility = View.VISIBLE
                        binding.deleteLayout.visibility = View.VISIBLE
                    } else {
                        binding.chipGroupHistory.visibility = View.GONE
                        binding.deleteLayout.visibility = View.GONE
                    }
                    binding.chipGroupHistorySearch.visibility = View.GONE
                    binding.deleteLayoutSearch.visibility = View.GONE
                    binding.rvContent.visibility = View.VISIBLE
                    if (binding.rvContent.adapter != keywordAdapter) binding.rvContent.adapter = keywordAdapter
                    // A suggestion request is sent on every text change that leaves non-empty
                    // trimmed text.
                    SearchMusic.goKeywordList(currentKeyword, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e("SearchFragment", "onFailure: " + e.message)
                        }
                        override fun onResponse(call: Call, response: Response) {
                            val responseData = response.body?.string()
                            if (!responseData.isNullOrEmpty()) {
                                try {
                                    val gson = Gson()
                                    // A body that fails to parse, or requireActivity throwing once
                                    // the fragment is detached, is caught below and only logged;
                                    // null keyword entries are dropped.
                                    val keywordResult = gson.fromJson(responseData, KeywordResult::class.java)
                                    val keywordList = keywordResult.data?.mapNotNull { item -> item.keyword } ?: listOf()
                                    requireActivity().runOnUiThread { keywordAdapter.setData(keywordList) }
                                } catch (e: Exception) {
                                    Log.e("SearchFragment", "parse keyword list error: " + e.message)
                                }
                            }
                        }
                    })
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        updateClearIcons()
    }

    private fun setLoadingVisible(show: Boolean) {
        // Does nothing once the view is destroyed, so callbacks that arrive late can call it
        // freely.
        val overlay = _binding?.loadingOverlay ?: return
        if (show) {
            // Fades in over 200 ms from alpha 0 only when not already visible; hiding fades out
            // and sets GONE at the end, and an overlay that is already hidden is left alone.
            if (overlay.visibility != View.VISIBLE) {
                overlay.alpha = 0f
                overlay.visibility = View.VISIBLE
                overlay.animate().alpha(1f).setDuration(200).start()
            }
        } else {
            if (overlay.visibility == View.VISIBLE) {
                overlay.animate().alpha(0f).setDuration(200).withEndAction {
                    overlay.visibility = View.GONE
                }.start()
            }
        }
    }

    private fun cloudSongSearchApi(keyword: String) {
        // Blank input does not save history, show the loader or send a request.
        val kw = keyword.trim()
        if (kw.isEmpty()) return
        // History is recorded before the search request is sent, so the keyword is saved even if
        // the search itself fails.
        saveSearchHistory(kw)
        setLoadingVisible(true)
        if (binding.rvContent.adapter != unifyAdapter) binding.rvContent.adapter = unifyAdapter
        val apiUrl = ApiConfig.requestLink("v1/search")
        // Requests page 0 with up to 100 results for the trimmed keyword.
        val body = FormBody.Builder()
            .add("keyword", kw)
            .add("music_page", "0")
            .add("limit", "100")
            .add("covertype", "0")
            .build()
        val request = Request.Builder().url(apiUrl).post(body).build()
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SearchFragment", "cloudSongSearchApi onFailure: " + e.message)
                activity?.runOnUiThread { setLoadingVisible(false) }
            }
            override fun onResponse(call: Call, response: Response) {
                val data = response.body?.string()
                Log.d("SearchFragment", "cloudSongSearchApi response: " + data)
                if (!data.isNullOrEmpty()) {
                    try {
                        val gson = Gson()
                        val result = gson.fromJson(data, SongResult::class.java)
                        val abslist = result.abslist
                        // Example: three entries where one lacks NAME become two SearchItems, and
                        // a missing artist or cover becomes "".
                        val searchItems = abslist?.mapNotNull {
                            val id = it.id
                            val name = it.name
                            if (id != null && name != null) {
                                ItemModels.SearchItem(id, name, it.artist ?: "", it.cover ?: "")
                            } else null
                        } ?: emptyList()
                        // Read on the network thread; the value is whichever source is selected
                        // when the response arrives.
                        val route = getRouteForCurrentSearchType()
                        val songs = ArrayList<Song>(searchItems.size)
                        // Each Song gets its list index as its first argument, so two hits produce
                        // indices 0 and 1 in the same order as the adapter rows.
                        searchItems.forEachIndexed { idx, searchItem ->
                            songs.add(Song(idx.toLong(), searchItem.id, searchItem.name, searchItem.artist, route, 0))
                        }
                        SongStorageManager.getInstance(requireContext()).storeSongsToMemory(songs)
                        activity?.runOnUiThread {
                            // The view may have been destroyed while the request was in flight; in
                            // that case the results are dropped and the loader is left as it is.
                            if (_binding == null) return@runOnUiThread
                            setLoadingVisible(false)
                            val unifyItems = mutableListOf<UnifiedSongItem>()
                            searchItems.forEach { searchItem ->
                                unifyItems.add(
                                    UnifiedSongItem(
                                        route = route,
                                        cover = searchItem.coverUrl,
                                        name = searchItem.name,
                                        artist = searchItem.artist,
                                        sourceType = SourceType.SEARCH,
                                        raw = searchItem
                                    )
                                )
                            }
                            // Replaces all rows, hides the history copy inside the search panel
                            // and dismisses the soft keyboard so the results are visible.
                            unifyAdapter.setData(unifyItems)
                            binding.chipGroupHistorySearch.visibility = View.GONE
                            binding.deleteLayoutSearch.visibility = View.GONE
                            binding.rvContent.visibility = View.VISIBLE
                            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(binding.edit.windowToken, 0)
                        }
                    } catch (e: Exception) {
                        Log.e("SearchFragment", "parse cloudSongSearchApi error: " + e.message)
                        // Every failure branch, whether a network error, a parse error or an empty
                        // body, hides the loader; when the fragment is detached, activity is null
                        // and nothing runs.
                        activity?.runOnUiThread { setLoadingVisible(false) }
                    }
                } else {
                    activity?.runOnUiThread { setLoadingVisible(false) }
                }
            }
        })
    }

    private fun saveSearchHistory(keyword: String) {
        try {
            val ctx = requireContext()
            // The login id and token are stored encrypted in the "sponsor_config" preferences and
            // are decrypted through EnigmaMage before use; loadSearchHistory and
            // clearSearchHistoryOnServerAndLocal read them the same way.
            val prefs = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val rawId = prefs.getString("id", null)
            val rawToken = prefs.getString("token", null)
            // Without login data nothing is sent and the local chip list is not updated either,
            // because this return comes before the runOnUiThread block.
            if (rawId.isNullOrEmpty() || rawToken.isNullOrEmpty()) {
                Log.w("SearchHistory", "No login info found, skip searchadd")
                return
            }
            val userId = EnigmaMage.decrypt(rawId)
            val token = EnigmaMage.decrypt(rawToken)
            if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
                Log.w("SearchHistory", "Decrypt login info failed, skip searchadd")
                return
            }
            // The same endpoint handles all history actions, chosen by op: this method sends "1"
            // with the keyword, loading sends "0" and clearing sends "2".
            val apiUrl = ApiConfig.requestLink("userhub/search_history")
            val form = FormBody.Builder()
                .add("user_id", userId)
                .add("token", token)
                .add("keyword", keyword)
                .add("op", "1")
                .build()
            val request = Request.Builder().url(apiUrl).post(form).build()
            historyClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("SearchHistory", "searchadd onFailure: " + e.message)
                }

                // The server reply is only logged; the local list below is updated whether or not
                // the request succeeds.
                override fun onResponse(call: Call, response: Response) {
                    val resp = response.body?.string()
                    Log.d("SearchHistory", "searchadd response: " + resp)
                }
            })
            // 本地同步插入到最前
            activity?.runOnUiThread {
                // A locally inserted item has no createTime; only the keyword is shown in the
                // chips.
                val nowItem = SearchHistoryItem(keyword = keyword, createTime = null)
                // 去重：移除相同关键词后再插入到最前
                searchHistory.removeAll { it.keyword == keyword }
                searchHistory.add(0, nowItem)
                // Example: history [b, a, c] after saving "a" becomes [a, b, c]; the match is
                // exact and case-sensitive, and the view returns to the collapsed state.
                historyExpanded = false
                historyCleared = false
                renderHistoryFlow(searchHistory)
            }
        } catch (e: Exception) {
            Log.e("SearchHistory", "Exception in saveSearchHistory: " + e.message)
        }
    }

    private fun clearSearchHistoryOnServerAndLocal() {
        try {
            val ctx = requireContext()
            val prefs = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val rawId = prefs.getString("id", null)
            val rawToken = prefs.getString("token", null)
            // When not logged in, confirming the dialog leaves both the server and the local
            // history untouched.
            if (rawId.isNullOrEmpty() || rawToken.isNullOrEmpty()) {
                Log.w("SearchHistory", "No login info found, skip clear history")
                return
            }
            val userId = EnigmaMage.decrypt(rawId)
            val token = EnigmaMage.decrypt(rawToken)
            if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
                Log.w("SearchHistory", "Decrypt login info failed, skip clear history")
                return
            }
            val apiUrl = ApiConfig.requestLink("userhub/search_history")
            val form = FormBody.Builder()
                .add("user_id", userId)
                .add("token", token)
                .add("op", "2")
                .build()
            val request = Request.Builder().url(apiUrl).post(form).build()
            historyClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("SearchHistory", "clear history onFailure: " + e.message)
                }

                // The local list is emptied on any HTTP response, whatever its status; after a
                // network failure the chips stay as they were.
                override fun onResponse(call: Call, response: Response) {
                    val resp = response.body?.string()
                    Log.d("SearchHistory", "clear history response: " + resp)
                    activity?.runOnUiThread {
                        searchHistory.clear()
                        historyExpanded = false
                        // historyCleared keeps the TextWatcher from showing the history views
                        // again until a later save or load resets it.
                        historyCleared = true
                        renderHistoryFlow(searchHistory)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("SearchHistory", "Exception in clearSearchHistoryOnServerAndLocal: " + e.message)
        }
    }

    private fun loadSearchHistory() {
        try {
            val ctx = requireContext()
            val prefs = ctx.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
            val rawId = prefs.getString("id", null)
            val rawToken = prefs.getString("token", null)
            // Logged-out users never get history loaded, so searchHistory stays empty and no chips
            // are rendered.
            if (rawId.isNullOrEmpty() || rawToken.isNullOrEmpty()) {
                Log.w("SearchHistory", "No login info found, skip searchlist")
                return
            }
            val userId = EnigmaMage.decrypt(rawId)
            val token = EnigmaMage.decrypt(rawToken)
            if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
                Log.w("SearchHistory", "Decrypt login info failed, skip searchlist")
                return
            }
            val apiUrl = ApiConfig.requestLink("userhub/search_history")
            val form = FormBody.Builder()
                .add("user_id", userId)
                .add("token", token)
                .add("op", "0")
                .build()
            val request = Request.Builder().url(apiUrl).post(form).build()
            historyClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("SearchHistory", "searchlist onFailure: " + e.message)
                }

                override fun onResponse(call: Call, response: Response) {
                    val resp = response.body?.string()
                    Log.d("SearchHistory", "searchlist response: " + resp)
                    if (!resp.isNullOrEmpty()) {
                        try {
                            val gson = Gson()
                            val result = gson.fromJson(resp, SearchHistoryResponse::class.java)
                            // A missing daten or list is treated as an empty history, which
                            // renderHistoryFlow turns into hidden chip groups.
                            val list = result.daten?.list ?: emptyList()
                            // 反转列表顺序后显示
                            val newestFirst = list.asReversed()
                            activity?.runOnUiThread {
                                // The loaded list fully replaces any keywords saved locally before
                                // the response came back.
                                searchHistory.clear()
                                searchHistory.addAll(newestFirst)
                                historyCleared = false
                                historyExpanded = false
                                renderHistoryFlow(searchHistory)
                            }
                        } catch (e: Exception) {
                            Log.e("SearchHistory", "parse searchlist error: " + e.message)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("SearchHistory", "Exception in loadSearchHistory: " + e.message)
        }
    }

    /**
     * Rebuilds both chip groups, the main one and the one inside the search panel, from the same
     * list, so they always show identical chips.
     */
    private fun renderHistoryFlow(history: MutableList<SearchHistoryItem>) {
        val fl1 = _binding?.chipGroupHistory
        val fl2 = _binding?.chipGroupHistorySearch
        // Returns when the view is already destroyed, since this is also called from network
        // callbacks.
        if (fl1 == null || fl2 == null) {
            Log.w("SearchHistory", "history FlowLayout not ready")
            return
        }
        // Style and behaviour settings are applied again on every render, before the old chips are
        // removed.
        fl1.setDeleteEnabled(false)
        fl2.setDeleteEnabled(false)
        fl1.setBuiltInExpandEnabled(false)
        fl2.setBuiltInExpandEnabled(false)
        fl1.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.b_1))
        fl2.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.b_1))
        fl1.setTextColor(ContextCompat.getColor(requireContext(), R.color.t_1))
        fl2.setTextColor(ContextCompat.getColor(requireContext(), R.color.t_1))
        fl1.setTextSizeDp(11f)
        fl2.setTextSizeDp(11f)
        fl1.setPaddingDp(10f)
        fl2.setPaddingDp(10f)
        fl1.setCornerRadiusDp(25f)
        fl2.setCornerRadiusDp(25f)
        fl1.clearTopics()
        fl2.clearTopics()
        // An empty history hides both chip groups and both delete rows and adds no chips.
        if (history.isEmpty()) {
            fl1.visibility = View.GONE
            fl2.visibility = View.GONE
            binding.deleteLayout.visibility = View.GONE
            binding.deleteLayoutSearch.visibility = View.GONE
            return
        }
        fl1.visibility = View.VISIBLE
        fl2.visibility = View.VISIBLE
        binding.deleteLayout.visibility = View.VISIBLE
        binding.deleteLayoutSearch.visibility = View.VISIBLE

        // Keywords are trimmed and blanks are dropped before counting, so a stored "  " entry
        // neither shows nor counts toward the limit of 5.
        val allTopics = history.mapNotNull { it.keyword?.trim() }.filter { it.isNotEmpty() }
        val totalCount = allTopics.size
        val showMore = totalCount > 5
        // Example: 8 keywords render the first 5 plus "展开全部" (6 chips) when collapsed, or all 8
        // plus "收起" (9 chips) when expanded; 5 or fewer render as they are with no toggle chip.
        val displayTopics = if (historyExpanded || totalCount <= 5) allTopics else allTopics.take(5)
        val topicsToRender = ArrayList<String>().apply {
            addAll(displayTopics)
            if (showMore) add(if (historyExpanded) "收起" else "展开全部")
        }

        // Adds from the last index down to 0, so the toggle chip goes in first and the newest
        // keyword last.
        fun addInOrder(fl: FlowLayout, topics: List<String>) {
            for (i in topics.size - 1 downTo 0) fl.addTopic(topics[i])
        }
        addInOrder(fl1, topicsToRender)
        addInOrder(fl2, topicsToRender)
        val listener = object : FlowLayout.OnTopicActionListener {
            override fun onTopicAction(topic: String, isDelete: Boolean) {
                // Delete events are ignored; delete mode is turned off above anyway.
                if (isDelete) return
                // A toggle chip flips historyExpanded and rebuilds from the same list; a real
                // keyword containing one of these labels would be handled as a toggle too.
                if (topic == "展开全部" || topic == "收起") {
                    historyExpanded = !historyExpanded
                    renderHistoryFlow(history)
                    return
                }
                // A chip tapped in the main area opens the search panel first, without raising the
                // keyboard, so the results become visible.
                if (binding.searchLayout.visibility != View.VISIBLE) {
                    toggleSearchLayout(true, showKeyboard = false)
                }
                binding.edit.setText(topic)
                binding.edit.setSelection(topic.length)
                when (currentSearchType) {
                    SearchType.COOLME -> coolMeSongSearchApi(topic)
                    SearchType.CLOUD -> cloudSongSearchApi(topic)
                }
            }
        }
        fl1.setOnTopicActionListener(listener)
        fl2.setOnTopicActionListener(listener)
    }

    private fun setupSearchTypeToggle() {
        updateSearchTypeUI()

        // Tapping the already-selected card does nothing; otherwise the new source is persisted
        // through Application.setCoolmeSearch and the card strokes are redrawn.
        binding.coolmeType.setOnClickListener {
            if (currentSearchType != SearchType.COOLME) {
                currentSearchType = SearchType.COOLME
                Application.setCoolmeSearch(requireContext(), true)
                updateSearchTypeUI()
            }
        }
        binding.cloudType.setOnClickListener {
            if (currentSearchType != SearchType.CLOUD) {
                currentSearchType = SearchType.CLOUD
                Application.setCoolmeSearch(requireContext(), false)
                updateSearchTypeUI()
            }
        }
    }

    /**
     * The route tags every result row and, on the cloud path, every stored Song with the selected
     * source.
     */
    private fun getRouteForCurrentSearchType(): String = when (currentSearchType) {
        SearchType.COOLME -> "CoolMe"
        SearchType.CLOUD -> "Cloud"
    }

    private fun updateSearchTypeUI() {
        val typedValue = TypedValue()
        val context = requireContext()
        context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true)
        // colorPrimary may resolve to a color resource or to an inline color value; the resourceId
        // check picks the right one of the two.
        val primaryColor = if (typedValue.resourceId != 0) ContextCompat.getColor(context, typedValue.resourceId) else typedValue.data
        val transparent = ContextCompat.getColor(context, android.R.color.transparent)

        // Only the selected card gets a primary-colored stroke; the other one gets a transparent
        // stroke.
        when (currentSearchType) {
            SearchType.COOLME -> {
                binding.coolmeType.strokeColor = primaryColor
                binding.cloudType.strokeColor = transparent
            }
            SearchType.CLOUD -> {
                binding.coolmeType.strokeColor = transparent
                binding.cloudType.strokeColor = primaryColor
            }
        }
    }

    private fun coolMeSongSearchApi(keyword: String) {
        // Same guard and ordering as cloudSongSearchApi: blank input is ignored, and history is
        // saved before the request.
        val kw = keyword.trim()
        if (kw.isEmpty()) return
        saveSearchHistory(kw)
        setLoadingVisible(true)
        if (binding.rvContent.adapter != unifyAdapter) binding.rvContent.adapter = unifyAdapter
        // Fetches page 0 with up to 100 results through SearchMusic; the response has the same
        // SongResult shape as the cloud search.
        SearchMusic.goSongList(kw, 0, 100, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SearchFragment", "goSongList onFailure: " + e.message)
                activity?.runOnUiThread { setLoadingVisible(false) }
            }
            override fun onResponse(call: Call, response: Response) {
                val data = response.body?.string()
                Log.d("SearchFragment", "goSongList response: " + data)
                if (!data.isNullOrEmpty()) {
                    try {
                        val gson = Gson()
                        val result = gson.fromJson(data, SongResult::class.java)
                        val abslist = result.abslist
                        val searchItems = abslist?.mapNotNull {
                            val id = it.id
                            val name = it.name
                            if (id != null && name != null) {
                                val coverRaw = it.cover
                                // The cover is the fixed album-cover base path plus the raw value
                                // with every "120/" replaced by "500/"; for example "120/x.jpg"
                                // becomes the base plus "500/x.jpg", and a null cover leaves just
                                // the base path.
                                val coverUrl = "http://img3.kwcdn.kuwo.cn/star/albumcover/" + (coverRaw ?: "").replace("120/", "500/")
                                ItemModels.SearchItem(id, name, it.artist ?: "", coverUrl)
                            } else null
                        } ?: emptyList()
                        val route = getRouteForCurrentSearchType()
                        // Unlike the cloud path, results here go only to the adapter; no Song list
                        // is stored in SongStorageManager.
                        activity?.runOnUiThread {
                            if (_binding == null) return@runOnUiThread
                            setLoadingVisible(false)
                            val unifyItems = mutableListOf<UnifiedSongItem>()
                            searchItems.forEach { searchItem ->
                                unifyItems.add(
                                    UnifiedSongItem(
                                        route = route,
                                        cover = searchItem.coverUrl,
                                        name = searchItem.name,
                                        artist = searchItem.artist,
                                        sourceType = SourceType.SEARCH,
                                        raw = searchItem
                                    )
                                )
                            }
                            unifyAdapter.setData(unifyItems)
                            binding.chipGroupHistorySearch.visibility = View.GONE
                            binding.deleteLayoutSearch.visibility = View.GONE
                            binding.rvContent.visibility = View.VISIBLE
                            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(binding.edit.windowToken, 0)
                        }
                    } catch (e: Exception) {
                        Log.e("SearchFragment", "parse goSongList error: " + e.message)
                        activity?.runOnUiThread { setLoadingVisible(false) }
                    }
                } else {
                    activity?.runOnUiThread { setLoadingVisible(false) }
                }
            }
        })
    }

    private fun toggleSearchLayout(show: Boolean, showKeyboard: Boolean = true) {
        // Animates the change along the Y axis; the second argument makes opening play forward and
        // closing play backward over 250 ms.
        TransitionManager.beginDelayedTransition(
            binding.root,
            MaterialSharedAxis(MaterialSharedAxis.Y, show).apply {
                duration = 250
            }
        )

        // The search panel and the button that opens it are always in opposite visibility states.
        binding.searchLayout.visibility = if (show) View.VISIBLE else View.GONE
        binding.openSearchLayout.visibility = if (show) View.GONE else View.VISIBLE

        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Opening moves focus to the input and raises the keyboard only when asked, so history
        // chips can open the panel without it; closing always hides the keyboard.
        if (show) {
            binding.edit.requestFocus()
            if (showKeyboard) {
                imm.showSoftInput(binding.edit, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            imm.hideSoftInputFromWindow(binding.edit.windowToken, 0)
        }
        updateClearIcons()
    }

    /**
     * Always reports the back press as handled: the first press closes an open search panel, and
     * the next one notifies ProfileFragment and pops this fragment.
     */
    fun onHostBackPressed(): Boolean {
        return if (binding.searchLayout.visibility == View.VISIBLE) {
            toggleSearchLayout(false)
            true
        } else {
            val activityObj = activity as? MainActivity
            val profileFragment = activityObj?.supportFragmentManager?.fragments?.firstOrNull { it is ProfileFragment } as? ProfileFragment
            profileFragment?.onSearchClosed()
            parentFragmentManager.popBackStack()
            true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the views; late callbacks check _binding or isAdded and
        // skip their UI work.
        _binding = null
    }

    private companion object {
        /**
         * Log tag used only for the QR share result logs in qrScanLauncher.
         */
        private const val TAG_SHARE = "SearchFragmentShare"
    }
}
