/*
 * Follows a friend's song share from its share code to playback. The friend posts a share log on
 * the server and gets a share_code; another user then starts the app, opens search and its scan
 * button, which starts DimensionalActivity for a result. The test builds that activity from the
 * captured intent, answers its gallery pick with a PNG of the QR code for
 * ApiConfig.requestLink(code), waits for the scanner to finish, and hands its result back to
 * MainActivity. The share dialog that appears lists the sharer and the song, and its play button
 * must start the song and save it under "Present.json".
 */
package com.seltanix.rongle.toolkit.qrtik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.ClockAudioTrack
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.SongStorageManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

// A friend's song share, as a QR image picked from the gallery in the scanner, opens the share dialog,
// whose play button plays the song.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class DimensionalActivityTest {
    /**
     * Waits for a value and fails the test if none comes, so callers get a non-null T.
     */
    private fun <T> wait(get: () -> T?): T = AppRun.waitFor(get = get).also { assertNotNull(it) }!!

    /** The gallery's part: a picked image, the QR code of [text] drawn by the app's own QR maker, as a PNG. */
    private fun qrImage(text: String): Uri {
        val qr = QRCode.createQRCodeWithLogo(AppRun.context, text, 500)!!
        // QRCode's bitmap pixels are copied into an ImageIO image, so a real PNG can be encoded
        // from them.
        val pixels = IntArray(500 * 500).also { qr.getPixels(it, 0, 500, 0, 0, 500, 500) }
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 500, 500, pixels, 0, 500) }, "png", it) }
        val uri = Uri.parse("content://gallery.example/picked/share.png")
        // Any open of this URI through the content resolver gets the PNG bytes, which is how the
        // scanner reads the picked image.
        shadowOf(AppRun.context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
        return uri
    }

    @Test
    fun aScannedShareCodeOpensTheShareDialogWhichPlaysTheSong() {
        AppRun.online()
        val friend = StandIn.signIn("friend@example.com").first
        val song = JSONObject().put("name", "山海之间").put("artist", "周南星").put("route", "CoolMe").put("songId", "100007")
        // The share log is posted as the friend, so the dialog later names the friend as sharer.
        val code = StandIn.post("utilnex/share/sharelog", "op" to "0", "user_id" to friend, "type" to "song", "json" to song.toString())
            .getJSONObject("daten").getString("share_code")
        AppRun.signIn()
        val main = AppRun.start() as MainActivity
        main.findViewById<View>(R.id.iv_search).performClick()
        val search = wait { main.supportFragmentManager.findFragmentByTag("tag_search")?.view }

        // The scanner, and in it the gallery, which hands back the picked image.
        search.findViewById<View>(R.id.open_scan).performClick()
        // The scan button's intent is captured rather than launched, so the test can build the
        // scanner from it.
        val scan = shadowOf(main).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(DimensionalActivity::class.java, scan.intent).setup().get().also(AppRun::shown)
        scanner.findViewById<View>(R.id.iv_album).performClick()
        val pick = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picked-image answer carries the URI registered in qrImage.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(qrImage(ApiConfig.requestLink(code))))
        // The scanner finishes once it has read the code from the image.
        wait { scanner.isFinishing.takeIf { it } }
        // Robolectric does not pass the scanner's result to main by itself, so its result code and
        // intent are handed over here.
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)

        // The share dialog: the song and who shared it; its play button plays the song.
        val play = wait { main.findViewById<View>(R.id.tv_play_button)?.takeIf { it.isShown } }
        // The dialog's shown texts in order: the sharer, which is "用户" followed by the friend's
        // id, then song name, artist and the two buttons.
        assertEquals(listOf("用户$friend", "山海之间", "周南星", "关闭", "播放"), AppRun.visibleTexts(play.parent.parent as View))
        AppRun.tap(play)
        // The playing media item's URI carries the shared song's id in its id query parameter.
        wait { (MusicPlayerManager.isPlaying() && MusicPlayerManager.player?.currentMediaItem?.localConfiguration?.uri?.getQueryParameter("id") == "100007").takeIf { it } }
        // single() requires exactly one saved entry, the shared song.
        assertEquals("100007", SongStorageManager.getInstance(main).getSongs("Present.json", "PresentData").single().songId)
    }
}
