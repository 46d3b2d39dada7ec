package com.seltanix.rongle.container

import android.content.Context
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.R
import com.seltanix.rongle.activity.NotifyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemePanelTest {

    @Test
    fun pickingADarkColourSavesTheKeyBaseActivityReadsAndRecreates() {
        val controller = Robolectric.buildActivity(NotifyActivity::class.java).setup()
        val activity = controller.get()
        ThemePanel.showPanel(activity)
        shadowOf(Looper.getMainLooper()).idle()

        val darkList = activity.findViewById<RecyclerView>(R.id.rv_theme_dark)
        darkList.measure(0, 0)
        darkList.layout(0, 0, 1080, 1200)
        darkList.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val saved = activity.getSharedPreferences("theme_pref", Context.MODE_PRIVATE).getString("theme_key", null)
        assertEquals("dark_theme_2", saved)
        assertEquals(false, TipsOverlayManager.isShowing())
        assertNotSame(activity, controller.get())
    }
}
