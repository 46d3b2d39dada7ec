/*
 * Two tests of the user's own profile header against the StandIn server. The first checks each
 * header field loaded from get_user, punches the card, and edits the nickname and introduction
 * through dialogs found by fragment tag. Each change is confirmed on screen and on the server,
 * using the id and token decrypted from sponsor_config. The second installs Images as the
 * MediaStore provider and grants the image permission. For the avatar and then the background, it
 * runs the gallery activity started by the tile (select, crop, confirm) and waits for Glide to
 * finish loading the header view before checking the stored path.
 */
package com.seltanix.rongle.fragment.profile

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.photoview.PhotoGalleryActivity
import com.bumptech.glide.request.Request
import com.seltanix.rongle.util.EnigmaMage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import org.robolectric.shadows.ShadowDialog

// Own header: loaded from get_user into the cached profile; punch; nickname and introduction; avatar and background.
@RunWith(RobolectricTestRunner::class)
class ProfileHeaderTest {
    @Test
    fun headerLoadsPunchesAndEdits() {
        val (main, root) = ProfileRun.openProfile("lanting@example.com")
        fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
        // The name appearing is the sign that get_user has filled the header.
        AppRun.waitFor { text(R.id.user_name).takeIf { it == "兰亭" } }!!
        // The streak starts at 0天, before any punch.
        assertEquals(listOf("R3", "260", "720min", "0天", "爱听雨声"),
            listOf(text(R.id.user_level), text(R.id.happy_motion), text(R.id.listen_duration), text(R.id.streak_days), text(R.id.user_introduction)))

        // The daily punch: energy and streak rise and the success dialog shows; the server refuses a second one.
        ProfileRun.tap(root, "打卡")
        // Worked number: 260 plus the reward of 10 gives 270.
        AppRun.waitFor { text(R.id.happy_motion).takeIf { it == "270" } }!!
        assertEquals("1天", text(R.id.streak_days))
        // The follow card stays hidden on one's own profile.
        assertEquals(View.GONE, root.findViewById<View>(R.id.card_follows).visibility)
        assertEquals("打卡成功！获得 10乐动力值", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_reward).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        // id and token are kept encrypted in sponsor_config; EnigmaMage.decrypt gives the plain
        // values the server calls need.
        val sp = main.getSharedPreferences("sponsor_config", 0)
        val id = EnigmaMage.decrypt(sp.getString("id", "")!!)
        val token = EnigmaMage.decrypt(sp.getString("token", "")!!)
        // A second punch the same day is refused with status 400.
        assertEquals(400, StandIn.post("userhub/punch_card", "op" to "0", "user_id" to id, "token" to token).getInt("status"))

        // Nickname and introduction, edited from the functions panel and shown.
        for ((tile, tag, value, shownIn) in listOf(
            listOf("修改昵称", "showNicknameDialog", "雨听兰亭", R.id.user_name),
            listOf("编辑简介", "showIntroductionDialog", "听雨，也听歌", R.id.user_introduction))) {
            root.findViewById<View>(R.id.iv_info).performClick()
            // Position 7 lays out both edit tiles.
            AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rvFunctions) }!!.scrollToPosition(7)
            ProfileRun.tap(main, tile as String)
            // The fragment may exist before its dialog is shown, so the EditText is polled for
            // too.
            val dialog = AppRun.waitFor { main.supportFragmentManager.findFragmentByTag(tag as String) as DialogFragment? }!!
            AppRun.waitFor { dialog.dialog?.findViewById<EditText>(R.id.content) }!!.setText(value as String)
            // card_0 submits the dialog.
            dialog.dialog!!.findViewById<View>(R.id.card_0).performClick()
            AppRun.waitFor { text(shownIn as Int).takeIf { it == value } }!!
        }
        // Read from the server after both edits to confirm they were saved, not just shown.
        val user = StandIn.post("userhub/get_user", "id" to id, "token" to token).getJSONObject("daten").getJSONObject("user")
        assertEquals(listOf("雨听兰亭", "听雨，也听歌"), listOf(user.getString("nickname"), user.getString("introduction")))
    }

    /** MediaStore's images, as the device's media provider serves them: one PNG. */
    class Images : ContentProvider() {
        /**
         * Written once, on first use, as a 64x48 PNG in the cache directory; every openFile serves
         * this file.
         */
        val png: File by lazy {
            File(context!!.cacheDir, "picked.png").apply {
                outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        override fun onCreate() = true
        /**
         * Every query gets the same single row whatever the uri or selection; addRow needs the
         * projection to have exactly five columns, read as id, name, MIME type, bucket and date in
         * seconds.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf<Any>(1L, "picked.png", "image/png", "Camera", System.currentTimeMillis() / 1000)) }
        /**
         * Every uri opens the one PNG read-only.
         */
        override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/png"
        /**
         * Writes are accepted and ignored: nothing is inserted, deleted or updated.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun avatarAndBackgroundPickedCroppedUploadedAndShown() {
        // Registered under MediaStore.AUTHORITY, so the gallery's media queries reach Images.
        Robolectric.setupContentProvider(Images::class.java, MediaStore.AUTHORITY)
        // Granted up front so the gallery does not stop to ask for permission.
        shadowOf(AppRun.context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val (main, root) = ProfileRun.openProfile("beiming@example.com")
        AppRun.waitFor { AppRun.findText(root, "北冥") }!!
        for ((tile, shownIn, field) in listOf(Triple("更换头像", R.id.user_avatar, "avatar_url"), Triple("更换背景", R.id.ivHeader, "background_url"))) {
            root.findViewById<View>(R.id.iv_info).performClick()
            // Position 5 lays out both image tiles.
            AppRun.waitFor { main.findViewById<RecyclerView>(R.id.rvFunctions) }!!.scrollToPosition(5)
            ProfileRun.tap(main, tile)
            // Robolectric does not launch started activities, so the intent the tile started is
            // taken from the shadow and built into the gallery by hand.
            val gallery = Robolectric.buildActivity(PhotoGalleryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            AppRun.shown(gallery)
            // The first checkbox selects the provider's only image.
            AppRun.waitFor { gallery.findViewById<CheckBox>(R.id.cb_select) }!!.performClick()
            ProfileRun.tap(gallery, "下一步")
            val cut = AppRun.waitFor { gallery.findViewById<View>(R.id.photo_cut_root) }!!
            ProfileRun.tap(cut, "确定")
            // The gallery finishing marks the crop as confirmed and handed back.
            AppRun.waitFor { gallery.isFinishing.takeIf { it } }!!
            val view = root.findViewById<ImageView>(shownIn)
            // Glide keeps its Request as a tag on the target view; isComplete means the new image
            // has loaded.
            AppRun.waitFor { (view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request)?.takeIf { it.isComplete } }!!
            // The stored field ending in .png shows the cropped upload reached the server.
            val path = StandIn.post("userhub/get_user", "id" to "10002").getJSONObject("daten").getJSONObject("user").getString(field)
            assertTrue(path, path.endsWith(".png"))
        }
    }
}
