/*
 * Drives the Settings screen by tapping rows by their visible label, then checks what the settings
 * readers, the started intents and the clipboard report. The steps run in a set order. The
 * skip-start row is toggled in the loop before StartActivity is built. The overlay permission is
 * granted only after the denied path is checked. The battery exemption is set before Settings is
 * reopened, so its row shows the new label. openSettings is internal so other tests in the module
 * can reuse it.
 */
package com.seltanix.rongle.fragment

import android.content.ClipboardManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.StartActivity
import com.seltanix.rongle.toolkit.musickit.TrappedRabbit
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.widget.PrettySwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The app started signed in as [email], with Settings opened from the home screen's icon. */
internal fun openSettings(email: String = "listener@example.com"): MainActivity {
    // Switches the network on, signs in and starts the app in that order, then opens Settings from
    // the home fragment's icon. It returns only once the fragment tagged tag_setting has a shown
    // view, and the !! fails the call if the wait ends with null.
    AppRun.online()
    AppRun.signIn(email)
    val main = AppRun.start() as MainActivity
    main.supportFragmentManager.findFragmentByTag("tag_home")!!.requireView().findViewById<View>(R.id.iv_settings).performClick()
    AppRun.waitFor { main.supportFragmentManager.findFragmentByTag("tag_setting")?.view?.takeIf { it.isShown } }!!
    return main
}

// Settings: each switch row stores what the app reads, the Q0/Q1 sheets, the battery row, the floating-lyrics permission flow, the QQ group copied.
@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    @Test
    fun switchesSheetsAndSystemRowsDoTheirWork() {
        val main = openSettings()
        fun tap(text: String) = AppRun.tap(main.window.decorView, text)
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child; a page not yet
        // bound has no view holder, which the !! turns into a failure.
        fun page(index: Int): View = (main.findViewById<ViewPager2>(R.id.v_quality).getChildAt(0) as RecyclerView)
            .findViewHolderForAdapterPosition(index)!!.itemView

        // Each row label maps to a reader of what that row stores; the readers return Any, so
        // Boolean flags and config objects are compared alike through equals.
        val rows = mapOf<String, () -> Any>(
            "显示音质大小" to { AppSettingsManager.isQualitySizeInfoEnabled(main) },
            "边听边存" to { AppSettingsManager.getCacheConfig(main) },
            "流量播放提示" to { AppSettingsManager.isMobilePlayWarningEnabled(main) },
            "缓存封面" to { AppSettingsManager.getCoverConfig(main) },
            "关闭震动反馈" to { AppSettingsManager.isVibrationDisabled(main) },
            "跳过启动界面" to { AppSettingsManager.isSkipStartScreen(main) },
        )
        for ((label, stored) in rows) {
            val before = stored()
            tap(label)
            // One tap must change the stored value; the label is the failure message.
            assertNotEquals(label, before, stored())
        }
        // The next start skips the start screen.
        val start = Robolectric.buildActivity(StartActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
        // Concurrent playback asks once, then stores; back on the question leaves the switch off.
        tap("与其他应用同时播放")
        // Back while the question is shown dismisses it without storing, so the switch stays
        // unchecked and the next tap asks again.
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.findViewById<PrettySwitch>(R.id.together_switch).isChecked)
        tap("与其他应用同时播放")
        tap("确定开启")
        assertTrue(AppSettingsManager.isAllowConcurrentPlayback(main))
        assertFalse(TipsOverlayManager.isShowing())

        tap("音质")
        tap("CoolMe")
        // Page 1 is the one selected by the CoolMe tab; tapping 极高音质 there stores 320kmp3 for that
        // route.
        AppRun.tap(page(1), "极高音质")
        assertEquals("320kmp3", TrappedRabbit.getQualityByRoute("CoolMe", main))
        main.onBackPressedDispatcher.onBackPressed()
        tap("缓存音质")
        AppRun.tap(page(0), "较高音质")
        assertEquals("exhigh", AppSettingsManager.getCloudQ1(main))
        main.onBackPressedDispatcher.onBackPressed()

        // Floating lyrics without the overlay permission: the switch stays off and the system's page opens.
        tap("悬浮歌词")
        tap("开启")
        val overlay = shadowOf(main).nextStartedActivity
        // Action and data are paired, so one assertion checks both.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:${main.packageName}", overlay.action to overlay.dataString)
        assertFalse(AppSettingsManager.isFloatingLyricsEnabled(main))
        ShadowSettings.setCanDrawOverlays(true)
        tap("悬浮歌词")
        assertTrue(AppSettingsManager.isFloatingLyricsEnabled(main))

        // Battery: not exempt asks for the exemption; exempt opens the list, and the row says so.
        tap("受电池优化限制")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).nextStartedActivity.action)
        shadowOf(main.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(main.packageName, true)
        // Settings is left and reopened, with a one-second wait each way, so the row is bound
        // again and shows the exempt label.
        main.onBackPressedDispatcher.onBackPressed()
        AppRun.waitFor(1_000) { null }
        main.supportFragmentManager.findFragmentByTag("tag_home")!!.requireView().findViewById<View>(R.id.iv_settings).performClick()
        AppRun.waitFor(1_000) { null }
        tap("已忽略电池优化")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).nextStartedActivity.action)

        tap("意见反馈")
        tap("复制")
        assertEquals("123456789", main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }
}
