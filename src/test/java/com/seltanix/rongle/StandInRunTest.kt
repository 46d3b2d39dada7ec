package com.seltanix.rongle

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

// The run's settings (pom.xml argLine) send the app's host names to the stand-in server: links.example
// over https with the trusted certificate, the outside hosts over http.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInRunTest {
    private val client = OkHttpClient()

    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        return JSONObject(client.newCall(Request.Builder().url("https://links.example/$path").post(body).build()).execute().body!!.string())
    }

    @Test
    fun hostNamesReachTheStandIn() {
        StandInServer.ensureStarted()
        assertEquals(200, post("utilnex/email", "email" to "run@example.com", "action" to "send").getInt("status"))
        val code = StandInServer.codeFor("run@example.com")!!
        val login = post("userhub/login", "email" to "run@example.com", "code" to code, "aid" to "a1", "dfp" to "f1")
        assertTrue(login.getJSONObject("daten").getString("token").isNotEmpty())

        val kuwo = client.newCall(Request.Builder().url("http://nplserver.kuwo.cn/pl.svc?op=getlistinfo&pid=735209889&pn=0&rn=5").build()).execute()
        assertTrue(JSONObject(kuwo.body!!.string()).getJSONArray("musiclist").length() > 0)
    }
}
