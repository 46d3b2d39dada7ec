/*
 * Builds the right-side account panel and the bottom sheets it opens, all shown through
 * TipsDialogBuilder and closed with TipsOverlayManager. Profile data comes from an
 * EnigmaMage-encrypted JSON string cached under "raw" in the "profile_config" preferences. The
 * panel reads it to fill avatar, account and email, and the password sheet reads it to decide
 * whether an old password is required. Devices come from UserDeviceHelper, and a successful delete
 * reloads the list. Setting a password posts the decrypted id and token from "sponsor_config"; on
 * success the cached profile is marked so the next sheet asks for the old password.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewStub
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.seltanix.rongle.R
import com.seltanix.rongle.activity.DeviceAdapter
import com.seltanix.rongle.activity.LoginActivity
import com.seltanix.rongle.activity.PrivateDialogs
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.util.UserDeviceHelper

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own; every call takes the activity and reads preferences afresh, so each
 * panel or sheet reflects what is stored when it is built.
 */
object AccountPanel {

    /**
     * All wiring happens inside the setView callback using its rootView. Profile binding reads
     * preferences directly, while the device section shows a loading view until UserDeviceHelper
     * calls back.
     */
    fun showPanel(activity: FragmentActivity) {
        TipsDialogBuilder(activity).setTipsCardRadius(20).setTipsStrokeWidth(0).setLayoutMargin(0, 0, 0, 0)
            .setRightTranslateOnlyEnabled(true).setBackgroundDimAmount(0.4f)
            .setRightSmoothDuration(300L, 300L).setView(R.layout.account_panel) { rootView ->
                    rootView.findViewById<View>(R.id.iv_end)?.setOnClickListener { TipsOverlayManager.dismiss() }

                    // Each lookup is null-safe, so a layout lacking one of these ids just leaves
                    // that action unwired.
                    rootView.findViewById<View>(R.id.password_open)?.setOnClickListener {
                        showSetPassword(activity)
                    }

                    rootView.findViewById<View>(R.id.open_private)?.setOnClickListener {
                        PrivateDialogs.showPrivateDialog(activity)
                    }

                    rootView.findViewById<View>(R.id.content4)?.setOnClickListener {
                        showAccountOpen(activity)
                    }

                    // The two calls are independent: each looks up its own views in rootView, and
                    // a failure in profile binding only returns early without affecting the device
                    // load.
                    bindUserProfile(activity, rootView)
                    loadUserDevices(activity, rootView)
            }.setPosition(TipsDialogPosition.RIGHT).show()
    }

    /**
     * Any break in the chain returns silently and leaves the layout's defaults: no cached string,
     * decryption throwing, invalid JSON, status other than 200, or no daten.user object. For
     * example, cached JSON {"status":401} stops at the status check with no view touched.
     */
    private fun bindUserProfile(activity: FragmentActivity, root: View) {
        val p = activity.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
        val raw = p.getString("raw", null) ?: return
        val json = try {
            val jsonString = try {
               EnigmaMage.decrypt(raw)
            } catch (e: Exception) {
                null
            }
            // A null from failed decryption returns from the whole function here, not just from
            // the try expression.
            JSONObject(jsonString ?: return)
        } catch (e: Exception) {
            return
        }
        // The -1 default makes a missing status fail the same way as a wrong one.
        if (json.optInt("status", -1) != 200) return
        val user = json.optJSONObject("daten")?.optJSONObject("user") ?: return

        // A missing field reads as "", and only non-empty values are written, so a blank field
        // never clears text already in the layout.
        val avatarUrl = user.optString("avatar_url", "")
        if (avatarUrl.isNotEmpty()) {
            root.findViewById<ShapeableImageView>(R.id.user_avatar)?.let {
                // The stored avatar_url is passed through ApiConfig.requestLink before loading;
                // bm_zhan is used both while loading and when loading fails.
                Glide.with(activity).load(ApiConfig.requestLink(avatarUrl))
                    .placeholder(R.drawable.bm_zhan)
                    .error(R.drawable.bm_zhan)
                    .into(it)
            }
        }

        val account = user.optString("account", "")
        if (account.isNotEmpty()) {
            root.findViewById<android.widget.TextView>(R.id.user_account)?.text = account
        }

        val email = user.optString("email", "")
        if (email.isNotEmpty()) {
            root.findViewById<android.widget.TextView>(R.id.user_email)?.text = email
        }
    }

    /**
     * For MANUFACTURER "M" and MODEL "X1" this yields "M X1".
     */
    private fun getFormattedDeviceInfo(): String =
        String.format("%s %s", Build.MANUFACTURER, Build.MODEL, Build.DEVICE)

    /**
     * Shows the loading view and hides the list before requesting devices; both callbacks switch
     * to the UI thread before touching views. This is also the refresh path: a successful delete
     * calls it again with the same root, which resets the loading state and replaces the adapter.
     */
    private fun loadUserDevices(activity: FragmentActivity, root: View) {
        val rvDevice = root.findViewById<RecyclerView>(R.id.rv_device)
        val loadingLayout = root.findViewById<View>(R.id.loading_layout)

        loadingLayout?.visibility = View.VISIBLE
        rvDevice?.visibility = View.GONE

        UserDeviceHelper.loadDevices(activity, { devices ->
            activity.runOnUiThread {
                // Views are looked up again inside the callback; if the list view is not found,
                // the result is dropped.
                val rv = root.findViewById<RecyclerView>(R.id.rv_device) ?: return@runOnUiThread
                val loading = root.findViewById<View>(R.id.loading_layout)

                // Set only once, so reloads after deletes reuse the existing layout manager.
                if (rv.layoutManager == null) {
                    rv.layoutManager = LinearLayoutManager(activity)
                }

                // Produces "<manufacturer> <model>", as sign-in reports them, which must equal
                // equipName exactly for a row to count as this device. The boolean sort is
                // stable, so the other devices keep the server's order.
                val myDevice = getFormattedDeviceInfo()
                // The current device is listed first
                val sorted = devices.sortedByDescending { it.equipName == myDevice }

                // The lambda is the adapter's delete action for a tapped device; it opens a bottom
                // confirmation dialog whose cancel button only dismisses.
                val adapter = DeviceAdapter(sorted, myDevice) { device ->
                    TipsDialogBuilder(activity).setTitle("删除设备").setMessage("确定要删除该设备吗？")
                        .setIconVisible(true).setNegativeButton("取消") {
                        TipsOverlayManager.dismiss()
                        }.setPositiveButton("确定删除") {
                            // The confirmation is dismissed right after this call, without waiting
                            // for its callbacks. On success the list reloads from the server; on
                            // error a non-empty message is toasted and the current list stays.
                            UserDeviceHelper.deleteDevice(activity, device.oid, {
                                activity.runOnUiThread { loadUserDevices(activity, root) }
                            }, { err ->
                                activity.runOnUiThread {
                                    if (!err.isNullOrEmpty()) Toast.makeText(activity, err, Toast.LENGTH_SHORT).show()
                                }
                            })
                            TipsOverlayManager.dismiss()
                        }.setPosition(TipsDialogPosition.BOTTOM).show()
                }
                // A new adapter is built on every load and replaces any previous one.
                rv.adapter = adapter

                loading?.visibility = View.GONE
                rv.visibility = View.VISIBLE
            }
        }, { err ->
            activity.runOnUiThread {
                // On failure both the loading view and the list are hidden, leaving the section
                // blank; a null or empty error shows no toast.
                loadingLayout?.visibility = View.GONE
                rvDevice?.visibility = View.GONE
                if (!err.isNullOrEmpty()) {
                    Toast.makeText(activity, err, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Inflates account_open_dialog into the ViewStub of the father_dialog_ui frame, rounds only
     * the top corners of card_main, and makes content0 close the overlay before starting
     * LoginActivity with from_setting_switch_account set to true.
     */
    private fun showAccountOpen(activity: FragmentActivity) {
        TipsDialogBuilder(activity).setTipsCardRadius(25).setTipsStrokeWidth(0).setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0).setView(R.layout.father_dialog_ui) { rootView ->
                    val vs = rootView.findViewById<ViewStub>(R.id.vs)
                    // layoutResource must be set before inflate(), which replaces the stub with
                    // that layout and returns it.
                    vs.layoutResource = R.layout.account_open_dialog
                    val inflated = vs.inflate()

                    val cardMain = rootView.findViewById<MaterialCardView>(R.id.card_main)
                    // Top corners become 20dp in pixels and bottom corners 0, so the card is
                    // square where it meets the screen's bottom edge.
                    val top = dpToPx(20f, rootView.context)
                    val middle = dpToPx(20f, rootView.context)
                    val none = dpToPx(0f, rootView.context)
                    val bottom = dpToPx(0f, rootView.context)
                    if (cardMain != null) {
                        val m = cardMain.shapeAppearanceModel.toBuilder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, top)
                            .setTopRightCorner(CornerFamily.ROUNDED, middle)
                            .setBottomRightCorner(CornerFamily.ROUNDED, none)
                            .setBottomLeftCorner(CornerFamily.ROUNDED, bottom).build()
                        cardMain.shapeAppearanceModel = m
                    }

                    inflated.findViewById<View>(R.id.content0).setOnClickListener {
                        TipsOverlayManager.dismiss()
                        val intent = Intent(activity, LoginActivity::class.java)
                        intent.putExtra("from_setting_switch_account", true)
                        activity.startActivity(intent)
                    }
            }.setPosition(TipsDialogPosition.BOTTOM).show()
    }

    /**
     * One sheet serves both first-time setup and change. Whether a password exists is decided once
     * when the sheet is built, and that choice fixes both the visible fields and the op code sent.
     */
    private fun showSetPassword(activity: FragmentActivity) {
        TipsDialogBuilder(activity).setTipsCardRadius(25, 25, 0, 0).setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0).setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { rootView ->
                    val vs = rootView.findViewById<ViewStub>(R.id.vs)
                    vs.layoutResource = R.layout.pass_dialog
                    val inflated = vs.inflate()

                    val oldPassContainer = inflated.findViewById<View>(R.id.old_pass_container)
                    val inputOldPass = inflated.findViewById<EditText>(R.id.input_old_pass)
                    val inputPass0 = inflated.findViewById<EditText>(R.id.input_pass0)
                    val inputPass1 = inflated.findViewById<EditText>(R.id.input_pass1)
                    val ivOldToggle = inflated.findViewById<ImageView>(R.id.iv_old_pass_toggle)
                    val ivPass0Toggle = inflated.findViewById<ImageView>(R.id.iv_pass0_toggle)
                    val ivPass1Toggle = inflated.findViewById<ImageView>(R.id.iv_pass1_toggle)
                    val btnNext = inflated.findViewById<MaterialCardView>(R.id.btn_next)

                    // True only when the cached profile decrypts, parses, has status 200 and a
                    // non-empty daten.user.password. Every other case counts as no password, so
                    // the old-password field is hidden.
                    val hasPassword = run {
                        val p = activity.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
                        val raw = p.getString("raw", null)
                        if (!raw.isNullOrEmpty()) {
                            val jsonString = try {
                                EnigmaMage.decrypt(raw)
                            } catch (e: Exception) {
                                null
                            }
                            val json = try {
                                // return@run false ends only the run block, giving hasPassword =
                                // false instead of leaving the setView callback.
                                JSONObject(jsonString ?: return@run false)
                            } catch (e: Exception) {
                                return@run false
                            }
                            if (json.optInt("status", -1) == 200) {
                                val user = json.optJSONObject("daten")?.optJSONObject("user")
                                val password = user?.optString("password", "").orEmpty()
                                password.isNotEmpty()
                            } else false
                        } else false
                    }

                    oldPassContainer.visibility = if (hasPassword) View.VISIBLE else View.GONE

                    // Changing the transformation method can move the caret, so the selection end
                    // is saved first and restored while it is still within the text;
                    // coerceAtLeast(0) turns -1 (no selection) into 0. The toggle's isSelected
                    // holds the current state, which the click listeners invert.
                    fun applyPasswordVisible(editText: EditText, toggle: ImageView, visible: Boolean) {
                        val selection = editText.selectionEnd.coerceAtLeast(0)
                        editText.transformationMethod = if (visible) HideReturnsTransformationMethod.getInstance() else
                            PasswordTransformationMethod.getInstance()
                        val len = editText.text?.length ?: 0
                        if (selection <= len) editText.setSelection(selection)
                        toggle.setImageResource(if (visible) R.drawable.pass_visibility else R.drawable.pass_visibility_off)
                        toggle.isSelected = visible
                    }

                    // All three fields start masked with the "off" icon, which also gives every
                    // toggle a known isSelected = false before its first click.
                    applyPasswordVisible(inputPass0, ivPass0Toggle, false)
                    applyPasswordVisible(inputPass1, ivPass1Toggle, false)
                    applyPasswordVisible(inputOldPass, ivOldToggle, false)

                    ivOldToggle.setOnClickListener {
                        applyPasswordVisible(inputOldPass, ivOldToggle, !ivOldToggle.isSelected)
                    }

                    ivPass0Toggle.setOnClickListener {
                        applyPasswordVisible(inputPass0, ivPass0Toggle, !ivPass0Toggle.isSelected)
                    }

                    ivPass1Toggle.setOnClickListener {
                        applyPasswordVisible(inputPass1, ivPass1Toggle, !ivPass1Toggle.isSelected)
                    }

                    btnNext.setOnClickListener {
                        // Inputs are trimmed, so surrounding spaces are never sent and a
                        // spaces-only field counts as empty.
                        val oldPass = inputOldPass.text?.toString()?.trim().orEmpty()
                        val newPass = inputPass0.text?.toString()?.trim().orEmpty()
                        val confirmPass = inputPass1.text?.toString()?.trim().orEmpty()

                        // "3" changes an existing password, "1" sets the first one
                        val op = if (hasPassword) "3" else "1"
                        // Checks run in order: old password (only when changing), both new fields
                        // filled, then equality. The first failure shows a toast and nothing is
                        // sent.
                        if (op == "3" && oldPass.isEmpty()) {
                            Toast.makeText(activity, "请输入原密码", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        if (newPass.isEmpty() || confirmPass.isEmpty()) {
                            Toast.makeText(activity, "请输入新密码", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        if (newPass != confirmPass) {
                            Toast.makeText(activity, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }

                        // Both credentials are stored encrypted. Missing ones mean not signed in;
                        // ones that fail to decrypt or decrypt to empty reach the re-login message
                        // below.
                        val sp = activity.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                        val encId = sp.getString("id", null)
                        val encToken = sp.getString("token", null)
                        if (encId.isNullOrEmpty() || encToken.isNullOrEmpty()) {
                            Toast.makeText(activity, "未登录，无法设置密码", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }

                        // runCatching turns any decryption exception into "", so both failure
                        // kinds meet the same emptiness check.
                        val userId = runCatching { EnigmaMage.decrypt(encId) }.getOrDefault("")
                        val token = runCatching { EnigmaMage.decrypt(encToken) }.getOrDefault("")
                        if (userId.isEmpty() || token.isEmpty()) {
                            Toast.makeText(activity, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }

                        val url = ApiConfig.requestLink("userhub/set_password")
                        // Both new and confirm values are sent; old_password is added only for op
                        // "3".
                        val form = FormBody.Builder().add("op", op).add("user_id", userId).add("token", token)
                            .add("new_password", newPass).add("confirm_password", confirmPass)
                        if (op == "3") {
                            form.add("old_password", oldPass)
                        }
                        val req = Request.Builder().url(url).post(form.build()).build()
                        // enqueue runs the request asynchronously, and OkHttp invokes these
                        // callbacks off the main thread, so every toast goes through
                        // runOnUiThread.
                        OkHttpClient().newCall(req).enqueue(object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    activity.runOnUiThread {
                                        Toast.makeText(activity, "设置失败，请检查网络", Toast.LENGTH_SHORT).show()
                                    }
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    // The body is read on the callback thread and only the string
                                    // is handed to the UI block. An absent body becomes "", which
                                    // fails to parse and lands in the generic failure toast.
                                    val text = response.body?.string().orEmpty()
                                    activity.runOnUiThread {
                                        try {
                                            val json = JSONObject(text)
                                            val status = json.optInt("status", -1)
                                            val message = json.optString("message", "")
                                            // Only status 200 updates the cached profile and
                                            // closes the sheet. Other statuses keep the sheet open
                                            // and show the server's message, or a generic one when
                                            // it is empty.
                                            if (status == 200) {
                                                updateLocalProfilePasswordPlaceholder(activity)
                                                Toast.makeText(activity, if (op == "3") "修改成功" else "设置成功", Toast.LENGTH_SHORT).show()
                                                TipsOverlayManager.dismiss()
                                            } else {
                                                Toast.makeText(activity, if (message.isNotEmpty()) message else "设置失败", Toast.LENGTH_SHORT).show()
                                            }
                                        } catch (e: Exception) {
                                            Toast.makeText(activity, "设置失败", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            })
                    }

                // Gives card_main the same shape as the account dialog: top corners 20dp, bottom
                // corners square.
                val cardMain = rootView.findViewById<MaterialCardView>(R.id.card_main)
                val top = dpToPx(20f, rootView.context)
                val middle = dpToPx(20f, rootView.context)
                val none = dpToPx(0f, rootView.context)
                val bottom = dpToPx(0f, rootView.context)
                if (cardMain != null) {
                    val m = cardMain.shapeAppearanceModel.toBuilder().setTopLeftCorner(CornerFamily.ROUNDED, top)
                        .setTopRightCorner(CornerFamily.ROUNDED, middle).setBottomRightCorner(CornerFamily.ROUNDED, none)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottom).build()
                    cardMain.shapeAppearanceModel = m
                    }
            }.setPosition(TipsDialogPosition.BOTTOM).setFollowImeEnabled(true).show()
    }

    // Marks the cached profile as having a password so the old-password field is shown next time
    @Throws(JSONException::class)
    private fun updateLocalProfilePasswordPlaceholder(context: Context) {
        // Follows the same decrypt, parse, status-200 and daten.user chain as the readers,
        // returning silently at any break. Only an empty password is replaced, with the literal
        // "set", because readers check only that it is non-empty. The whole JSON is re-encrypted
        // and saved with apply(); if encryption throws, the old cached value stays.
        val p = context.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
        val raw = p.getString("raw", null) ?: return
        val jsonString = try {
            EnigmaMage.decrypt(raw)
        } catch (e: Exception) {
            null
        } ?: return
        val json = try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            return
        }
        if (json.optInt("status", -1) != 200) return
        val user = json.optJSONObject("daten")
            ?.optJSONObject("user") ?: return
        val password = user.optString("password", "")
        if (password.isNotEmpty()) return
        user.put("password", "set")
        try {
            p.edit().putString("raw", EnigmaMage.encrypt(json.toString())).apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Density is the pixels-per-dp factor, e.g. 1.0 on mdpi and 3.0 on xxhdpi, so 20dp gives 20px
     * or 60px.
     */
    private fun dpToPx(dp: Float, context: Context): Float =
        dp * context.resources.displayMetrics.density

}
