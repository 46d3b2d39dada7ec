/*
 * Opens Settings through openSettings and drives the account panel by tapping visible texts. It
 * checks each effect on the server through StandIn.post, with the id and token decrypted from the
 * app's prefs. The steps depend on each other: the password set first is the one the second device
 * signs in with and the one the change later replaces, and the device list is read after that
 * second sign-in. The end restarts MainActivity and reads the new session from the same prefs.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.activity.LoginActivity
import com.seltanix.rongle.fragment.openSettings
import com.seltanix.rongle.util.EnigmaMage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

// The account panel from Settings: devices (this one marked, another deleted), password set and changed, privacy rows, switch account.
@RunWith(RobolectricTestRunner::class)
class AccountPanelTest {
    private lateinit var main: MainActivity

    private fun tap(text: String) = AppRun.tap(main.window.decorView, text)

    /**
     * Waits until the list is shown with children, then scrolls to each adapter position in turn
     * so that every row gets a view holder, including rows that were off screen.
     */
    private fun rows(id: Int): List<View> {
        val rv = AppRun.waitFor { main.findViewById<RecyclerView>(id)?.takeIf { it.isShown && it.childCount > 0 } }!!
        return (0 until rv.adapter!!.itemCount).map { rv.scrollToPosition(it); AppRun.waitFor { rv.findViewHolderForAdapterPosition(it)?.itemView }!! }
    }

    /**
     * The toast is reset before the action, so only a toast raised by it counts.
     */
    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        return AppRun.waitFor { ShadowToast.getTextOfLatestToast()?.toString() }!!
    }

    /**
     * Each pair is an EditText id and its text. They are set after the change-password dialog
     * opens and before it is confirmed.
     */
    private fun setPassword(vararg fields: Pair<Int, String>) = toastAfter {
        tap("修改密码")
        for ((id, text) in fields) main.findViewById<EditText>(id).setText(text)
        tap("确定")
    }

    private fun session(): Pair<String, String> {
        val prefs = main.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        return EnigmaMage.decrypt(prefs.getString("id", null)!!) to EnigmaMage.decrypt(prefs.getString("token", null)!!)
    }

    @Test
    fun devicesPasswordPrivacyAndSwitchAccount() {
        // A phone whose brand is not its maker: the list names devices by maker and model, as sign-in reports them.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        val email = "account@example.com"
        main = openSettings(email)
        val (id, token) = session()

        tap("账号")
        assertEquals(email, main.findViewById<TextView>(R.id.user_email).text.toString())
        assertEquals("设置成功", setPassword(R.id.input_pass0 to "secret1", R.id.input_pass1 to "secret1"))
        // The same user signs in on another phone, with the new password.
        StandIn.post("userhub/login", "email" to email, "password" to "secret1", "m" to "Other", "md" to "Phone", "aid" to "a2", "dfp" to "d2")
        main.onBackPressedDispatcher.onBackPressed()
        AppRun.waitFor(1_000) { null }
        tap("账号")
        val devices = rows(R.id.rv_device).map { AppRun.visibleTexts(it) }
        // Each row's texts minus its second text, so the check covers name and label but not that
        // middle text. The first row is this phone, named by manufacturer and the model
        // Robolectric reports.
        assertEquals(listOf("Xiaomi robolectric", "当前设备"), devices[0] - devices[0][1])
        assertEquals(listOf("Other Phone", "删除设备"), devices[1] - devices[1][1])
        AppRun.tap(rows(R.id.rv_device)[1], "删除设备")
        tap("确定删除")
        // Waits until the adapter drops to one row, so the server check below runs only after the
        // deletion.
        AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rv_device).adapter?.itemCount?.takeIf { it == 1 } }!!
        assertEquals(1, StandIn.post("domain/device_api", "op" to "4", "uid" to id, "tk" to token).getJSONObject("daten").getJSONArray("devices").length())

        assertEquals("修改成功", setPassword(R.id.input_old_pass to "secret1", R.id.input_pass0 to "secret2", R.id.input_pass1 to "secret2"))
        assertEquals(200, StandIn.post("userhub/login", "email" to email, "password" to "secret2", "aid" to "a3", "dfp" to "d3").getInt("status"))


        // Privacy: the rows show the server's values, and each row's new choice is stored there.
        tap("隐私设置")
        val names = listOf("个人介绍", "性别", "喜欢音乐数量", "听歌数量", "播放记录", "喜欢音乐", "收藏歌单", "粉丝", "关注")
        val options = listOf("仅自己", "所有人", "粉丝", "关注")
        AppRun.waitFor { AppRun.visibleTexts(rows(R.id.rv_private)[0]).takeIf { "所有人" in it } }!!
        // The choices cycle through option indices 0, 2, 3 by row: rows 0, 3 and 6 get 0, rows 1,
        // 4 and 7 get 2, and rows 2, 5 and 8 get 3. The server's values are later expected to
        // equal these indices, in key order.
        val chosen = names.indices.map { listOf(0, 2, 3)[it % 3] }
        for ((row, name) in names.withIndex()) {
            // Taps the row's name, then the chosen option's text within the same row.
            AppRun.tap(rows(R.id.rv_private)[row], name)
            AppRun.tap(rows(R.id.rv_private)[row], options[chosen[row]])
        }
        val keys = listOf("intro", "gender", "like_song_count", "listen_song_count", "play_record", "like_music", "fav_playlist", "fans_list", "follow_list")
        AppRun.waitFor {
            val settings = StandIn.post("userhub/update_private", "op" to "-1", "user_id" to id, "token" to token).getJSONObject("daten").getJSONObject("privacy_settings")
            keys.map { settings.getJSONObject("allow_view_$it").getInt("value") }.takeIf { it == chosen }
        }!!
        // Signed out on the server meanwhile: a new choice is refused, and the panel says so.
        val signedIn = StandIn.post("domain/device_api", "op" to "4", "uid" to id, "tk" to token).getJSONObject("daten").getJSONArray("devices")
        // Finds this phone's device id by its manufacturer; the op 1 call with that id then signs
        // this device out, so the app's stored token goes stale.
        val here = (0 until signedIn.length()).map { signedIn.getJSONObject(it) }.first { it.getString("manufacturer") == "Xiaomi" }.getString("id")
        StandIn.post("domain/device_api", "op" to "1", "uid" to id, "tk" to token, "did" to here)
        // Row 8 is follow_list, stored as 3; option 1 is a new choice for it.
        AppRun.tap(rows(R.id.rv_private)[8], options[1])
        AppRun.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "隐私设置更新失败" } }!!
        main.onBackPressedDispatcher.onBackPressed()

        // Switch account: LoginActivity signs in another user and the app starts again as that user.
        tap("切换账号")
        tap("切换账号")
        // The second tap must have started LoginActivity, whose intent is built here.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val other = "other@example.com"
        login.findViewById<EditText>(R.id.et_email).setText(other)
        login.findViewById<View>(R.id.send_code).performClick()
        login.findViewById<EditText>(R.id.et_code).setText(AppRun.waitFor { StandInServer.codeFor(other) })
        login.findViewById<View>(R.id.btn_next).performClick()
        AppRun.waitFor { shadowOf(login).peekNextStartedActivity() }!!
        // The login screen finishes once it starts its next activity; the test then starts
        // MainActivity anew rather than following that intent.
        assertEquals(true, login.isFinishing)
        main = AppRun.start() as MainActivity
        val (newId, newToken) = session()
        assertEquals(other, StandIn.post("userhub/get_user", "id" to newId, "token" to newToken).getJSONObject("daten").getJSONObject("user").getString("email"))
        main.supportFragmentManager.findFragmentByTag("tag_home")!!.requireView().findViewById<View>(R.id.iv_settings).performClick()
        AppRun.waitFor(1_000) { null }
        tap("账号")
        assertEquals(other, main.findViewById<TextView>(R.id.user_email).text.toString())
        assertEquals(listOf("当前设备"), rows(R.id.rv_device).map { it.findViewById<TextView>(R.id.delete_equip).text.toString() })
    }
}
