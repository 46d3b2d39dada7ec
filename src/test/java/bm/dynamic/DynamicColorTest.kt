/*
 * Robolectric test of TestActivity that first reads the starting colours of four views. It then
 * writes a new colors.json under filesDir/bmTheme and waits until the text picks up its colour,
 * then switches the configuration to night and waits for the dark text colour.
 */
package bm.dynamic

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.R
import com.seltanix.rongle.TestActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// TestActivity, the dynamic-colour screen: its views take colors.json's colours, reload the edited file and follow dark mode.
@RunWith(RobolectricTestRunner::class)
class DynamicColorTest {
    @Test
    fun viewsTakeColorsJsonReloadTheEditedFileAndFollowDarkMode() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.tvDynamicColor)
        // A waitFor whose block always returns null just runs the main looper and clock for 500
        // ms, giving the colours time to load and apply.
        AppRun.waitFor(500) { null }
        assertEquals(0xFF1D1D1F.toInt(), text.currentTextColor)
        assertEquals(0xFFF4F5F7.toInt(), (activity.findViewById<View>(R.id.llDynamicBg).background as ColorDrawable).color)
        assertEquals(0xFF2B2D31.toInt(), activity.findViewById<ImageView>(R.id.ivDynamicTint).imageTintList!!.defaultColor)
        assertEquals(0xFFFFFFFF.toInt(), activity.findViewById<CardView>(R.id.cvDynamic).cardBackgroundColor.defaultColor)

        // Only textPrimary is written, so only the text colour is checked afterwards.
        File(activity.filesDir, "bmTheme/colors.json").writeText("""{"textPrimary":"#FF336699"}""")
        // waitFor returns null on timeout, so a colour that never changes shows up as a mismatch
        // with null.
        assertEquals(0xFF336699.toInt(), AppRun.waitFor { text.currentTextColor.takeIf { it == 0xFF336699.toInt() } })

        // The system turns dark; Android tells the Application.
        RuntimeEnvironment.setQualifiers("+night")
        // The test hands the updated configuration to the Application itself, which is where the
        // night colours are expected to be picked up.
        activity.application.onConfigurationChanged(activity.application.resources.configuration)
        assertEquals(0xFFF2F2F5.toInt(), AppRun.waitFor { text.currentTextColor.takeIf { it == 0xFFF2F2F5.toInt() } })
    }
}
