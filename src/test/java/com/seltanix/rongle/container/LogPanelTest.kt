/*
 * Plays an unreachable URL through MusicPlayerManager, waits for the first line of
 * bm_logs/logs_001.json to appear, and parses it as JSON to check its tag. It then opens the log
 * panel from Settings, checks the first row's tag and level, copies the entry from its detail
 * dialog, and confirms clearing the logs.
 */
package com.seltanix.rongle.container

import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.util.MusicPlayerManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import android.app.AlertDialog as FrameworkDialog

// A player error lands in the JSON log files; settings → logs lists it, shows and copies it, and clears the logs.
@RunWith(RobolectricTestRunner::class)
class LogPanelTest {
    @Test
    fun playerErrorIsLoggedListedCopiedAndCleared() {
        AppRun.online()
        AppRun.signIn()
        val main = AppRun.start() as MainActivity
        MusicPlayerManager.playUrl(main, "https://links.example/v1/play?id=none")
        val logFile = File(main.filesDir, "bm_logs/logs_001.json")
        val line = AppRun.waitFor { logFile.takeIf { it.exists() }?.readLines()?.firstOrNull() }!!
        assertEquals("MusicPlayer", JSONObject(line).getString("tag"))

        main.findViewById<View>(R.id.iv_settings).performClick()
        // A fixed wait gives the settings screen time to appear before its log row is looked up.
        AppRun.waitFor(1_000) { null }
        main.findViewById<View>(R.id.logLayout).performClick()
        val list = AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rv_log)?.takeIf { it.childCount > 0 } }!!
        val item = list.getChildAt(0)
        assertEquals("MusicPlayer", item.findViewById<TextView>(R.id.tv_tag).text.toString())
        assertEquals("错误", item.findViewById<TextView>(R.id.tv_level).text.toString())

        item.performClick()
        val detail = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The detail dialog's positive button copies the entry; the clipboard is polled until it
        // holds a clip.
        detail.getButton(FrameworkDialog.BUTTON_POSITIVE).performClick()
        val copied = AppRun.waitFor { main.getSystemService(ClipboardManager::class.java).primaryClip }!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.contains("Tag：MusicPlayer"))

        main.findViewById<View>(R.id.delete_log).performClick()
        AppRun.waitFor(500) { null }
        // findViewsWithText collects every view showing this text; the last one found is clicked.
        val confirm = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, "确定清空", View.FIND_VIEWS_WITH_TEXT) }.last()
        confirm.performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty).visibility)
        // Clearing removes the log file itself, not only its lines.
        assertEquals(false, logFile.exists())
    }
}
