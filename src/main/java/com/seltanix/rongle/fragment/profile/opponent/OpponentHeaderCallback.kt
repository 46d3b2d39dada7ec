/*
 * Parses an opponent user's profile response and fills the profile header views with it. OkHttp
 * calls onResponse off the main thread, so the JSON is read there into local values and every view
 * change is posted to the main looper. The caller first receives the nickname, avatar and
 * background through onResolved, and the header is then filled only if the activity still exists.
 * Failures, non-200 statuses and missing daten or user objects are logged or dropped without
 * calling onResolved.
 */
package com.seltanix.rongle.fragment.profile.opponent

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.R
import com.seltanix.rongle.util.ApiConfig
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class OpponentHeaderCallback(
    private val onResolved: ((String?, String?, String?) -> Unit)?,
    private val root: View,
    private val activity: FragmentActivity
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.w("OpponentProfilePanel", "bindOpponentUserHeader onFailure: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        // A null body returns without touching the UI or calling onResolved.
        val body = response.body?.string() ?: return
        try {
            val json = JSONObject(body)
            // The status field inside the JSON, not the HTTP code, decides success, and a missing
            // field reads as -1 and counts as failure.
            val status = json.optInt("status", -1)
            if (status != 200) return
            val daten = json.optJSONObject("daten") ?: return
            val user = daten.optJSONObject("user") ?: return
            // extra is optional, and without it level stays empty and listenDuration is null, so
            // those views are left untouched.
            val extra = daten.optJSONObject("extra")
            val avatarUrl = user.optString("avatar_url", "")
            val backgroundUrl = user.optString("background_url", "")
            val nickname = user.optString("nickname", "")
            val gender = user.optString("gender", "")
            val introduction = user.optString("introduction", "")
            val streakDays = user.optString("streak_days", "")
            // total_energy is the only numeric field read here; it defaults to 0 and, unlike the
            // string fields, is always written to its view.
            val totalEnergy = user.optInt("total_energy", 0)
            val registerTime = user.optString("register_time","")
            val follow_count = user.optString("follow_count","")
            val fans_count = user.optString("fans_count", "")
            val level = extra?.optString("level", "") ?: ""
            val listenDuration = extra?.optString("listen_duration", "")
            val main = Handler(Looper.getMainLooper())
            // The surrounding try covers parsing and the post call only, because the posted block
            // runs later on the main thread, outside it.
            main.post {
            // pass user's basic info back to the caller
            onResolved?.invoke(
                if (nickname.isNotEmpty()) nickname else null,
                if (avatarUrl.isNotEmpty()) avatarUrl else null,
                if (backgroundUrl.isNotEmpty()) backgroundUrl else null
            )

            // onResolved fires before this check, so the caller gets the values even after the
            // activity is destroyed, while the view updates are skipped.
            if (activity.isDestroyed) return@post
            // Update user ui
            val ivHeader = root.findViewById<ImageView>(R.id.ivHeader)
            val avatar = root.findViewById<ImageView>(R.id.user_avatar)
            val avatar0 = root.findViewById<ImageView>(R.id.user_avatar0)
            val tvName = root.findViewById<TextView>(R.id.user_name)
            val tvName0 = root.findViewById<TextView>(R.id.user_name0)
            val follow_count_tv = root.findViewById<TextView>(R.id.follow_count)
            val fans_count_tv = root.findViewById<TextView>(R.id.fans_count)
            val introduction_tv = root.findViewById<TextView>(R.id.user_introduction)
            val iv_gender_im = root.findViewById<ImageView>(R.id.iv_gender)

            // load avatar
            if (avatarUrl.isNotEmpty() && avatar != null) {
                // Each image URL goes through ApiConfig.requestLink, and Glide is bound to the
                // activity so requests follow its lifecycle; the same placeholder covers loading
                // and failure.
                Glide.with(activity)
                    .load(ApiConfig.requestLink(avatarUrl))
                    .placeholder(R.drawable.bm_zhan)
                    .error(R.drawable.bm_zhan)
                    .into(avatar)
            }

            // The avatar is loaded into both avatar views independently, so either one may be
            // absent from the layout.
            if (avatarUrl.isNotEmpty() && avatar0 != null) {
                Glide.with(activity)
                    .load(ApiConfig.requestLink(avatarUrl))
                    .placeholder(R.drawable.bm_zhan)
                    .error(R.drawable.bm_zhan)
                    .into(avatar0)
            }

            // background as full header background
            if (backgroundUrl.isNotEmpty() && ivHeader != null) {
                Glide.with(activity)
                    .load(ApiConfig.requestLink(backgroundUrl))
                    .placeholder(R.drawable.bm_zhan)
                    .error(R.drawable.bm_zhan)
                    .into(ivHeader)
            }

            // nickname
            if (nickname.isNotEmpty()) {
                // An empty nickname or empty counts leave the text the views already show, while
                // an empty introduction hides its view.
                tvName?.text = nickname
                tvName0?.text = nickname
            }

            if (follow_count.isNotEmpty()) {
                follow_count_tv?.text = follow_count
            }
            if (fans_count.isNotEmpty()) {
                fans_count_tv?.text = fans_count
            }
            // introduction
            if (introduction.isNotEmpty()) {
                introduction_tv?.visibility = android.view.View.VISIBLE
                introduction_tv?.text = introduction
            } else {
                introduction_tv?.visibility = android.view.View.GONE
            }

            if (registerTime.isNotEmpty()) {
                val register_time_tv = root.findViewById<TextView>(R.id.register_time)
                register_time_tv?.let { tv ->
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // Days since registration: a register_time 36 hours ago gives 129,600,000 ms,
                    // which toDays truncates to 1, shown as 1天. Future times truncate to 0 or
                    // below and show 0.
                    var daysStr = "0"
                    try {
                        // Parsing uses the device's default time zone, and a parse failure is
                        // swallowed and leaves daysStr at 0.
                        val d = sdf.parse(registerTime)
                        if (d != null) {
                            val diffMs = System.currentTimeMillis() - d.time
                            val days = TimeUnit.MILLISECONDS.toDays(diffMs)
                            daysStr = if (days > -1) days.toString()  else "0"
                        }
                    } catch (e: Exception) {
                    }
                    tv.text = "$daysStr" + "天"
                }
            }
            // level, listen_duration, streak_days and energy fields
            val user_level = root.findViewById<TextView>(R.id.user_level)
            val listen_duration = root.findViewById<TextView>(R.id.listen_duration)
            val streak_days_tv = root.findViewById<TextView>(R.id.streak_days)
            val happy_motion = root.findViewById<TextView>(R.id.happy_motion)
            val bg = root.findViewById<MaterialCardView>(R.id.card_level)
            if(level.isNotEmpty()){
                // The badge text is R plus the raw level, so level 3 shows R3. Only levels 1 to 9
                // and 10 change colours, and any other or non-numeric level keeps the current
                // colours.
                user_level?.text ="R"+level
                val levelInt = level.toIntOrNull()
                if (levelInt != null && levelInt in 1..9 && bg != null) {
                    // getLevelColors returns a background and text colour pair for levels 1 to 9.
                    val (bgColor, textColor) = OpponentProfilePanel.getLevelColors(levelInt)
                    bg.setCardBackgroundColor(bgColor)
                    user_level?.setTextColor(textColor)
                }
                else if (levelInt != null && levelInt == 10 && bg != null) {
                    // 使用渐变背景（粉红→金→蓝，从左到右），文字黑色
                    val colors = intArrayOf(
                        Color.parseColor("#FF00FF"), // 粉红
                        Color.parseColor("#FFD700"), // 金
                        Color.parseColor("#0022FF")  // 蓝
                    )
                    val gradientDrawable = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        colors
                    )
                    // Copying the card radius keeps the gradient's corners matching the card's
                    // shape.
                    gradientDrawable.cornerRadius = bg.radius
                    bg.background = gradientDrawable
                    user_level?.setTextColor(Color.parseColor("#000000"))
                }
            }
            if (!listenDuration.isNullOrEmpty()) {
                // listen_duration is shown as received with min appended, so 45 becomes 45min.
                listen_duration?.text = listenDuration + "min"
            }
            if (streakDays.isNotEmpty() && streak_days_tv != null) {
                streak_days_tv.text = "$streakDays" + "天"
            }
            happy_motion?.text = "$totalEnergy"
            // Gender codes 0, 1 and 2 each pick an icon, and any other value leaves the current
            // icon.
            when(gender){
                "0"-> iv_gender_im?.setImageResource(R.drawable.block)
                "1"-> iv_gender_im?.setImageResource(R.drawable.male)
                "2"-> iv_gender_im?.setImageResource(R.drawable.female)
            }
            }
        } catch (e: Exception) {
            Log.w("OpponentProfilePanel", "bindOpponentUserHeader parse error: ${e.message}")
        }
    }
}
