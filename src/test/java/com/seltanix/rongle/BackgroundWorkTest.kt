package com.seltanix.rongle

import android.app.job.JobScheduler
import android.view.View
import android.widget.TextView
import com.seltanix.rongle.activity.NotifyActivity
import com.seltanix.rongle.service.KeepAliveJobService
import com.seltanix.rongle.service.KeepAliveService
import com.seltanix.rongle.util.UserAuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// What runs on its own once the app is up: keep-alive service and wake-up job, the daily heartbeat; the bell shows the latest announcement.
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    @Test
    fun startKeepsAliveBeatsOnceADayAndShowsTheAnnouncementUntilRead() {
        AppRun.online()
        val (id, token) = AppRun.signIn()
        val main = AppRun.start()

        // nextStartedService gives the earliest start that Robolectric recorded for the
        // application.
        assertEquals(KeepAliveService::class.java.name, shadowOf(AppRun.context as android.app.Application).nextStartedService.component!!.className)
        // single() requires exactly one pending job.
        val job = AppRun.context.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(KeepAliveJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic)

        // Compared with the stored day in the same yyyy-MM-dd form; takeIf keeps the wait going
        // while the stored value is empty.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        assertEquals(today, AppRun.waitFor { UserAuthHelper.getLastHeartbeatDay(main)?.takeIf { it.isNotEmpty() } })

        fun unread() = !StandIn.post("domain/announcement_api", "op" to "1", "user_id" to id, "token" to token)
            .getJSONObject("daten").getBoolean("has_read")
        assertTrue(unread())
        // The bell on home opens the messages, which show the latest announcement.
        main.findViewById<View>(R.id.iv_notify).performClick()
        // Robolectric only records the started intent, so the test builds NotifyActivity from it
        // itself.
        val notify = Robolectric.buildActivity(NotifyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Makes the window visible so isShown can become true for the title.
        AppRun.shown(notify)
        val title = AppRun.waitFor { notify.findViewById<TextView>(R.id.titleText)?.takeIf { it.isShown } }!!
        assertEquals("欢迎使用 Rongle", title.text.toString())
        notify.findViewById<View>(R.id.one_confirm_button).performClick()
        // If the read state never reaches the server, waitFor returns null and the comparison with
        // false fails.
        assertEquals(false, AppRun.waitFor { unread().takeIf { !it } })
    }
}
