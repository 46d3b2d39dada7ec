package com.seltanix.rongle.fragment.profile

import android.view.View
import android.widget.TextView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Another user's profile, opened from the rankings: the header, follow and unfollow, and a playlist of theirs opened.
@RunWith(RobolectricTestRunner::class)
class OpponentProfileTest {
    @Test
    fun headerFollowAndPlaylists() {
        AppRun.online()
        val (lanting, lantingToken) = StandIn.signIn("lanting@example.com")
        val songs = JSONArray(listOf("100001", "100002", "100003").map { JSONObject().put("song_id", it).put("name", "s$it").put("artist", "a").put("route", "Cloud") })
        StandIn.post("userhub/playlist_api", "action" to "create", "user_id" to lanting, "token" to lantingToken, "name" to "雨天的歌", "songs" to songs.toString())

        val (main, root) = ProfileRun.openProfile("opponent@example.com")
        val (me, token) = ProfileRun.user
        StandIn.post("userhub/follow_api", "op" to "0", "user_id" to lanting, "token" to lantingToken, "target_user_id" to me)
        root.findViewById<View>(R.id.iv_info).performClick()
        ProfileRun.tap(main, "排行榜")
        ProfileRun.tap(ProfileRun.top(main), "等级")
        ProfileRun.tap(ProfileRun.top(main), "兰亭")
        val user = AppRun.waitFor { ProfileRun.top(main).takeIf { it.findViewById<View>(R.id.vpProfileLibrary) != null } }!!
        fun text(id: Int) = user.findViewById<TextView>(id).text.toString()

        // The header from get_user: their name, introduction, fans, listen minutes and level.
        AppRun.waitFor { text(R.id.user_introduction).takeIf { it == "爱听雨声" } }!!
        assertEquals(listOf("兰亭", "1", "720min"), listOf(text(R.id.user_name), text(R.id.fans_count), text(R.id.listen_duration)))
        assertEquals(true, text(R.id.user_level).startsWith("R"))

        // They follow this user; following back makes it mutual, unfollowing undoes it: the card and the server agree.
        fun relationship() = StandIn.post("userhub/follow_api", "op" to "3", "user_id" to me, "token" to token, "target_user_id" to lanting).getJSONObject("daten").getInt("relationship")
        AppRun.waitFor { text(R.id.tv_punch_status).takeIf { it == "关注" } }!!
        for ((label, code) in listOf("互相关注" to 3, "关注" to 2)) {
            user.findViewById<View>(R.id.card_follows).performClick()
            AppRun.waitFor { text(R.id.tv_punch_status).takeIf { it == label } } ?: assertEquals(label, text(R.id.tv_punch_status))
            assertEquals(code, relationship())
        }

        // Their playlists: one opens in the detail panel with its songs.
        ProfileRun.tap(user, "TA的歌单")
        ProfileRun.tap(user, "雨天的歌")
        AppRun.waitFor { AppRun.findText(main.window.decorView, "播放全部3首") } ?: error(AppRun.visibleTexts(ProfileRun.top(main)))
    }
}
