/*
 * Stores a signed-in user's id and token in the "sponsor_config" preferences, encrypted with
 * EnigmaMage, then has PlayListHelper create a playlist and list the user's playlists from the
 * server. createPlaylist gets only the context, so it finds the credentials in those preferences,
 * while listPlaylists is given them directly.
 */
package com.seltanix.rongle.kioem

import android.content.Context
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.util.EnigmaMage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// PlayListHelper creates a playlist on the stand-in server with the stored credentials and lists it back, as the library does.
@RunWith(RobolectricTestRunner::class)
class PlayListHelperTest {
    @Test
    fun createdPlaylistIsListedBack() = runBlocking {
        val context: Context = RuntimeEnvironment.getApplication()
        val (id, token) = StandIn.signIn("playlists@example.com")
        // commit writes synchronously, so the credentials are in place before createPlaylist reads
        // them.
        context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE).edit()
            .putString("id", EnigmaMage.encrypt(id)).putString("token", EnigmaMage.encrypt(token)).commit()

        assertTrue(PlayListHelper.createPlaylist(context, "通勤路上", 1) is PlayListHelper.ApiResult.Success)

        val listed = PlayListHelper.listPlaylists(id, token) as PlayListHelper.ApiResult.Success
        val list = listed.data.getJSONObject("daten").getJSONArray("list")
        // Only the new playlist's presence is checked, since the user may have others.
        assertTrue((0 until list.length()).any { list.getJSONObject(it).getString("name") == "通勤路上" })
    }
}
