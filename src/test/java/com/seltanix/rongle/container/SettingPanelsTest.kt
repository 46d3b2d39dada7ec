/*
 * Opens Settings through openSettings and steps through its panels by visible text, returning with
 * back(), which presses back and waits a second. Files of known size are written under the
 * external files dir (or filesDir) before the cache panel is read. A BmLogger warning is written
 * before the log panel opens. A lifecycle callback records the animation on SettingFragment's view
 * when it resumes.
 */
package com.seltanix.rongle.container

import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.BmLogger
import com.seltanix.rongle.LogReader
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.SettingFragment
import com.seltanix.rongle.fragment.openSettings
import com.seltanix.rongle.util.AppSettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.IOException

// The panels of Settings: cache usage, logs (view, copy, clear), page animation, about, theme.
@RunWith(RobolectricTestRunner::class)
class SettingPanelsTest {
    private lateinit var main: MainActivity

    private fun tap(text: String) = AppRun.tap(main.window.decorView, text)

    private fun back() {
        main.onBackPressedDispatcher.onBackPressed()
        AppRun.waitFor(1_000) { null }
    }

    /**
     * Flattens nested AnimationSets into the classes of their leaf animations; null gives an empty
     * list. For example, a set holding one AlphaAnimation gives [AlphaAnimation].
     */
    private fun kinds(animation: Animation?): List<Class<*>> =
        if (animation is AnimationSet) animation.animations.flatMap(::kinds) else listOfNotNull(animation?.javaClass)

    @Test
    fun cacheLogsAnimationAboutAndTheme() {
        main = openSettings()
        val files = main.getExternalFilesDir(null) ?: main.filesDir
        // 3 shl 20 is 3 × 1,048,576 bytes, shown as 3.0MB. The 1536 bytes below are 1.5 × 1024,
        // shown as 1.5KB.
        File(files, ".music_cache").apply { mkdirs() }.resolve("CoolMe:7").writeBytes(ByteArray(3 shl 20))
        File(files, ".lyrics").apply { mkdirs() }.resolve("7.lrc").writeBytes(ByteArray(1536))
        tap("缓存")
        // The panel's texts run label then size, so zipWithNext gives label-to-size pairs. It also
        // gives size-to-label pairs, which the checks ignore.
        val usage = AppRun.waitFor { AppRun.visibleTexts(main.findViewById(R.id.cacheUsageList)).takeIf { "歌词文件" in it } }!!.zipWithNext()
        assertTrue(usage.toString(), ("缓存音乐" to "3.0MB") in usage && ("歌词文件" to "1.5KB") in usage && ("音乐下载" to "0B") in usage)
        back()

        BmLogger.warn("MusicPlayer", "onPlayerError code=ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", IOException("refused"))
        tap("日志")
        tap("onPlayerError code=ERROR_CODE_IO_NETWORK_CONNECTION_FAILED")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val copied = main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, "Tag：MusicPlayer" in copied && "refused" in copied)
        main.findViewById<View>(R.id.delete_log).performClick()
        tap("确定清空")
        assertTrue(main.findViewById<View>(R.id.empty).isShown)
        assertEquals(emptyList<Any>(), LogReader.readAllLogs())
        back()

        // The chosen page animation plays in the preview and on the next page opened.
        tap("动画")
        tap("淡入")
        // The fade choice is stored as mode 2.
        assertEquals(2, AppSettingsManager.getFragmentAnimMode(main))
        back()
        // Two backs leave the animation panel and then Settings, so the settings button opens
        // Settings again as the next page.
        back()
        var entering: Animation? = null
        // Registered before the click, so it catches SettingFragment's resume and reads the
        // animation then set on its view.
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) { if (f is SettingFragment) entering = f.requireView().animation }
        }, false)
        main.supportFragmentManager.findFragmentByTag("tag_home")!!.requireView().findViewById<View>(R.id.iv_settings).performClick()
        AppRun.waitFor(1_000) { null }
        assertEquals(listOf(AlphaAnimation::class.java), kinds(entering))

        tap("关于")
        assertTrue("RongleMusic Version 1.0" in AppRun.visibleTexts(main.window.decorView))
        back()

        // The theme picked is stored and the activity starts again in it.
        tap("主题")
        tap("深色 3")
        val themed = AppRun.waitFor {
            // The theme change starts a new MainActivity, found among resumed activities as one
            // that is not the old instance.
            ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).firstOrNull { it is MainActivity && it !== main }
        }!!
        val primary = TypedValue().also { themed.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }
        // In the restarted activity, the picked theme resolves colorPrimary to the dark_theme_2
        // colour.
        assertEquals(ContextCompat.getColor(main, R.color.dark_theme_2), primary.data)
    }
}
