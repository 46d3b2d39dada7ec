/*
 * Each test builds a fresh LoginActivity after AppRun.online and fills fields by id. next()
 * presses the next button and reports either the latest toast or the class name of the started
 * activity. The code test reads the emailed code from StandInServer, checks the send button's
 * cooldown against the main looper's clock, then decrypts the stored id and token with EnigmaMage
 * to query the server. The password test first sets a password through StandIn, then switches the
 * screen's mode.
 */
package com.seltanix.rongle.activity

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.seltanix.rongle.AppRun
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.StandIn
import com.seltanix.rongle.util.EnigmaMage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.time.Duration

// LoginActivity against the stand-in: code and password modes, the resend cooldown, the refusals, and MainActivity on success.
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var activity: LoginActivity
    /**
     * A getter, so each read looks the button up on the current activity, which open() replaces
     * before every test.
     */
    private val send get() = activity.findViewById<TextView>(R.id.send_code)

    @Before
    fun open() {
        AppRun.online()
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun next(): String? {
        // Reset first, so that a toast left over from an earlier press can't be taken as this
        // press's answer.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.btn_next).performClick()
        return AppRun.waitFor { ShadowToast.getTextOfLatestToast()?.toString() ?: shadowOf(activity).nextStartedActivity?.component?.className }
    }

    /**
     * The prefs hold the id encrypted; this gives null if nothing was stored yet.
     */
    private fun storedId() = activity.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE).getString("id", null)?.let(EnigmaMage::decrypt)

    @Test
    fun codeModeCoolsDownRefusesAWrongCodeAndOpensMainSignedIn() {
        val email = "login@example.com"
        type(R.id.et_email, email)
        send.performClick()
        val code = AppRun.waitFor { StandInServer.codeFor(email) }!!
        AppRun.waitFor { send.text.takeIf { it.endsWith("s 后重试") } }
        assertFalse(send.isEnabled)
        // The cooldown is stored, so the screen opened again still holds the button.
        assertFalse(Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<View>(R.id.send_code).isEnabled)
        // The app's 60 s pass on its clock before the server's: the server's "wait N s" starts a cooldown of N.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(send.isEnabled)
        assertEquals("重新发送", send.text.toString())
        ShadowToast.reset()
        send.performClick()
        assertTrue(AppRun.waitFor { ShadowToast.getTextOfLatestToast()?.toString() }!!.matches(Regex("请 \\d+ 秒后重试")))
        assertTrue(send.text.endsWith("s 后重试") && !send.isEnabled)

        // Any six-digit code other than the real one: if the real code is 000000 the wrong one is
        // 111111, otherwise 000000.
        type(R.id.et_code, if (code == "000000") "111111" else "000000")
        assertEquals("验证码错误或已过期", next())
        type(R.id.et_code, code)
        assertEquals(MainActivity::class.java.name, next())
        // The stored pair is a live session on the server.
        val user = StandIn.post("userhub/get_user", "id" to storedId()!!, "token" to
            EnigmaMage.decrypt(activity.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE).getString("token", null)!!))
        assertEquals(email, user.getJSONObject("daten").getJSONObject("user").getString("email"))
    }

    @Test
    fun passwordModeAnswersAnUnregisteredEmailAndAWrongPasswordThenOpensMain() {
        val (id, token) = StandIn.signIn("pass@example.com")
        StandIn.post("userhub/set_password", "op" to "1", "user_id" to id, "token" to token, "new_password" to "secret1", "confirm_password" to "secret1")
        activity.findViewById<View>(R.id.tv_login_mode).performClick()
        // In password mode the send-code button is gone, and et_code takes the password instead.
        assertEquals(View.GONE, send.visibility)

        type(R.id.et_email, "nobody@example.com")
        type(R.id.et_code, "secret1")
        assertEquals("该邮箱尚未注册，请先使用验证码完成注册", next())
        type(R.id.et_email, "pass@example.com")
        type(R.id.et_code, "secret2")
        assertEquals("邮箱或密码错误", next())
        type(R.id.et_code, "secret1")
        assertEquals(MainActivity::class.java.name, next())
        // The decrypted stored id matches the one the server gave this email at sign-in.
        assertEquals(id, storedId())
    }
}
