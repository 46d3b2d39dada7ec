/*
 * Ties the bottom tab bar to playback: a Player.Listener turns the bar's progress on and off and
 * refreshes the player tab's cover from Present.json, while coroutines started in onCreate collect
 * network state and update the progress only while the activity is STARTED. Back presses go first
 * to an open Search or Setting page, then to the visible tab, and only then to the default
 * dispatcher. onNetworkRecovered checks for an update once per activity instance and, when stored
 * sponsor credentials decrypt, sends a heartbeat and refreshes the cached profile for the profile
 * tab. onDestroy undoes the player listener and the folder monitor set up in onCreate.
 */
package com.seltanix.rongle

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.Player
import com.seltanix.rongle.activity.NotifyActivity
import com.seltanix.rongle.databinding.ActivityMainBinding
import com.seltanix.rongle.fragment.SearchFragment
import com.seltanix.rongle.fragment.SettingFragment
import com.seltanix.rongle.fragment.home.HomeFragment
import com.seltanix.rongle.fragment.library.LibraryFragment
import com.seltanix.rongle.fragment.player.PlayerFragment
import com.seltanix.rongle.fragment.profile.ProfileDataType
import com.seltanix.rongle.fragment.profile.ProfileFragment
import com.seltanix.rongle.kioem.Comethod
import com.seltanix.rongle.toolkit.musickit.TrappedRabbit
import com.seltanix.rongle.toolkit.network.NetworkManager
import com.seltanix.rongle.toolkit.network.NetworkState
import com.seltanix.rongle.util.BottomBarStateHelper
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.FragAnimator
import com.seltanix.rongle.util.MainDialogs
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.SongStorageManager
import com.seltanix.rongle.widget.BottomTabBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 主界面：底部导航栏切换四个标签页（0 首页、1 播放器、2 资料库、3 个人资料）。
 * 四个 Fragment 只添加一次，切换时显示/隐藏；搜索与设置页叠加在 search_fragment_container 中并入返回栈。
 */
class MainActivity : BaseActivity() {

    /** 标签页实现：返回 true 表示已处理返回键。 */
    interface BackPressHandler {
        fun onBackPressed(): Boolean
    }

    lateinit var binding: ActivityMainBinding
    val progressLogicTag = "进度更新逻辑"
    /** 当前标签页索引，1 为播放器。 */
    var currentIndex = 0
    var lastNetworkState: NetworkState? = null

    private lateinit var tabs: List<Fragment>
    /**
     * Makes the update check run once per activity instance, however often the network drops and
     * comes back.
     */
    private var updateChecked = false
    /**
     * Kept so that a newer cover refresh cancels an older one still loading, and the latest song's
     * cover wins.
     */
    private var bottomCoverJob: Job? = null
    /**
     * Created on first use in onCreate with the application context, and released in onDestroy.
     */
    private val databaseFolderMonitor by lazy { DatabaseFolderMonitor(applicationContext) }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // Both values are clamped into Int range because the bar takes Ints; the duration
                // is also kept at 1 or more, so a negative duration becomes 1.
                binding.bottomNavigation.setPlayerProgressEnabled(
                    true,
                    MusicPlayerManager.getDuration().coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(),
                    MusicPlayerManager.getCurrentPosition().coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                )
                // Present.json holds the new song by the time it plays.
                refreshBottomBarCover()
            } else {
                binding.bottomNavigation.setPlayerProgressEnabled(false)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Stopped or failed with nothing loaded: the player tab shows its own icon again.
            if (playbackState == Player.STATE_IDLE) lifecycleScope.launch { resetBottomBarIconSecond() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        MusicPlayerManager.init(applicationContext)
        databaseFolderMonitor.startMonitoring()

        val fm = supportFragmentManager
        // The existing tabs are reused only when all four tags are found; otherwise a new set of
        // four is created and added.
        val existing = TAB_TAGS.map { fm.findFragmentByTag(it) }
        tabs = if (existing.all { it != null }) {
            // Recreated: the fragment manager has restored the tabs with their hidden state.
            existing.map { it!! }
        } else {
            val created = listOf(
                HomeFragment(), PlayerFragment(), LibraryFragment(),
                ProfileFragment.newInstance(ProfileDataType.LocalMachine)
            )
            val tx = fm.beginTransaction()
            created.forEachIndexed { i, fragment ->
                tx.add(R.id.fragment_container, fragment, TAB_TAGS[i])
                // Only Home starts visible; the others are added hidden, so switchTab only has to
                // flip visibility.
                if (i != 0) tx.hide(fragment)
            }
            // Run with the activity's start, so a tab's onHiddenChanged comes after its view exists.
            tx.commit()
            created
        }
        // On restore, the visible tab decides the index; if none is visible, indexOfFirst gives
        // -1, which coerceAtLeast turns into 0.
        currentIndex = if (savedInstanceState == null) 0 else tabs.indexOfFirst { !it.isHidden }.coerceAtLeast(0)

        binding.bottomNavigation.setSelectedIndex(currentIndex, animate = false)
        binding.bottomNavigation.setOnTabSelectedListener(object : BottomTabBar.OnTabSelectedListener {
            override fun onTabSelected(index: Int) = switchTab(index)
        })
        // The lambda loads the current song's cover into the player icon whenever
        // BottomBarStateHelper invokes it.
        BottomBarStateHelper.restore(binding.bottomNavigation, savedInstanceState) {
            lifecycleScope.launch {
                val icon = binding.bottomNavigation.getPlayerIconView() ?: return@launch
                loadCoverIcon(icon, currentCoverPath())
            }
        }
        // Only on a fresh start; a restored activity gets its cover through the restore lambda
        // above.
        if (savedInstanceState == null) refreshBottomBarCover()
        MusicPlayerManager.addListener(playerListener)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When nothing handles the press, the callback disables itself so that the
                // dispatcher's onBackPressed falls through to the next callback or the activity's
                // default, then enables itself again for the next press. Without the disable it
                // would only call itself again.
                if (handleBack()) return
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })

        lifecycleScope.launch {
            // repeatOnLifecycle cancels the block when the activity drops below STARTED and
            // restarts it on the next start, so network collection and progress updates pause in
            // the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectNetworkState(NetworkManager.getInstance(this@MainActivity)) }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { runBottomBarProgressUpdater() }
        }
    }

    /** Search or Setting on top first, then the visible tab; false leaves the press to the default. */
    private fun handleBack(): Boolean {
        when (val top = supportFragmentManager.findFragmentById(R.id.search_fragment_container)) {
            is SearchFragment -> return top.onHostBackPressed()
            is SettingFragment -> return top.onHostBackPressed()
        }
        // A tab that does not implement BackPressHandler counts as not having handled the press.
        return (tabs.getOrNull(currentIndex) as? BackPressHandler)?.onBackPressed() == true
    }

    private fun switchTab(index: Int) {
        // The same index or one out of range does nothing; hide/show keeps each tab's view and
        // state alive.
        if (index == currentIndex || index !in tabs.indices) return
        supportFragmentManager.beginTransaction()
            .hide(tabs[currentIndex])
            .show(tabs[index])
            .commit()
        currentIndex = index
        // The bar is updated here as well because switchTab is also called from code, as in
        // openPlayerFromSearchFragment, and not only from the bar.
        binding.bottomNavigation.setSelectedIndex(index)
    }

    private fun openOverlayFragment(fragment: Fragment, tag: String) {
        val fm = supportFragmentManager
        // A tag already present means the page is open, so repeated taps do not stack duplicates.
        if (fm.findFragmentByTag(tag) != null) return
        // addToBackStack under the page's tag lets a back press that the page does not handle pop
        // it.
        FragAnimator.applyWithPop(fm.beginTransaction(), this)
            .add(R.id.search_fragment_container, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    fun openSettingFragment() = openOverlayFragment(SettingFragment(), TAG_SETTING)

    fun openSearchFragmentWithNetworkCheck() {
        // Checks once before opening; the search page is not opened at all while there is no
        // network.
        if (NetworkManager.getInstance(this).getCurrentNetworkState() == NetworkState.NONE) {
            Toast.makeText(this, "当前无网络，稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        openOverlayFragment(SearchFragment(), TAG_SEARCH)
    }

    /** The search page pops itself afterwards; this only brings the player tab forward. */
    fun openPlayerFromSearchFragment() = switchTab(1)

    /** 消息页：打开 NotifyActivity（Z 轴共享过渡）。 */
    fun openNotifyFragment() {
        startActivity(
            Intent(this, NotifyActivity::class.java),
            ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    /** Called on the first network state and whenever the network comes back. */
    fun onNetworkRecovered() {
        if (!updateChecked) {
            updateChecked = true
            Comethod.checkAppUpdate(this) { response ->
                if (!isFinishing && !isDestroyed) MainDialogs.revealTheGift(this, response)
            }
        }
        // Reads the encrypted id and token; missing or empty values, or a decrypt that throws or
        // yields empty text, end here before any request is sent.
        val sp = getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encId = sp.getString("id", null)
        val encToken = sp.getString("token", null)
        if (encId.isNullOrEmpty() || encToken.isNullOrEmpty()) return
        val userId = runCatching { EnigmaMage.decrypt(encId) }.getOrDefault("")
        val token = runCatching { EnigmaMage.decrypt(encToken) }.getOrDefault("")
        if (userId.isEmpty() || token.isEmpty()) return
        Comethod.requestUserHeartbeat(this, userId, token)
        // The profile cache (profile_config/raw) that the profile tab and panels read comes from get_user.
        lifecycleScope.launch {
            // An exception from requestUserInfo, JSON that does not parse, or any status other
            // than 200 leaves the cached profile untouched.
            val raw = runCatching { Comethod.requestUserInfo(userId, token) }.getOrNull() ?: return@launch
            if (runCatching { JSONObject(raw).optInt("status") }.getOrNull() != 200) return@launch
            // Stored encrypted with apply(), before the profile tab at index 3 is asked to
            // refresh, so the tab reads the new data.
            getSharedPreferences("profile_config", Context.MODE_PRIVATE).edit().putString("raw", EnigmaMage.encrypt(raw)).apply()
            (tabs[3] as? ProfileFragment)?.requestRefreshOnNetworkRecovered()
        }
    }

    /** The current song's cover (local file first, else its URL), or null when nothing is playing. */
    private suspend fun currentCoverPath(): String? = withContext(Dispatchers.IO) {
        // Runs on IO. The first song in Present.json under PresentData is taken as the current
        // one, and an empty list gives null; a blank route is replaced by "CoolMe" before the
        // cover lookup.
        val song = SongStorageManager.getInstance(this@MainActivity)
            .getSongs("Present.json", "PresentData").firstOrNull() ?: return@withContext null
        TrappedRabbit.getCoverUrl(song.route.ifEmpty { "CoolMe" }, song.songId, this@MainActivity)
    }

    private fun refreshBottomBarCover() {
        bottomCoverJob?.cancel()
        bottomCoverJob = lifecycleScope.launch {
            val cover = currentCoverPath()
            // No current song: the player icon is reset instead of loading a cover.
            if (cover == null) {
                resetBottomBarIconFirst()
            } else {
                val icon = binding.bottomNavigation.getPlayerIconView() ?: return@launch
                loadCoverOrDefaultIcon(cover, icon)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves currentIndex with the bar state; onCreate, however, takes the index from whichever
        // tab fragment is visible.
        BottomBarStateHelper.save(outState, currentIndex)
    }

    override fun onDestroy() {
        // Unregisters what onCreate registered, before the activity goes away, so playback
        // callbacks no longer reach this activity's binding.
        MusicPlayerManager.removeListener(playerListener)
        databaseFolderMonitor.release()
        super.onDestroy()
    }

    private companion object {
        /**
         * The order matches tab indices 0 to 3 and the list of fragments created in onCreate.
         */
        val TAB_TAGS = arrayOf("tag_home", "tag_player", "tag_library", "tag_profile")
        const val TAG_SEARCH = "tag_search"
        const val TAG_SETTING = "tag_setting"
    }
}
