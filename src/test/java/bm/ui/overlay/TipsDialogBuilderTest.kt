/*
 * Robolectric tests of TipsDialogBuilder overlays placed in an activity's content view and tracked
 * by TipsOverlayManager. The first test checks that the positive button runs its action, closes
 * the overlay and removes its views. The second test stacks a confirm dialog over a custom-view
 * panel. Dismissing from the confirm dialog must close only that dialog, and a later dismiss
 * closes the panel and fires its dismiss listener.
 */
package bm.ui.overlay

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TipsDialogBuilderTest {

    private fun startActivity(): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // Set before setup creates the activity, because AppCompat needs an AppCompat theme when
        // the activity starts.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup().get()
    }

    @Test
    fun positiveButtonRunsItsActionAndDismisses() {
        val activity = startActivity()
        var deleted = false
        TipsDialogBuilder(activity)
            .setTitle("删除提示")
            .setMessage("确定要删除吗？")
            .setNegativeButton("取消") { TipsOverlayManager.dismiss() }
            .setPositiveButton("确定删除") { deleted = true }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(TipsOverlayManager.isShowing())
        assertEquals("确定要删除吗？", content.findViewById<TextView>(R.id.messageText).text.toString())

        // one_confirm_button is the view that the positive button's action is attached to here.
        content.findViewById<View>(R.id.one_confirm_button).performClick()
        assertTrue(deleted)
        assertFalse(TipsOverlayManager.isShowing())
        // A null lookup shows the dialog's views are gone from the content tree, not just hidden.
        assertNull(content.findViewById<View>(R.id.one_confirm_button))
    }

    @Test
    fun confirmOverAPanelClosesOnlyItself() {
        val activity = startActivity()
        var panelClosed = false
        TipsDialogBuilder(activity)
            .setView(android.R.layout.simple_list_item_1) { view -> assertTrue(view.parent is TipsCardContainer) }
            .setOnDismissListener { panelClosed = true }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
        TipsDialogBuilder(activity)
            .setTitle("清空日志")
            .setPositiveButton("确定清空") { TipsOverlayManager.dismiss() }
            .show()

        // Clicks the confirm dialog's button; its action calls TipsOverlayManager.dismiss once.
        activity.findViewById<View>(R.id.one_confirm_button).performClick()
        assertTrue(TipsOverlayManager.isShowing())
        // The panel's listener has not run, so the single dismiss closed only the top overlay.
        assertFalse(panelClosed)
        TipsOverlayManager.dismiss()
        assertTrue(panelClosed)
        assertFalse(TipsOverlayManager.isShowing())
    }
}
