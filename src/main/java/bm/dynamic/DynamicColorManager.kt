/*
 * Keeps one process-wide map from color names to ARGB ints, parsed from a flat JSON object of
 * name-to-color-string pairs, and publishes it through a StateFlow so collectors see every reload.
 * Colors are read either straight from assets or from a copy under filesDir. The follow-system
 * init methods choose a light or dark colors.json from the current night mode, and
 * onConfigurationChanged reloads only when that mode flips. In internal mode, assets are first
 * copied into filesDir, and a FileObserver reloads the file 200 ms after its last write;
 * fileObserver and debounceJob are single slots that each new watch replaces.
 */
package bm.dynamic

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.FileObserver
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 动态颜色管理器 - 基于 colors.json 热重载的运行时颜色方案
 * 支持从内部存储、Assets 加载主题，并自动监听文件修改实现热重载。
 */
object DynamicColorManager {

    /** 内部可变的颜色状态 */
    private val _colors = MutableStateFlow<Map<String, Int>>(emptyMap())
    /** 订阅颜色变化 */
    val colors: StateFlow<Map<String, Int>> = _colors.asStateFlow()

    /** 文件监听器实例 */
    private var fileObserver: FileObserver? = null
    /** 跟随系统主题的基础目录（例如 bmTheme） */
    @Volatile
    private var followSystemBaseDir: String? = null
    /** 是否优先读写内部存储主题文件 */
    @Volatile
    private var preferInternalTheme: Boolean = false
    /** 上次主题模式，使用 Configuration.uiMode 判断 */
    @Volatile
    private var lastIsNight: Boolean? = null
    /** 去抖任务 */
    private var debounceJob: Job? = null
    /** IO 协程作用域，用于去抖 */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 从 Assets 加载初始颜色并更新 UI。
     *
     * @param context 上下文
     * @param assetPath Assets 内部路径
     */
    fun loadFromAssets(context: Context, assetPath: String) {
        // A missing or unreadable asset returns early, so the previously published map stays in
        // place; only a successful read replaces it.
        val jsonString = try {
            context.assets.open(assetPath).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            return
        }
        updateFromJson(jsonString)
    }

    /**
     * 初始化跟随系统主题并从 Assets 加载颜色。
     *
     * @param context 上下文
     * @param baseDir 跟随系统主题的基础路径（默认 bmTheme）
     */
    fun initFollowSystemFromAssets(
        context: Context,
        baseDir: String = "bmTheme"
    ) {
        // Trailing slashes are stripped so that "bmTheme/" still builds "bmTheme/dark/colors.json"
        // without a double slash.
        followSystemBaseDir = baseDir.trimEnd('/')
        preferInternalTheme = false
        reloadFollowSystemFromAssets(context)
    }

    /**
     * 初始化跟随系统主题（优先使用内部存储，缺失时从 Assets 复制）。
     *
     * @param context 上下文
     * @param baseDir 跟随系统主题的基础路径（默认 bmTheme）
     */
    fun initFollowSystemPreferInternal(
        context: Context,
        baseDir: String = "bmTheme"
    ) {
        followSystemBaseDir = baseDir.trimEnd('/')
        preferInternalTheme = true
        // Copying runs before the first reload so the internal file normally exists;
        // ensureInternalFileFromAssets does not catch, so a missing asset throws out of this call.
        ensureInternalThemesFromAssets(context, followSystemBaseDir!!)
        reloadFollowSystem(context)
    }

    /**
     * 在系统主题变化时调用，用于热重载对应主题。
     *
     * @param context 上下文
     * @param newConfig 最新配置
     */
    fun onConfigurationChanged(context: Context, newConfig: Configuration) {
        // Does nothing until an init method has set a base directory. lastIsNight is also updated
        // by every reload, so a configuration change that keeps the same mode triggers no reload.
        if (followSystemBaseDir == null) return
        val isNight = newConfig.isNightMode()
        if (lastIsNight == null || lastIsNight != isNight) {
            lastIsNight = isNight
            reloadFollowSystem(context)
        }
    }

    /**
     * 重新加载当前主题颜色。
     *
     * @param context 上下文
     */
    private fun reloadFollowSystem(context: Context) {
        val baseDir = followSystemBaseDir ?: return
        val isNight = context.resources.configuration.isNightMode()
        lastIsNight = isNight
        val relativePath = themeRelativePath(baseDir, isNight)
        // In internal mode, assets serve as a fallback when the copy is absent, and the watcher is
        // installed for the internal path in both cases.
        if (preferInternalTheme) {
            val internalFile = File(context.filesDir, relativePath)
            if (internalFile.exists()) {
                loadFromInternalFile(context, relativePath)
            } else {
                loadFromAssets(context, themeAssetPath(baseDir, isNight))
            }
            watchInternalFile(context, relativePath)
        } else {
            loadFromAssets(context, themeAssetPath(baseDir, isNight))
        }
    }

    /**
     * 直接从 Assets 重新加载当前主题颜色。
     *
     * @param context 上下文
     */
    private fun reloadFollowSystemFromAssets(context: Context) {
        val baseDir = followSystemBaseDir ?: return
        val isNight = context.resources.configuration.isNightMode()
        lastIsNight = isNight
        loadFromAssets(context, themeAssetPath(baseDir, isNight))
    }

    /**
     * 统一的主题资源路径。
     *
     * @param baseDir 主题目录（如 bmTheme）
     * @param isNight 是否夜间模式
     */
    private fun themeAssetPath(baseDir: String, isNight: Boolean): String {
        // Both path helpers build the same string, e.g. "bmTheme" at night gives
        // "bmTheme/dark/colors.json", so one relative path works as the asset path and as the
        // filesDir path.
        val folder = if (isNight) "dark" else "light"
        return "$baseDir/$folder/colors.json"
    }

    /**
     * 统一的内部存储主题相对路径。
     *
     * @param baseDir 主题目录（如 bmTheme）
     * @param isNight 是否夜间模式
     */
    private fun themeRelativePath(baseDir: String, isNight: Boolean): String {
        val folder = if (isNight) "dark" else "light"
        return "$baseDir/$folder/colors.json"
    }

    /**
     * 从 Assets 复制浅色/深色主题到内部存储（目标存在则跳过）。
     *
     * @param context 上下文
     * @param baseDir 主题目录（如 bmTheme）
     */
    private fun ensureInternalThemesFromAssets(context: Context, baseDir: String) {
        val lightRelative = themeRelativePath(baseDir, false)
        val darkRelative = themeRelativePath(baseDir, true)
        // Passing the same string twice mirrors the assets layout into filesDir.
        ensureInternalFileFromAssets(context, lightRelative, lightRelative)
        ensureInternalFileFromAssets(context, darkRelative, darkRelative)
    }

    /**
     * 判断当前是否为夜间模式。
     *
     * @receiver 系统配置
     */
    private fun Configuration.isNightMode(): Boolean {
        // uiMode packs the UI type and night bits together; the mask keeps only the night bits, so
        // both NIGHT_NO and NIGHT_UNDEFINED count as day.
        return (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * 确保内部存储中存在指定文件，缺失时从 Assets 复制。
     *
     * @param context 上下文
     * @param assetPath Assets 内部路径
     * @param internalRelativePath 内部存储相对路径
     * @return 内部存储文件
     */
    fun ensureInternalFileFromAssets(
        context: Context,
        assetPath: String,
        internalRelativePath: String
    ): File {
        val target = File(context.filesDir, internalRelativePath)
        target.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        // An existing file is never overwritten, so edits to the internal copy survive restarts,
        // and later changes to the asset are not copied over.
        if (!target.exists()) {
            // The whole asset is read into memory before writing; exceptions from open or write
            // propagate to the caller.
            val bytes = context.assets.open(assetPath).use { input ->
                input.readBytes()
            }
            target.writeBytes(bytes)
        }
        return target
    }

    /**
     * 从内部存储加载颜色并更新 UI。
     *
     * @param context 上下文
     * @param internalRelativePath 内部存储相对路径（例如 bmTheme/light/colors.json）
     */
    fun loadFromInternalFile(
        context: Context,
        internalRelativePath: String
    ) {
        val target = File(context.filesDir, internalRelativePath)
        val jsonString = try {
            // A missing file or read error returns quietly and keeps the current colors.
            target.readText(Charsets.UTF_8)
        } catch (_: Exception) {
            return
        }
        updateFromJson(jsonString)
    }

    /**
     * 监听内部存储颜色配置文件的修改，实现自动热重载。
     *
     * @param context 上下文
     * @param internalRelativePath 内部存储相对路径
     */
    fun watchInternalFile(
        context: Context,
        internalRelativePath: String
    ) {
        // The reload inside the observer uses the application context, so the callback does not
        // keep the passed-in context reachable.
        val appContext = context.applicationContext
        val target = File(context.filesDir, internalRelativePath)
        // The directory is watched rather than the file, so a replacement that renames a new file
        // into place arrives as MOVED_TO.
        val targetDir = target.parentFile ?: return

        // 释放上一个监听器以避免资源泄漏
        fileObserver?.stopWatching()
        // A pending debounced load from the previous watch is cancelled so it cannot reload the
        // old path after a theme switch.
        debounceJob?.cancel()
        debounceJob = null

        val mask = FileObserver.MODIFY or FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO
        fileObserver = object : FileObserver(targetDir.absolutePath, mask) {
            override fun onEvent(event: Int, path: String?) {
                // path is relative to the watched directory; events for sibling files are ignored.
                if (path == target.name) {
                    // 去抖，合并多次修改为一次加载
                    debounceJob?.cancel()
                    // Each matching event restarts the 200 ms delay, so a MODIFY burst followed by
                    // CLOSE_WRITE ends in a single load after the last event.
                    debounceJob = ioScope.launch {
                        delay(200)
                        loadFromInternalFile(appContext, internalRelativePath)
                    }
                }
            }
        }.also {
            it.startWatching()
        }
    }

    /** 停止监听内部文件变化并清理协程 */
    fun stopWatching() {
        // Both slots are null-checked, so this also works when nothing is watched.
        // followSystemBaseDir is kept, so a later mode change in internal mode installs a new
        // watcher.
        fileObserver?.stopWatching()
        fileObserver = null
        debounceJob?.cancel()
        debounceJob = null
    }

    /**
     * 从 JSON 键值对更新颜色。
     *
     * @param json JSON 文本
     */
    fun updateFromJson(json: String) {
        // Replaces the whole map. A parse failure publishes an empty map, so getColor returns
        // fallbacks until the next good load.
        _colors.value = parseJsonToColorMap(json)
    }

    /**
     * 获取映射中的颜色，退化为默认颜色。
     *
     * @param key 颜色键
     * @param fallback 默认颜色
     */
    fun getColor(key: String, fallback: Int): Int = _colors.value[key] ?: fallback

    /**
     * 将 JSON 映射解析为 ARGB 颜色。
     *
     * @param json JSON 文本
     */
    private fun parseJsonToColorMap(json: String): Map<String, Int> {
        return try {
            val obj = JSONObject(json)
            // LinkedHashMap keeps the keys in the order the JSONObject iterator yields them.
            val map = LinkedHashMap<String, Int>(obj.length())
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Non-string values are turned into strings and normally fail parseColor below,
                // which leaves that key out.
                val hex = obj.optString(key, null) ?: continue
                try {
                    // parseColor accepts "#RRGGBB", "#AARRGGBB" and a few color names; for
                    // example, "#80FF0000" gives red at about half alpha, and an unparseable value
                    // only drops its own key.
                    map[key] = Color.parseColor(hex)
                } catch (_: IllegalArgumentException) {
                }
            }
            map
        } catch (_: Exception) {
            // Malformed JSON yields an empty map for the whole file, not a partial one.
            emptyMap()
        }
    }
}
