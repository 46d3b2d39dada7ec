/*
 * Sets up the process once in onCreate. It records the application context, reads the screen state
 * and then tracks it with a screen broadcast receiver, initialises caches, settings defaults,
 * night mode and dynamic colours, and starts the keep-alive service and its scheduled work.
 * Companion fields are written from broadcast, activity-lifecycle and process-lifecycle callbacks
 * and read through the companion, so they are @Volatile. Each activity start and resume refreshes
 * the cached system-bar insets. Process start and stop flip isInForeground and then ask the music
 * player to resync the lyrics window.
 */
package com.seltanix.rongle

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.PowerManager
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import bm.dynamic.DynamicColorManager
import bm.ui.overlay.TipsOverlayManager

import com.seltanix.rongle.service.KeepAliveUtil
import com.seltanix.rongle.toolkit.musickit.MusicDiskCache
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.LrcStyleManager
import com.seltanix.rongle.util.MusicPlayerManager

class Application : android.app.Application(), LifecycleObserver {
    companion object {
        /**
         * Set to the application context at the very start of onCreate and null until then.
         */
        @Volatile
        var appContext: Context? = null

        /**
         * Defaults to true, so code that checks it behaves as if the screen were on until onCreate
         * reads PowerManager; after that the screen broadcast receiver updates it.
         */
        @Volatile
        var isScreenInteractive: Boolean = true

        /**
         * True between ProcessLifecycleOwner's ON_START and ON_STOP; ON_STOP arrives only after a
         * short delay once the last activity stops, so a rotation does not flip it.
         */
        @Volatile
        var isInForeground: Boolean = false

        @Volatile
        private var cachedSystemBarsBottom: Int = 0

        @Volatile
        private var cachedSystemBarsRight: Int = 0

        /**
         * Last bottom system-bar inset in pixels seen on a started or resumed activity; 0 until
         * one has been measured.
         */
        val systemBarsBottomInsetPx: Int
            get() = cachedSystemBarsBottom

        val systemBarsRightInsetPx: Int
            get() = cachedSystemBarsRight

        /**
         * Keeps the previous cached values when the decor view has no root insets yet, e.g. before
         * it is attached to a window. systemBars() merges status, navigation and caption bars, so
         * in landscape with a 126 px right-side navigation bar the result is bottom 0, right 126.
         */
        private fun updateCachedSystemBarsInsets(activity: Activity) {
            val decorView = activity.window.decorView
            val windowInsets = ViewCompat.getRootWindowInsets(decorView) ?: return
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Insets that the decor view holds are the real ones, so a zero inset (no bar on that
            // edge, such as the bottom in landscape with a side navigation bar) stays 0.
            cachedSystemBarsBottom = insets.bottom
            cachedSystemBarsRight = insets.right
        }

        private const val PREFS_NAME = "theme_prefs"
        private const val NIGHT_MODE_KEY = "night_mode"
        private const val PREF_SEARCH_TYPE = "search_type"
        private const val KEY_COOLME = "coolme"
        private const val KEY_CLOUD = "cloud"
        private var currentNightMode = AppCompatDelegate.MODE_NIGHT_NO

        // 判断当前是否使用 CoolMe
        fun isCoolmeSearch(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREF_SEARCH_TYPE, MODE_PRIVATE)
            return prefs.getBoolean(KEY_COOLME, true) // 默认是 true（CoolMe）
        }

        // 设置搜索类型
        fun setCoolmeSearch(context: Context, useCoolme: Boolean) {
            val prefs = context.getSharedPreferences(PREF_SEARCH_TYPE, MODE_PRIVATE)
            prefs.edit()
                .putBoolean(KEY_COOLME, useCoolme)
                .putBoolean(KEY_CLOUD, !useCoolme)
                .apply()
        }

        /**
         * Persists the mode in theme_prefs, the same file and key initializeNightMode reads at
         * launch, and applies it at once; AppCompat recreates started activities whose effective
         * night mode changes.
         */
        fun setNightMode(context: Context, mode: Int) {
            val prefs = getSharedPrefs(context)
            prefs.edit()
                .putInt(NIGHT_MODE_KEY, mode)
                .apply()
            AppCompatDelegate.setDefaultNightMode(mode)
        }

        /**
         * Returns MODE_NIGHT_NO when nothing is saved, matching the value initializeNightMode
         * writes on first launch.
         */
        fun getNightMode(context: Context): Int {
            return getSharedPrefs(context).getInt(NIGHT_MODE_KEY, AppCompatDelegate.MODE_NIGHT_NO)
        }

        private fun getSharedPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        }
    }

    /**
     * Log tag used only when the screen state actually changes.
     */
    private val progressLogicTag = "进度更新逻辑"

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // 初始化屏幕状态
        try {
            val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            isScreenInteractive = pm?.isInteractive ?: true
        } catch (_: Exception) {
            isScreenInteractive = true
        }
        // 注册屏幕开/关与解锁广播，更新 isScreenInteractive
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime like this one,
            // and USER_PRESENT (unlock) also counts as on. If registration throws, the flag keeps
            // the PowerManager value for the life of the process.
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val action = intent?.action ?: return
                    // Any other action returns before touching the flag.
                    val screenOn = when (action) {
                        Intent.ACTION_SCREEN_OFF -> false
                        Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> true
                        else -> return
                    }
                    val old = isScreenInteractive
                    isScreenInteractive = screenOn
                    // Logs only on a transition; e.g. SCREEN_ON followed by USER_PRESENT logs
                    // once.
                    if (old != screenOn) {
                        Log.d(progressLogicTag, "ScreenInteractive=$screenOn action=$action")
                    }
                }
            }, filter)
        } catch (_: Exception) { }
        // 初始化提示浮层管理
        TipsOverlayManager.init(this)
        // 初始化音乐磁盘缓存
        try {
            MusicDiskCache.getInstance(applicationContext)
        } catch (_: Exception) {
        }
        // 强制初始化夜间模式
        initializeNightMode()
        // 应用启动时确保默认值已初始化
        AppSettingsManager.initDefaults(this)
        AppSettingsManager.refreshFragmentAnimRandomPickIfNeeded(this)
        // 确保歌词样式默认值已初始化
        LrcStyleManager.initDefaults(this)
        // bm.dynamic 颜色跟随系统深浅色（bmTheme/light|dark/colors.json，内部文件修改时热重载）
        DynamicColorManager.initFollowSystemPreferInternal(this)
        // 监听Activity生命周期
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            // Insets are read on start and again on resume, because at start the decor view may
            // not yet have root insets and that call then keeps the old values.
            override fun onActivityStarted(activity: Activity) {
                setupStatusBar(activity)
                updateCachedSystemBarsInsets(activity)
            }
            override fun onActivityResumed(activity: Activity) {
                updateCachedSystemBarsInsets(activity)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // 启动保活服务 + 定时任务唤醒
        KeepAliveUtil.startKeepAliveService(applicationContext)
        KeepAliveUtil.scheduleKeepAliveWork(applicationContext)

        // 监听应用进入前后台，同步歌词窗口状态
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * isInForeground is set before the sync call, so the new value is already visible during it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        isInForeground = true
        MusicPlayerManager.syncLyricsWindowWithCurrentState()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        isInForeground = false
        MusicPlayerManager.syncLyricsWindowWithCurrentState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // super runs first, then dynamic colours get the new configuration, which carries the
        // system light/dark change.
        DynamicColorManager.onConfigurationChanged(this, newConfig)
    }

    private fun setupStatusBar(activity: Activity) {
    }

    /**
     * 强制初始化夜间模式
     * 确保应用启动时正确应用夜间模式设置
     */
    private fun initializeNightMode() {
        // On first launch MODE_NIGHT_NO is stored explicitly, so later contains() checks find the
        // key; both branches end in the same setDefaultNightMode call.
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // 检查是否存在夜间模式设置
        if (!prefs.contains(NIGHT_MODE_KEY)) {
            // 首次启动，默认关闭夜间模式
            currentNightMode = AppCompatDelegate.MODE_NIGHT_NO
            prefs.edit().putInt(NIGHT_MODE_KEY, currentNightMode).apply()
        } else {
            // 应用保存的夜间模式
            currentNightMode = prefs.getInt(NIGHT_MODE_KEY, AppCompatDelegate.MODE_NIGHT_NO)
        }

        // 强制应用夜间模式
        AppCompatDelegate.setDefaultNightMode(currentNightMode)
    }
}
