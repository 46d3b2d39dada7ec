/*
 * Runs the launch screen: it either forwards straight to MainActivity or plays a greeting sequence
 * first. The greeting text is built from a nickname read out of encrypted SharedPreferences, or
 * from a string resource when no nickname is found. The visuals run as a chain of callbacks: text
 * zoom-in, then a Lottie file picked by hour, then a text swap to a random tip, then navigation.
 * Each stage starts only from the end callback of the one before, so the order is fixed and
 * nothing advances on a timer alone.
 */
package com.seltanix.rongle

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.transition.platform.MaterialSharedAxis
import com.seltanix.rongle.activity.LoginActivity
import com.seltanix.rongle.util.AppSettingsManager
import com.seltanix.rongle.util.EnigmaMage

import java.util.Calendar

import org.json.JSONObject

/**
 * 启动页
 * - 退场动画使用 MaterialSharedAxis(Z)
 */
class StartActivity : BaseActivity() {

    /**
     * Assigned only on the full animation path after setContentView; the early-exit paths in
     * onCreate never touch it.
     */
    private lateinit var lottieAnimationView: LottieAnimationView
    private lateinit var textView: TextView
    private lateinit var image404: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 不在任务根节点时直接 finish
        if (!isTaskRoot) {
            finish()
            return
        }

        // 跳过启动页检查
        if (AppSettingsManager.isSkipStartScreen(this)) {
            // The views stay uninitialized on this path, which is fine because none of the
            // animation methods run.
            goMainActivity()
            return
        }

        // 退场动画：Material Z 轴
        window.exitTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)

        // 允许入场/退场动画重叠执行
        window.allowEnterTransitionOverlap = true

        // 沉浸式全屏
        enableImmersiveFullscreen()

        setContentView(R.layout.activity_start)


        lottieAnimationView = findViewById(R.id.lottieAnimationView)
        textView = findViewById(R.id.textView)

        // 获取并显示本地昵称
        val nickname = getLocalNickname()

        // 显示文本内容
        val displayText = nickname?.let { buildTimeGreeting(it) } ?: getString(R.string.are_you_ready)
        textView.text = displayText
        // Starting at zero alpha and scale keeps the text from flashing at full size before the
        // animator's first frame.
        textView.alpha = 0f
        textView.scaleX = 0f
        textView.scaleY = 0f

        // 启动文本动画
        startTextAnimation()

                Log.d( "设备日志",getFormattedDeviceInfo())

    }

    // 沉浸式全屏
    private fun enableImmersiveFullscreen() {
        // Lets content draw behind the system bars, hides them, and lets a swipe bring them back
        // temporarily.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }


    fun getFormattedDeviceInfo(): String {
        // Produces text shaped like "BRAND/MODEL - DEVICE" from the three Build fields.
        return "%s/%s - %s".format(
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE
        )
    }

    /**
     * 启动文本动画：从远处放大到原始大小 + 渐显
     */
    private fun startTextAnimation() {
        // 文本动画：从远处放大到原始大小 + 渐显
        val textScaleX = ObjectAnimator.ofFloat(textView, "scaleX", 0f, 1.3f)
        // Overshoots to 1.3 here, then the reset set scales back to 1. That makes 500 + 300 = 800
        // ms before Lottie starts.
        val textScaleY = ObjectAnimator.ofFloat(textView, "scaleY", 0f, 1.3f)
        val textAlpha = ObjectAnimator.ofFloat(textView, "alpha", 0f, 1f)

        val textAnimatorSet = AnimatorSet().apply {
            playTogether(textScaleX, textScaleY, textAlpha)
            duration = 500
            interpolator = AccelerateDecelerateInterpolator()
        }

        // 恢复原始大小
        val textScaleXReset = ObjectAnimator.ofFloat(textView, "scaleX", 1.3f, 1f)
        val textScaleYReset = ObjectAnimator.ofFloat(textView, "scaleY", 1.3f, 1f)
        val textResetAnimatorSet = AnimatorSet().apply {
            playTogether(textScaleXReset, textScaleYReset)
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()
        }

        // 播放动画序列
        val animatorSet = AnimatorSet().apply {
            playSequentially(textAnimatorSet, textResetAnimatorSet)
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                // AnimatorSet also calls onAnimationEnd after a cancel, so Lottie would start in
                // that case too.
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // 所有动画完成后，开始播放Lottie动画
                    startLottieAnimation()
                }
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
        }

        animatorSet.start()
    }

    /**
     * 启动Lottie动画并加载文件（根据时间选择不同的动画文件）
     */
    private fun startLottieAnimation() {
        // 获取当前小时（00~23）
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        
        // 选择对应时间段的动画文件
        val animationFile = when {
            // Example: hour 12 selects d2.json. Hours 17 through 5 all share d4.json, although
            // buildTimeGreeting splits those hours into three greetings.
            hour in 6..10 -> "d1.json"
            hour in 11..13 -> "d2.json"
            hour in 14..16 -> "d3.json"
            else -> "d4.json"
        }
        // The string overload of setAnimation loads the named file from assets.
        lottieAnimationView.setAnimation(animationFile)
        lottieAnimationView.playAnimation()

        // 监听动画完成事件
        lottieAnimationView.addAnimatorListener(object : android.animation.Animator.AnimatorListener {
            override fun onAnimationStart(animation: android.animation.Animator) {}
            override fun onAnimationEnd(animation: android.animation.Animator) {
                // Lottie动画结束后，先文本淡出，再文本淡入，最后跳转
                // 文本淡出
                textView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                            // 更换文字内容
                        val newText = getRandomWarmSentence()
                        // The swap happens while alpha is 0, and the 0.8 scale lets the fade-in
                        // grow the text back to 1.
                        textView.text = newText
                        textView.scaleX = 0.8f
                        textView.scaleY = 0.8f

                        // 文本淡入
                        textView.animate()
                            .alpha(1f)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(300)
                            .withEndAction {
                                // 0.8秒后跳转到下一个活动
                                textView.postDelayed({
                                    // After Lottie ends, navigation comes 200 + 300 + 800 = 1300
                                    // ms later.
                                    navigateToNextActivity()
                                }, 800)
                            }
                            .start()
                    }
                    .start()
            }
            override fun onAnimationCancel(animation: android.animation.Animator) {}
            override fun onAnimationRepeat(animation: android.animation.Animator) {}
        })
    }

    /**
     * 获取本地昵称（仅解密本地存储信息，不主动发起网络请求）
     */
    private fun getLocalNickname(): String? {
        return try {
            val prefs = getSharedPreferences("profile_config", MODE_PRIVATE)
            // A missing "raw" entry means no profile is stored, so there is no nickname.
            val base64 = prefs.getString("raw", null) ?: return null
            // The inner catch turns a decrypt failure into null, and the elvis operator returns
            // early on that null or a null result.
            val json = try { EnigmaMage.decrypt(base64) } catch (_: Exception) { null } ?: return null
            val root = JSONObject(json)
            // The payload is used only when its status is 200. A missing status reads as -1 and is
            // rejected.
            if (root.optInt("status", -1) != 200) return null
            val data = root.optJSONObject("daten") ?: return null
            val user = data.optJSONObject("user") ?: return null
            // optString yields "" for a missing key, and takeIf turns that into null so callers
            // see one "no name" value.
            user.optString("nickname").takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 构造时间问候：
     * - 6~10:59 → 早上好
     * - 11~13:59 → 中午好
     * - 14~16:59 → 下午好
     * - 17~19:59 → 傍晚好
     * - 20~23:59 → 晚上好
     * - 0~5:59 → 现在是凌晨了要早点休息哈（不出现早上/中午/下午/傍晚）
     * 有昵称则追加：问候 + "," + 昵称（凌晨时昵称在前）
     */
    private fun buildTimeGreeting(nickname: String?): String {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // A blank name is treated as absent. For example, at 03:00 "Ann" gives "Ann凌晨了要早点休息哈".
        val safeName = nickname?.takeIf { it.isNotBlank() }
        return when (hour) {
            in 6..10 -> safeName?.let { "早上好呀,${it}" } ?: "早上好呀"
            in 11..13 -> safeName?.let { "中午好呀,${it}" } ?: "中午好呀"
            in 14..16 -> safeName?.let { "下午好呀,${it}" } ?: "下午好呀"
            in 17..19 -> safeName?.let { "傍晚好呀,${it}" } ?: "傍晚好呀"
            in 20..23 -> safeName?.let { "晚上好呀,${it}" } ?: "晚上好呀"
            else -> safeName?.let { "${it}凌晨了要早点休息哈" } ?: "现在是凌晨了，要早点休息哈"
        }
    }

    /**
     * 从 warm_tips 数组资源里随机取一句鼓励语
     */
    private fun getRandomWarmSentence(): String {
        val list = resources.getStringArray(R.array.warm_tips)
        // This guard is needed because random() on an empty index range throws
        // NoSuchElementException.
        if (list.isEmpty()) return ""
        val index = list.indices.random()
        return list[index]
    }

    /**
     * 跳转到下一个活动
     */
    private fun navigateToNextActivity() {
         // This currently always goes to MainActivity.
         goMainActivity()
    }

    private fun goLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        // finish() removes the splash from the back stack, so Back does not return to it.
        startActivity(intent)
        finish()
    }

    private fun goMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // finish() removes the splash from the back stack, so Back does not return to it.
        startActivity(intent)
        finish()
    }

    private fun verifyUser(encId: String, encToken: String) {
    }
}
