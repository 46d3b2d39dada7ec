package com.seltanix.rongle.activity

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.seltanix.rongle.R
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.util.EnigmaMage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

// LoginActivity signs in against the stand-in server with the code from its log and stores the credentials.
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun signsInWithTheMailedCodeAndStoresTheCredentials() {
        AppRun.online()
        val email = "login@example.com"
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_email).setText(email)
        activity.findViewById<View>(R.id.send_code).performClick()
        activity.findViewById<EditText>(R.id.et_code).setText(waitFor { StandInServer.codeFor(email) })
        activity.findViewById<View>(R.id.btn_next).performClick()

        val prefs = activity.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val token = EnigmaMage.decrypt(waitFor { prefs.getString("token", null) })
        val id = EnigmaMage.decrypt(prefs.getString("id", null)!!)
        // The stored pair is a live session on the server.
        val user = StandIn.post("userhub/get_user", "id" to id, "token" to token).getJSONObject("daten").getJSONObject("user")
        assertEquals(email, user.getString("email"))
    }

    private fun <T> waitFor(get: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer from the stand-in server")
    }
}
