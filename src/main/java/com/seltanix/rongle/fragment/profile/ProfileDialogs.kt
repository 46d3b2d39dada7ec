/*
 * Builds three profile-page dialogs for a host fragment. The nickname and introduction editors
 * both open BottomSheetDialog with father_dialog_ui, and once onLayoutInflated fires they inflate
 * edit_dialog into its ViewStub. They then round only the top corners, prefill the text, ask for
 * the keyboard, and on confirm pass a trimmed, non-empty value to ProfileFragment before
 * dismissing. The check-in success dialog is a plain Dialog that ignores outside taps and back-key
 * release, plays a Lottie animation and shows the reward. On API 31 and above it blurs the
 * activity's decor view before showing and clears that blur on close or dismiss. Each method
 * returns at once if the fragment has no activity.
 */
package com.seltanix.rongle.fragment.profile

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewStub

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.textfield.TextInputEditText
import com.seltanix.rongle.R
import com.seltanix.rongle.util.BackgroundBlur
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.widget.BottomSheetDialog

import org.json.JSONObject

/**
 * Dp 转 Px 工具函数
 */
private fun Float.dpToPx(context: Context): Float =
    this * context.resources.displayMetrics.density

/**
 * 我的页面对话框工具对象
 */
object ProfileDialogs {

    /**
     * 显示昵称编辑对话框
     */
    fun showNicknameDialog(fragment: Fragment) {
        val activity = fragment.activity ?: return
        val context = activity

        val nicknameDialog = BottomSheetDialog.newInstance("", "")
        nicknameDialog.setCustomLayout(R.layout.father_dialog_ui)
            .setDisableDrag(true)
        nicknameDialog.setActionListener(object : BottomSheetDialog.OnBottomSheetActionListener {
            // Runs once the custom layout exists. A ViewStub can be inflated only once, so the
            // edit content is created here from R.id.vs and every later lookup goes through
            // contentView.
            override fun onLayoutInflated(inflatedView: View) {
                // 使用 ViewStub 加载编辑布局
                val vsContent = inflatedView.findViewById<ViewStub>(R.id.vs)
                vsContent.layoutResource = R.layout.edit_dialog
                val contentView = vsContent.inflate()

                // 设置圆角
                val card = inflatedView.findViewById<MaterialCardView>(R.id.card_main)
                // Top corners get 20dp and bottom corners 0dp; at a density of 2.75, for example,
                // the top radius becomes 55px, while 0dp stays 0 at any density.
                val radiusTopLeft = 20f.dpToPx(inflatedView.context)
                val radiusTopRight = 20f.dpToPx(inflatedView.context)
                val radiusBottomRight = 0f.dpToPx(inflatedView.context)
                val radiusBottomLeft = 0f.dpToPx(inflatedView.context)

                // If R.id.card_main is not found, the corner change is skipped and the rest of the
                // setup still runs.
                card?.apply {
                    shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, radiusTopLeft)
                        .setTopRightCorner(CornerFamily.ROUNDED, radiusTopRight)
                        .setBottomRightCorner(CornerFamily.ROUNDED, radiusBottomRight)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, radiusBottomLeft)
                        .build()
                }

                // 设置标题
                val tvTitle = contentView.findViewById<TextView>(R.id.title)
                tvTitle.text = "修改昵称"

                // 设置输入框
                val editText = contentView.findViewById<TextInputEditText>(R.id.content)
                // The prefill is read back from the profile screen's user_name TextView, not from
                // storage; any other fragment type, a null view or a missing view gives an empty
                // field.
                val fragment = fragment as? ProfileFragment
                val view = fragment?.view
                val currentName = view?.findViewById<TextView>(R.id.user_name)?.text?.toString() ?: ""
                editText.setText(currentName)
                // Puts the cursor after the last character, so for "abc" the selection index is 3
                // and typing appends.
                editText.setSelection(currentName.length)
                editText.hint = "请输入新的昵称"
                editText.requestFocus()

                // 显示输入法
                val imm = inflatedView.context
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)

                // 获取按钮
                val btnCancel = contentView.findViewById<CardView>(R.id.card_1)
                // In edit_dialog, card_0 is the confirm button and card_1 is cancel; the
                // introduction dialog uses the same mapping.
                val btnConfirm = contentView.findViewById<CardView>(R.id.card_0)

                // 取消按钮
                btnCancel.setOnClickListener {
                    nicknameDialog.dismiss()
                }

                // 确定按钮
                btnConfirm.setOnClickListener {
                    // Input is trimmed, so text made only of spaces counts as empty; on empty
                    // input or a host that is not a ProfileFragment the tap does nothing and the
                    // sheet stays open.
                    val newName = editText.text?.toString()?.trim() ?: ""
                    val fragment = fragment as? ProfileFragment
                    if (newName.isNotEmpty() && fragment != null) {
                        fragment.updateNickname(newName)
                        nicknameDialog.dismiss()
                    }
                }
            }

            override fun onDismissed() {}
        })

        nicknameDialog.showDialog(
            activity.supportFragmentManager,
            "showNicknameDialog"
        )
    }

    /**
     * 显示个人介绍编辑对话框
     */
    fun showIntroductionDialog(fragment: Fragment) {
        val activity = fragment.activity ?: return
        val context = activity

        // Same sheet setup as the nickname editor; only the title, the source of the prefill and
        // the multi-line field differ.
        val dialog = BottomSheetDialog.newInstance("", "")
        dialog.setCustomLayout(R.layout.father_dialog_ui)
            .setDisableDrag(true)
        dialog.setActionListener(object : BottomSheetDialog.OnBottomSheetActionListener {
            override fun onLayoutInflated(inflatedView: View) {
                // 使用 ViewStub 加载编辑布局
                val vsContent = inflatedView.findViewById<ViewStub>(R.id.vs)
                vsContent.layoutResource = R.layout.edit_dialog
                val contentView = vsContent.inflate()

                // 设置圆角
                val card = inflatedView.findViewById<MaterialCardView>(R.id.card_main)
                val radiusTopLeft = 20f.dpToPx(inflatedView.context)
                val radiusTopRight = 20f.dpToPx(inflatedView.context)
                val radiusBottomRight = 0f.dpToPx(inflatedView.context)
                val radiusBottomLeft = 0f.dpToPx(inflatedView.context)

                card?.apply {
                    shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, radiusTopLeft)
                        .setTopRightCorner(CornerFamily.ROUNDED, radiusTopRight)
                        .setBottomRightCorner(CornerFamily.ROUNDED, radiusBottomRight)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, radiusBottomLeft)
                        .build()
                }

                // 设置标题
                val tvTitle = contentView.findViewById<TextView>(R.id.title)
                tvTitle.text = "修改个人介绍"

                // 设置输入框
                val editText = contentView.findViewById<TextInputEditText>(R.id.content)
                val fragment = fragment as? ProfileFragment
                // Prefers the fragment's context and falls back to the sheet's own, so preferences
                // can still be read when the host is not a ProfileFragment.
                val context = fragment?.context ?: inflatedView.context
                var currentIntro = ""
                // Any failure while reading, decrypting or parsing is swallowed, leaving the field
                // empty instead of stopping the dialog.
                try {
                    // The prefill comes from stored data: the private profile_config preference
                    // under key raw is passed to EnigmaMage.decrypt, parsed as JSON, and
                    // introduction is read from daten.user only when status is 200; a missing
                    // daten, user or introduction gives an empty field.
                    val prefs = context.getSharedPreferences("profile_config", android.content.Context.MODE_PRIVATE)
                    val raw = prefs.getString("raw", null)
                    if (!raw.isNullOrEmpty()) {
                        val decrypted = EnigmaMage.decrypt(raw)
                        if (!decrypted.isNullOrEmpty()) {
                            val json = JSONObject(decrypted)
                            if (json.optInt("status", -1) == 200) {
                                val daten = json.optJSONObject("daten")
                                val user = daten?.optJSONObject("user")
                                currentIntro = user?.optString("introduction", "") ?: ""
                            }
                        }
                    }
                } catch (_: Exception) {
                }
                editText.setText(currentIntro)
                editText.setSelection(currentIntro.length)
                editText.hint = "请输入新的个人介绍"
                // Unlike the nickname field, this one wraps: single-line mode and horizontal
                // scrolling are off, and the box grows to at most 4 lines before its text scrolls.
                editText.isSingleLine = false
                editText.maxLines = 4
                editText.setHorizontallyScrolling(false)
                editText.requestFocus()

                // 显示输入法
                val imm = inflatedView.context
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)

                // 获取按钮
                val btnCancel = contentView.findViewById<CardView>(R.id.card_1)
                val btnConfirm = contentView.findViewById<CardView>(R.id.card_0)

                // 取消按钮
                btnCancel.setOnClickListener {
                    dialog.dismiss()
                }

                // 确定按钮
                btnConfirm.setOnClickListener {
                    // Same confirm rule as the nickname editor, so a blank introduction is never
                    // submitted.
                    val newName = editText.text?.toString()?.trim() ?: ""
                    val fragment = fragment as? ProfileFragment
                    if (newName.isNotEmpty() && fragment != null) {
                        fragment.updateIntroduction(newName)
                        dialog.dismiss()
                    }
                }
            }

            override fun onDismissed() {}
        })

        dialog.showDialog(
            activity.supportFragmentManager,
            "showIntroductionDialog"
        )
    }

    /**
     * 显示打卡成功对话框
     */
    fun showSuccessDialog(fragment: Fragment, energyValue: Int) {
        val activity = fragment.activity ?: return
        val context = activity

        // A plain Dialog is used here, sized to its content and centred over a transparent window,
        // so only the shapes drawn by success_dialog itself are visible.
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.success_dialog)
        dialog.setCanceledOnTouchOutside(false)
        
        // 设置对话框窗口背景为透明
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
        }

        // 处理系统返回键
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Only the back key's key-up is consumed; its key-down and all other keys return
                // false and follow the dialog's default handling.
                true // 消费事件，不关闭对话框
            } else {
                false
            }
        }

        // Each lookup may return null, and every use below is null-safe, so a layout without one
        // of these views just skips that step.
        val lottieView = dialog.findViewById<LottieAnimationView>(R.id.lottieAnimationView)
        val closeBtn = dialog.findViewById<ImageView>(R.id.close)
        val tvReward = dialog.findViewById<TextView>(R.id.tv_reward)

        // 播放动画
        lottieView?.let {
            try {
                it.playAnimation()
            } catch (e: Exception) {
                Log.e("ProfileDialogs", "Lottie 播放失败", e)
            }
        }

        // Closing stops the animation and clears the blur, then dismisses; the dismiss listener
        // repeats both steps, so on this path they run twice, and once when the dialog is
        // dismissed any other way.
        closeBtn?.setOnClickListener {
            // 停止动画
            try {
                lottieView?.cancelAnimation()
            } catch (e: Exception) {
            }
            // 清除背景模糊
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Blur is cleared on the activity's decor view, not the dialog window, under the
                // same API 31 check used when it is set.
                val decorView = activity.window.decorView
                BackgroundBlur.clearBlur(decorView)
            }
            dialog.dismiss()
        }

        // 对话框关闭时也清除模糊
        dialog.setOnDismissListener {
            // 停止动画
            try {
                lottieView?.cancelAnimation()
            } catch (e: Exception) {
            }
            // 清除背景模糊
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val decorView = activity.window.decorView
                BackgroundBlur.clearBlur(decorView)
            }
        }

        // energyValue is inserted as is; for 5 the text reads 打卡成功！获得 5乐动力值.
        tvReward?.text = "打卡成功！获得 ${energyValue}乐动力值"

        // 为用户交互界面的背景设置毛玻璃效果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val decorView = activity.window.decorView
            // Called with 50f before show(), so the activity is already blurred when the dialog
            // appears.
            BackgroundBlur.setBlur(decorView, 50f)
        }

        dialog.show()
    }
}
