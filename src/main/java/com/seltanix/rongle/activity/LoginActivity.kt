/*
 * Signs a user in by email, either with a code mailed to them or with a password, and then opens
 * the main screen. The send-code button leads to sendVerifyCode, which runs the Detection check on
 * a worker thread, posts to the email endpoint and hands the reply to handleSendCodeResponse on
 * the UI thread. A successful send starts a cooldown whose end time is kept in SharedPreferences,
 * so restoreCooldownIfNeeded can resume it when the screen is recreated. The next button calls
 * loginWithCode or loginWithPassword, depending on isPasswordMode, and both feed performLogin.
 * performLogin stores the returned id and token and then leaves the screen.
 */
package com.seltanix.rongle.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.transition.platform.MaterialSharedAxis
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.seltanix.rongle.BaseActivity
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.databinding.ActivityLoginBinding
import com.seltanix.rongle.toolkit.DeviceInfoUtils
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.ApiResponse
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.LoginData
import com.seltanix.rongle.util.SecurePlaytimeManager
import com.seltanix.rongle.util.SendCodeData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Every network reply arrives on an OkHttp thread. Views, dialogs and toasts are touched only
 * inside runOnUiThread, apart from handleSendCodeResponse, which is already called on the UI
 * thread.
 */
class LoginActivity : BaseActivity() {

    /**
     * Assigned in onCreate. Any click handler or callback that reads it relies on onCreate having
     * run first.
     */
    private lateinit var binding: ActivityLoginBinding
    /**
     * Built lazily on the first send and reused for every later send. onDestroy dismisses it so it
     * can't outlive the activity.
     */
    private var sendingDialog: Dialog? = null
    /**
     * Built lazily by showLoggingInDialog on the first login attempt and then reused. Every
     * failure path in performLogin dismisses it.
     */
    private var loggingInDialog: Dialog? = null

    /**
     * false = 验证码登录模式
     * true  = 密码登录模式
     */
    private var isPasswordMode = false

    /**
     * Only one timer runs at a time, because startCountDown cancels the previous timer before it
     * creates a new one.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * One client is shared by the send-code request and the login request.
     */
    private val client = OkHttpClient()
    private val gson = Gson()
    /**
     * The cooldown is stored as an absolute end time in milliseconds, not as a count of seconds.
     * That way it stays correct across process restarts.
     */
    private val spName = "login_code_cooldown"
    private val spKeyEndTime = "end_time"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The shared-axis transitions are set on the window before super.onCreate and
        // setContentView run.
        window.enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        window.returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)

        super.onCreate(savedInstanceState)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 保存设备冻结检测信息
        DeviceInfoUtils.saveDeviceFreezeInfo(this)

        // This runs before the click listeners are attached, so a cooldown still pending from an
        // earlier visit disables the send button straight away.
        restoreCooldownIfNeeded()
        binding.sendCode.setOnClickListener {
            if (binding.sendCode.isEnabled) {
                sendVerifyCode()
            }
        }
        binding.tvLoginMode.setOnClickListener {
            toggleLoginMode()
        }

        binding.btnNext.setOnClickListener {
            if (isPasswordMode) {
                loginWithPassword()
            } else {
                loginWithCode()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops onTick and onFinish from touching the binding after the
        // screen is gone.
        countDownTimer?.cancel()
        sendingDialog?.dismiss()
        loggingInDialog?.dismiss()
    }

    /**
     * Three cases are handled. If no end time is stored (the default is 0), nothing happens. If
     * the time is still in the future, the countdown resumes. If it has already passed, the stored
     * value is removed and the button is reset.
     */
    private fun restoreCooldownIfNeeded() {
        val sp = getSharedPreferences(spName, Context.MODE_PRIVATE)
        val endTime = sp.getLong(spKeyEndTime, 0L)
        if (endTime > 0L) {
            val remain = endTime - System.currentTimeMillis()
            if (remain > 0L) {
                // The division truncates, so 12,900 ms left resumes as 12 seconds. If less than
                // one second is left, the value passed is 0, and CountDownTimer then finishes at
                // once and calls clearCooldown.
                startCountDown((remain / 1000).toInt())
                return
            } else {
                clearCooldown()
            }
        }
    }

    private fun sendVerifyCode() {
        // The text is trimmed, so an address made only of spaces is treated as empty and rejected
        // below.
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "请输入邮箱地址", Toast.LENGTH_SHORT).show()
            return
        }

        // 隐藏键盘
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        inputManager.hideSoftInputFromWindow(binding.etEmail.windowToken, 0)

        // The button is disabled before the request starts, so repeated taps can't send more than
        // one request. Each failure branch turns it back on, while a successful send leaves it to
        // the countdown.
        binding.sendCode.isEnabled = false

        if (sendingDialog == null) {
            val dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.loading_dialog, null)
            val title = dialogView.findViewById<android.widget.TextView>(R.id.tv_title)
            title.text = "发送验证码，请稍候…"
            sendingDialog = MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        }
        sendingDialog?.show()

        // The window size is applied after show(), because the dialog's window only exists once
        // the dialog has been shown. It is applied again on every show.
        sendingDialog?.window?.let { window ->
            // 让弹窗背景透明
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            // 设置弹窗固定大小：150dp 宽 × 150dp 高
            window.setLayout(dp(150), dp(150))
        }

        val url = ApiConfig.requestLink("utilnex/email")
        var requestBody = FormBody.Builder()
            .add("email", email)
            .add("action", "send")
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // The plain thread exists only to run Detection off the UI thread. enqueue then moves the
        // HTTP call to OkHttp's own threads, so this thread ends right away.
        Thread {
            // 环境检测
            val detectionPassed = try {
                val detection = Detection()
                detection.implement(this)
            } catch (e: Exception) {
                false
            }
            if (!detectionPassed) {
                runOnUiThread {
                    sendingDialog?.dismiss()
                    binding.sendCode.isEnabled = true
                    Toast.makeText(this, "当前环境不允许发送验证码", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        sendingDialog?.dismiss()
                        binding.sendCode.isEnabled = true
                        Toast.makeText(this@LoginActivity, "发送失败，请检查网络", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read here on the OkHttp thread, because it is a stream that must
                    // not be read on the UI thread. A missing body becomes an empty string, and
                    // parsing it then lands in handleSendCodeResponse's catch branch.
                    val responseText = response.body?.string().orEmpty()
                    runOnUiThread {
                        handleSendCodeResponse(responseText)
                    }
                }
            })
        }.start()
    }

    private fun showLoggingInDialog() {
        if (loggingInDialog == null) {
            val dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.loading_dialog, null)
            val title = dialogView.findViewById<android.widget.TextView>(R.id.tv_title)
            title.text = "登录中，请稍候…"
            loggingInDialog = MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        }
        loggingInDialog?.show()

        // This shows the same loading layout as the send-code dialog with a different title. The
        // window is styled after show() for the same reason.
        loggingInDialog?.window?.let { window ->
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            // 与发送验证码的弹窗保持一致的尺寸
            window.setLayout(dp(150), dp(150))
        }
    }

    /**
     * The password comes from the same etCode field that holds the emailed code in the other mode.
     * toggleLoginMode only changes its hint and input type.
     */
    private fun loginWithPassword() {
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        val password = binding.etCode.text?.toString()?.trim().orEmpty()

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入邮箱和登录密码", Toast.LENGTH_SHORT).show()
            return
        }

        performLogin(email, password, null)
    }

    /**
     * Exactly one of password or code is expected. Each is added to the form only when it is
     * non-empty, so a caller passing both would send both fields.
     */
    private fun performLogin(email: String, password: String?, code: String?) {
        // The four values from DeviceInfoUtils are sent under the form keys md, m, aid and dfp,
        // which map them in the order d0, d1, d2, d3.
        val d0 = DeviceInfoUtils.getD0(this)
        val d1 = DeviceInfoUtils.getD1(this)
        val d2 = DeviceInfoUtils.getD2(this)
        val d3 = DeviceInfoUtils.getD3(this)

        val url = ApiConfig.requestLink("userhub/login")
        val bodyBuilder = FormBody.Builder()
            .add("email", email)
            .add("m", d1)
            .add("md", d0)
            .add("aid", d2)
            .add("dfp", d3)

        if (!password.isNullOrEmpty()) bodyBuilder.add("password", password)
        if (!code.isNullOrEmpty()) bodyBuilder.add("code", code)

        val request = Request.Builder()
            .url(url)
            .post(bodyBuilder.build())
            .build()

        // 显示加载弹窗
        showLoggingInDialog()

        Thread {
            // 环境检测
            val detectionPassed = try {
                val detection = Detection()
                detection.implement(this)
            } catch (e: Exception) {
                false
            }
            if (!detectionPassed) {
                runOnUiThread {
                    loggingInDialog?.dismiss()
                    Toast.makeText(this, "当前环境不允许登录", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("LoginApi", "request failed", e)
                    runOnUiThread {
                        loggingInDialog?.dismiss()
                        Toast.makeText(this@LoginActivity, "登录失败，请检查网络", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.string().orEmpty()
                    Log.d("LoginApi", "response length: ${body.length}")
                    try {
                        val type = object : TypeToken<ApiResponse<LoginData>>() {}.type
                        // If Gson can't map the body to the declared non-null type, including when
                        // the body is empty, the error is caught below. That path only dismisses
                        // the dialog and shows no toast.
                        val resp: ApiResponse<LoginData> = gson.fromJson(body, type)
                        if (resp.status == 200) {
                            val data = resp.daten
                            if (data != null) {
                                val id = data.id.orEmpty()
                                val token = data.token.orEmpty()
                                val loginTime = data.timestamp
                                // The session is stored only when both id and token are non-empty.
                                // A 200 reply without them is reported as a generic failure.
                                if (id.isNotEmpty() && token.isNotEmpty()) {
                                    // 登录成功后清理历史时长
                                    SecurePlaytimeManager.clearAll(this@LoginActivity)

                                    val encryptedId = EnigmaMage.encrypt(id)
                                    val encryptedToken = EnigmaMage.encrypt(token)
                                    val encryptedLoginTime = loginTime?.let { EnigmaMage.encrypt(it.toString()) }
                                    // This write happens on the OkHttp thread, before the UI is
                                    // touched. The inner apply is Kotlin's scope function, which
                                    // adds login_time only when the server sent a timestamp. The
                                    // final apply is SharedPreferences.Editor.apply, which saves
                                    // the edit asynchronously.
                                    getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("id", encryptedId)
                                        .putString("token", encryptedToken)
                                        .apply {
                                            encryptedLoginTime?.let { putString("login_time", it) }
                                        }
                                        .apply()

                                    runOnUiThread {
                                        // The 500 ms delay keeps the loading dialog on screen
                                        // briefly before the activity is replaced.
                                        binding.root.postDelayed({
                                            loggingInDialog?.dismiss()
                                            // 若来自设置页“切换账号”，重启应用打开新账户
                                            val fromSwitch = this@LoginActivity.intent.getBooleanExtra("from_setting_switch_account", false)
                                            if (fromSwitch) {
                                                val pm = packageManager
                                                val intent = pm.getLaunchIntentForPackage(packageName)
                                                if (intent != null) {
                                                    // When started from the switch-account setting, the
                                                    // app relaunches its launch activity in a new task
                                                    // and finishAffinity closes the whole stack, so no
                                                    // screen tied to the old account remains. If there
                                                    // is no launch intent, it falls back to opening
                                                    // MainActivity directly.
                                                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    startActivity(intent)
                                                    finishAffinity()
                                                } else {
                                                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                                    finish()
                                                }
                                            } else {
                                                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                                finish()
                                            }
                                        }, 500)
                                    }
                                } else {
                                    runOnUiThread {
                                        loggingInDialog?.dismiss()
                                        Toast.makeText(this@LoginActivity, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } else {
                                runOnUiThread {
                                    loggingInDialog?.dismiss()
                                    Toast.makeText(this@LoginActivity, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            runOnUiThread {
                                loggingInDialog?.dismiss()
                                // 401 gets its own message telling the user to register by code
                                // first. Any other status shows the server's message, or a generic
                                // one when the message is null.
                                if (resp.status == 401) {
                                    Toast.makeText(this@LoginActivity, "该邮箱尚未注册，请先使用验证码完成注册", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@LoginActivity, resp.message ?: "登录失败，请稍后重试", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("LoginApi", "parse error", e)
                        runOnUiThread {
                            loggingInDialog?.dismiss()
                        }
                    }
                }
            })
        }.start()
    }

    /**
     * This only flips the flag and relabels the shared etCode field. It does not clear text
     * already typed, so what was entered in one mode stays when switching to the other.
     */
    private fun toggleLoginMode() {
        isPasswordMode = !isPasswordMode

        if (isPasswordMode) {
            // 切换为密码登录模式
            binding.tvLoginMode.text = "使用验证码登录"
            binding.etCode.hint = "输入登录密码"
            binding.etCode.inputType =
                android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.sendCode.visibility = View.GONE
        } else {
            // 切换回验证码登录模式
            binding.tvLoginMode.text = "使用密码登录"
            binding.etCode.hint = "输入邮箱验证码"
            binding.etCode.inputType =
                android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            binding.sendCode.visibility = View.VISIBLE
        }
    }

    private fun loginWithCode() {
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        val code = binding.etCode.text?.toString()?.trim().orEmpty()

        if (email.isEmpty() || code.isEmpty()) {
            Toast.makeText(this, "请输入邮箱和验证码", Toast.LENGTH_SHORT).show()
            return
        }

        performLogin(email, null, code)
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at a density of 2.75,
     * 150 dp becomes 150 × 2.75 + 0.5 = 413.0, which gives 413.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The sending dialog is dismissed after every branch, the catch included, because the dismiss
     * sits after the try block.
     */
    fun handleSendCodeResponse(json: String) {
        try {
            val type = object : TypeToken<ApiResponse<SendCodeData>>() {}.type
            val resp: ApiResponse<SendCodeData> = gson.fromJson(json, type)
            val status = resp.status
            val message = resp.message.orEmpty()
            if (status == 200) {
                Toast.makeText(this, message.ifEmpty { "验证码发送成功" }, Toast.LENGTH_SHORT).show()
                // A successful send always starts a fixed 60-second cooldown. Because it is
                // persisted first, leaving and reopening the screen keeps the button locked.
                saveCooldown(60)
                startCountDown(60)
                // 验证码发送成功后启用验证码输入框
                binding.etCode.isEnabled = true
                binding.etCode.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.showSoftInput(binding.etCode, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            } else {
                // A non-200 reply that contains a number is treated as a rate-limit reply, and
                // that number becomes the cooldown. The button then stays disabled until the timer
                // ends.
                val seconds = extractRemainSeconds(message)
                if (seconds > 0) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    saveCooldown(seconds)
                    startCountDown(seconds)
                } else {
                    Toast.makeText(this, message.ifEmpty { "发送失败" }, Toast.LENGTH_SHORT).show()
                    binding.sendCode.isEnabled = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show()
            binding.sendCode.isEnabled = true
        }
        sendingDialog?.dismiss()
    }

    /**
     * Takes the first run of digits anywhere in the message. For example, "请 45 秒后重试" gives 45. No
     * digits gives 0, and so does a number too large for Int, because toIntOrNull returns null in
     * that case.
     */
    private fun extractRemainSeconds(message: String): Int {
        val regex = "(\\d+)".toRegex()
        val match = regex.find(message)
        return match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    }

    private fun saveCooldown(seconds: Int) {
        // Multiplying by 1000L does the arithmetic in Long, so a large seconds value can't
        // overflow Int. For example, 60 gives now + 60,000 ms.
        val endTime = System.currentTimeMillis() + seconds * 1000L
        getSharedPreferences(spName, Context.MODE_PRIVATE)
            .edit()
            .putLong(spKeyEndTime, endTime)
            .apply()
    }

    /**
     * Removing the key rather than writing 0 makes restoreCooldownIfNeeded find nothing stored
     * next time. The label is changed to "resend" so it replaces the countdown text.
     */
    private fun clearCooldown() {
        getSharedPreferences(spName, Context.MODE_PRIVATE)
            .edit()
            .remove(spKeyEndTime)
            .apply()
        binding.sendCode.isEnabled = true
        binding.sendCode.text = "重新发送"
    }

    private fun startCountDown(seconds: Int) {
        countDownTimer?.cancel()
        binding.sendCode.isEnabled = false
        // The timer ticks once per second. Each tick shows the remaining milliseconds truncated to
        // whole seconds, so 59,400 ms is shown as 59s.
        countDownTimer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val s = (millisUntilFinished / 1000).toInt()
                binding.sendCode.text = "${s}s 后重试"
            }

            override fun onFinish() {
                // When the timer ends, the stored end time is cleared and the button is re-enabled
                // in one step.
                clearCooldown()
            }
        }.start()
    }
}
