/*
 * Walks the profile's functions panel tile by tile in one test, after seeding the StandIn server:
 * 24 extra sign-ins to fill the rankings, an inviter whose code is fetched up front, and a share
 * log for the profile's user. open reopens the panel through iv_info, scrolls the tile list so the
 * tile is laid out, then taps it by its text. panel takes the page whose title bar is found first,
 * so each section closes its page before the next opens.
 */
package com.seltanix.rongle.fragment.profile

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// The functions panel: rankings (tabs, load more, a row opens the user), share history, invite code, energy log, lab and friends.
@RunWith(RobolectricTestRunner::class)
class FunctionsPanelTest {
    @Test
    fun rankingsSharesInviteEnergyLabAndFriends() {
        AppRun.online()
        // With the accounts below, these make the level ranking longer than one page of 20, so
        // scrolling has more to load.
        repeat(24) { StandIn.signIn("rank$it@example.com") }
        val (lanting, lantingToken) = StandIn.signIn("lanting@example.com")
        // Fetched before the profile opens, for the invite step later.
        val inviterCode = StandIn.post("userhub/invite", "op" to "0", "user_id" to lanting, "token" to lantingToken).getJSONObject("daten").getString("invite_code")
        val (main, root) = ProfileRun.openProfile("functions@example.com")
        val (me, token) = ProfileRun.user
        // Posted straight to the server, so the share history page has one entry to show.
        StandIn.post("utilnex/share/sharelog", "op" to "0", "user_id" to me, "type" to "song", "json" to JSONObject().put("name", "雨后的城").put("artist", "林夕岚").toString())
        // waitFor gives null on timeout, and !! then fails the test.
        fun panel() = AppRun.waitFor { main.findViewById<View>(R.id.title_bar)?.parent as View? }!!
        fun open(tile: String, at: Int) {
            root.findViewById<View>(R.id.iv_info).performClick()
            // Scrolling first makes sure the tile's view exists before it is tapped by text.
            AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rvFunctions) }!!.scrollToPosition(at)
            ProfileRun.tap(main, tile)
        }

        // Rankings: each tab lists its ranking; the level tab loads more on scrolling; a row opens that user.
        open("排行榜", 0)
        val pager = AppRun.waitFor { main.findViewById<ViewPager2>(R.id.vpRank) }!!
        // The pager's first child is its inner list; the holder at position tab holds that tab's
        // ranking list.
        fun rows(tab: Int) = AppRun.waitFor { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(tab)?.itemView?.findViewById<RecyclerView>(R.id.rvRankList) }!!
        for ((tab, label) in listOf(1 to "等级", 2 to "听歌时长", 3 to "听歌数量", 4 to "乐动力")) {
            ProfileRun.tap(panel(), label)
            // On timeout, assertEquals fails with the label and the real count instead of a bare
            // null.
            AppRun.waitFor { rows(tab).adapter?.itemCount?.takeIf { it == 20 } } ?: assertEquals(label, 20, rows(tab).adapter?.itemCount)
        }
        ProfileRun.tap(panel(), "赞助")
        // The 赞助 tab is only checked for an attached adapter, not a count.
        AppRun.waitFor { rows(0).adapter }!!
        ProfileRun.tap(panel(), "等级")
        // Scrolling far past the end asks for more; 20 rows grow to 27.
        rows(1).scrollBy(0, 100_000)
        AppRun.waitFor { rows(1).adapter?.itemCount?.takeIf { it == 27 } } ?: assertEquals(27, rows(1).adapter?.itemCount)
        // Back to the top so the inviter's row is shown and can be tapped.
        rows(1).scrollToPosition(0)
        ProfileRun.tap(rows(1), "兰亭")
        AppRun.waitFor { ProfileRun.top(main).findViewById<View>(R.id.iv_back)?.takeIf { it.isShown } }!!
        TipsOverlayManager.dismiss()
        // Two dismisses: one for the opened user page, one for the rankings page beneath it.
        TipsOverlayManager.dismiss()

        // Share history: the song shared today.
        open("分享日志", 1)
        // On timeout the error lists the panel's visible texts.
        AppRun.waitFor { AppRun.findText(panel(), "歌曲：雨后的城") } ?: error(AppRun.visibleTexts(panel()))
        panel().findViewById<View>(R.id.iv_end).performClick()

        // Invite: generated and shown; an unknown code is refused, then another's code submitted.
        open("邀请好友", 9)
        AppRun.findText(panel(), "请先获取邀请码")!!
        panel().findViewById<View>(R.id.btn_generate).performClick()
        // Polls until the code field holds 8 characters, then checks it against the server's code
        // for this user.
        val code = AppRun.waitFor { panel().findViewById<TextView>(R.id.invite_code).text.toString().takeIf { it.length == 8 } }!!
        val mine = StandIn.post("userhub/invite", "op" to "0", "user_id" to me, "token" to token).getJSONObject("daten").getString("invite_code")
        assertEquals(mine, code)
        panel().findViewById<EditText>(R.id.et_invite).setText("Zz9Zz9Zz")
        panel().findViewById<View>(R.id.btn_next).performClick()
        // An unknown code must give the 邀请码不存在 toast.
        AppRun.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "邀请码不存在" } } ?: assertEquals("邀请码不存在", ShadowToast.getTextOfLatestToast())
        panel().findViewById<EditText>(R.id.et_invite).setText(inviterCode)
        panel().findViewById<View>(R.id.btn_next).performClick()
        // The accepted invite is confirmed on the server: the energy log total becomes 1.
        AppRun.waitFor { StandIn.post("userhub/energy_log", "user_id" to me, "token" to token).getJSONObject("daten").getInt("total").takeIf { it == 1 } }!!
        panel().findViewById<View>(R.id.iv_end).performClick()

        // Energy log: the invite reward is listed.
        root.findViewById<View>(R.id.energy_layout).performClick()
        // One row only, the invite reward.
        AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rv_log)?.takeIf { it.childCount == 1 } }!!
        AppRun.waitFor { AppRun.findText(main.findViewById(R.id.rv_log), "邀请 - 邀请奖励") }!!
        TipsOverlayManager.dismiss()

        // The lab and friends pages open.
        for ((tile, title) in listOf("实验室" to "实验室", "我的好友" to "好友")) {
            // Position 3 lays out both tiles.
            open(tile, 3)
            assertTrue(AppRun.visibleTexts(panel()).contains(title))
            TipsOverlayManager.dismiss()
        }
    }
}
