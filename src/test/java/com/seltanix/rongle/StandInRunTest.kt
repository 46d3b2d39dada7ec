package com.seltanix.rongle

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The run's settings (pom.xml argLine) send the app's host names to the stand-in server: links.example
// over https with the trusted certificate, the outside hosts over http.
@RunWith(RobolectricTestRunner::class)
class StandInRunTest {
    @Test
    fun hostNamesReachTheStandIn() {
        val (_, token) = StandIn.signIn("run@example.com")
        assertTrue(token.isNotEmpty())

        val kuwo = OkHttpClient().newCall(Request.Builder().url("http://nplserver.kuwo.cn/pl.svc?op=getlistinfo&pid=735209889&pn=0&rn=5").build()).execute()
        assertTrue(JSONObject(kuwo.body!!.string()).getJSONArray("musiclist").length() > 0)
    }
}
