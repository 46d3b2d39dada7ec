package com.seltanix.rongle.fragment.library

import android.app.AppOpsManager
import android.os.Process
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/** Host side of the library tests: a shared storage the app may use in full, and the library tab reached by its tap. */
object LibraryRun {
    /** A fresh /storage/emulated/0 with all-files access granted, as the user does in the system settings. */
    fun storage(): File {
        val root = Files.createTempDirectory("emulated0").toFile()
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        shadowOf(AppRun.context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), AppRun.context.packageName, AppOpsManager.MODE_ALLOWED)
        return root
    }

    /** A silent 8-bit mono WAV of the given length and sample rate. */
    fun wav(file: File, seconds: Int, rate: Int = 8000): File {
        val data = rate * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data)
        file.parentFile?.mkdirs()
        file.writeBytes(header.array() + ByteArray(data) { 0x80.toByte() })
        return file
    }

    /** The signed-in user's id and token. */
    lateinit var user: Pair<String, String>

    /** Signed in, started, and the library tab tapped. */
    fun openLibrary(): Pair<MainActivity, LibraryFragment> {
        AppRun.online()
        user = AppRun.signIn()
        val main = AppRun.start() as MainActivity
        (main.binding.bottomNavigation.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        AppRun.waitFor(500) { null }
        return main to main.supportFragmentManager.findFragmentByTag("tag_library") as LibraryFragment
    }

    /** The list of the library page at [index], once it shows [count] rows or more. */
    fun page(library: LibraryFragment, index: Int, count: Int = 1): RecyclerView {
        val pager = library.requireView().findViewById<ViewPager2>(R.id.vp_library)
        pager.currentItem = index
        return AppRun.waitFor {
            ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(index)?.itemView
                ?.findViewById<RecyclerView>(R.id.rv_list))?.takeIf { it.adapter != null && it.adapter!!.itemCount >= count }
        }!!
    }

    /** The overlay on top of [activity]'s content (the panel or dialog shown last), once its animations have run. */
    fun top(activity: android.app.Activity): View {
        AppRun.waitFor(400) { null }
        return activity.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }
    }

    /** Taps the view showing [text] under [root], or its nearest clickable parent, as a finger does. */
    fun tap(root: View, text: String) {
        AppRun.tap(AppRun.findText(root, text) ?: error("no \"$text\" on screen"))
    }

    /** The row views of [list], laid out. */
    fun rows(list: RecyclerView): List<View> {
        AppRun.waitFor(300) { null }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
