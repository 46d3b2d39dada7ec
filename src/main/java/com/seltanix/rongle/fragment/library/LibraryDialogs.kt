/*
 * Builds two dialogs shown at the bottom of the screen: one imports a shared playlist link, and
 * one chooses where to open files from, device storage or a USB drive. The import path runs from
 * the text field to the link parser, which accepts only kuwo.cn playlist_detail links. From there
 * it goes to a two-request network fetch that rebuilds the playlist as JSON and hands it to
 * LibraryFragment on the UI thread. One loading dialog, held in a field of this object, covers the
 * fetch, and every block that reaches the UI thread dismisses it. The open-with dialog checks for
 * a USB drive once when it is built, reads the drive's capacity on a background thread, and on API
 * 30 and above puts both choices behind StoragePermissionUtil's all-files check.
 */
package com.seltanix.rongle.fragment.library

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.CornerFamily
import com.google.android.material.textfield.TextInputEditText
import com.seltanix.rongle.BmLogger
import com.seltanix.rongle.R
import com.seltanix.rongle.activity.DocumentDialogs
import com.seltanix.rongle.util.AndroidUSBDriveUtils
import com.seltanix.rongle.util.StoragePermissionUtil

import java.io.File
import java.util.Locale

import okhttp3.Request

object LibraryDialogs {
    /**
     * Kept while the dialog is showing, and cleared when it is dismissed, so the next call builds
     * a new instance with its own context.
     */
    private var parsingDialog: Dialog? = null

    /**
     * 顯示解析中對話框
     */
    private fun showParsingDialog(context: Context) {
        // Built on every call with this call's context, so a dialog left by an import whose
        // activity was destroyed before it ended is never shown or dismissed again.
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.loading_dialog, null)
        dialogView.findViewById<TextView>(R.id.tv_title).text = "解析中，请稍候…"

        // Not cancelable, so neither the back button nor an outside tap closes it; only
        // dismissParsingDialog removes it.
        parsingDialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        // The window is adjusted after show(), because AlertDialog sets its own window size when
        // shown and would override an earlier setLayout.
        parsingDialog?.show()
        parsingDialog?.window?.let {
            // A transparent window background leaves only the inflated layout's own shape visible
            // around the spinner.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 將 150dp 換算成 px
            val sizePx = (150f * context.resources.displayMetrics.density).toInt()
            // 強制對話框外層容器寬高都是 150 dp
            it.setLayout(sizePx, sizePx)
        }
    }

    private fun dismissParsingDialog() {
        // Does nothing when no dialog is held; clearing the field drops the reference to the
        // dialog and its context.
        parsingDialog?.dismiss()
        parsingDialog = null
    }

    /**
     * 導入歌單彈窗
     */
    fun showImportDialog(fragment: Fragment) {
        // Returns without showing anything when the fragment is not attached to an activity.
        val activity = fragment.activity as? FragmentActivity ?: return

        // Declared outside the view callback so the dismiss listener, set later in the chain, can
        // reach the field; it stays null if the view was never built.
        var etInputRef: TextInputEditText? = null
        TipsDialogBuilder(activity)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { tipsView ->
                val vs = tipsView.findViewById<ViewStub>(R.id.vs)
                // The stub needs its layout resource before inflate(); the returned view is the
                // edit_dialog root that holds the title, the field and both cards.
                vs.layoutResource = R.layout.edit_dialog
                val inflated = vs.inflate()

                val mainCard = tipsView.findViewById<MaterialCardView>(R.id.card_main)
                // Top corners are rounded at 20dp and bottom corners are square, matching a card
                // anchored to the bottom edge.
                val topLeft = dpToPx(20f, tipsView.context)
                val topRight = dpToPx(20f, tipsView.context)
                val bottomLeft = dpToPx(0f, tipsView.context)
                val bottomRight = dpToPx(0f, tipsView.context)
                // When card_main is absent, the card keeps its existing shape.
                if (mainCard != null) {
                    val newShape = mainCard.shapeAppearanceModel
                        .toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeft)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRight)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeft)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRight)
                        .build()

                    mainCard.shapeAppearanceModel = newShape
                }

                val title = inflated.findViewById<TextView>(R.id.title)
                val etInput = inflated.findViewById<TextInputEditText>(R.id.content)
                // Stored so the dismiss listener hides the keyboard however the overlay closes.
                etInputRef = etInput
                val cardConfirm = inflated.findViewById<CardView>(R.id.card_1)
                val cardCancel = inflated.findViewById<CardView>(R.id.card_0)
                val btnConfirm = inflated.findViewById<TextView>(R.id.btn_0)

                title.text = "导入歌单"
                etInput.setText("")
                etInput.hint = "请输入歌单分享链接"

                etInput.requestFocus()
                // Focus and the soft keyboard are requested again after 150 ms, once the overlay
                // is on screen; SHOW_IMPLICIT asks for the keyboard without forcing it.
                etInput.postDelayed({
                    etInput.requestFocus()
                    val imm = tipsView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT)
                }, 150L)

                btnConfirm.text = "导入"

                // card_1 only hides the keyboard and closes the overlay; the import runs from
                // card_0 below.
                cardConfirm.setOnClickListener {
                    hideIme(etInput)
                    TipsOverlayManager.dismiss()
                }
                cardCancel.setOnClickListener {
                    // A blank or whitespace-only entry is rejected before parsing, and trim also
                    // removes spaces pasted around the link.
                    val url = etInput.text?.toString()?.trim().orEmpty()
                    if (url.isEmpty()) {
                        Toast.makeText(activity, "链接不能为空", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // A null from the parser means no kuwo.cn playlist_detail link was found; the
                    // click ends with a toast and the dialog stays open for another try.
                    val (playlistId, platform) = parsePlaylistShare(url) ?: run {
                        Toast.makeText(activity, "仅支持解析酷我歌单链接", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (!platform.equals("kuwo", ignoreCase = true)) {
                        Toast.makeText(activity, "仅支持解析酷我歌单链接", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // The overlay closes before the fetch starts, so the loading dialog shown by
                    // fetchExternalPlaylist is what remains on screen.
                    hideIme(etInput)
                    TipsOverlayManager.dismiss()
                    // The activity is passed as the context, so the loading dialog and later
                    // toasts use it; the empty lambda leaves no extra dialog to close on success.
                    fetchExternalPlaylist(activity, fragment, { }, playlistId, platform)
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .setFollowImeEnabled(true)
            .setOnDismissListener { hideIme(etInputRef) }
            .show()
    }

    /**
     * 解析歌单链接（仅酷我）
     * @param shareText 含有 kuwo.cn 域名、路径中带 playlist_detail/{id} 的链接文本
     */
    private fun parsePlaylistShare(shareText: String): Pair<String, String>? {
        // Takes the first http or https URL in the text, up to the next whitespace, so share text
        // with words around the link still parses.
        val urlRegex = "https?://\\S+".toRegex()
        val urlMatch = urlRegex.find(shareText) ?: return null
        val url = urlMatch.value
        // A parse failure yields null instead of passing an exception to the click handler.
        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return null
        }
        val hostUpper = uri.host.orEmpty()
        return if (hostUpper.contains("kuwo.cn", ignoreCase = true)) {
            // path 中含有 playlist_detail/{id}
            val path = uri.path.orEmpty()
            // Only digits are taken as the id; a path with no digit after playlist_detail/ gives
            // null.
            val match = "playlist_detail/([0-9]+)".toRegex().find(path)
            val id = match?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }
            if (id != null) id to "kuwo" else null
        } else {
            null
        }
    }

    /**
     * 根据平台和歌单ID，请求外部接口并打开歌单详情
     */
    private fun fetchExternalPlaylist(
        ctx: Context,
        fragment: Fragment,
        dismissDialog: () -> Unit,
        playlistId: String,
        sourceType: String
    ) {
        // For any source other than kuwo, it returns before a dialog or request is made.
        if (!sourceType.equals("kuwo", ignoreCase = true)) {
            Toast.makeText(ctx, "仅支持解析酷我歌单", Toast.LENGTH_SHORT).show()
            return
        }
        // 第一步：请求歌单元信息，获取 title / pic / total
        val infoUrl =
            "https://mobilebasedata.kuwo.cn/basedata.s?type=get_songlist_info2&prod=0&id=$playlistId"

        // 顯示解析中對話框
        showParsingDialog(ctx)

        // The same client runs both the queued info request and the blocking list request made
        // inside its callback.
        val client = okhttp3.OkHttpClient()

        // enqueue runs its callbacks on an OkHttp background thread, so every UI change below goes
        // through runOnUiThread.
        client.newCall(Request.Builder().url(infoUrl).get().build())
            .enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    Log.e("LibraryDialogs", "kuwo info request failed: ${e.message}", e)
                    // The activity is looked up when the callback runs; if the fragment has
                    // detached, it is null and the callback returns.
                    val act = fragment.activity as? FragmentActivity ?: return
                    act.runOnUiThread {
                        dismissParsingDialog()
                        Toast.makeText(ctx, "请求失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    // The body is read fully into a string before close(), since an OkHttp
                    // response body can be read only once and not after the response is closed.
                    val infoBodyText: String? = response.body?.string()
                    response.close()
                    if (infoBodyText.isNullOrEmpty()) {
                        val act = fragment.activity as? FragmentActivity ?: return
                        act.runOnUiThread {
                            dismissParsingDialog()
                            Toast.makeText(ctx, "解析结果为空", Toast.LENGTH_SHORT).show()
                        }
                        return
                    }

                    try {
                        // 兼容 {"sl_data": {...}} 结构
                        val root = org.json.JSONObject(infoBodyText)
                        // optJSONObject and optString return null or an empty string for missing
                        // keys instead of throwing, so a partial sl_data falls back to defaults.
                        val dataObj = root.optJSONObject("sl_data")
                        // A missing or blank title becomes a fixed placeholder name; the cover
                        // tries pic, then big_pic, then an empty string.
                        val playlistName = dataObj?.optString("title")?.takeIf { it.isNotBlank() } ?: "歌单名称"
                        val playlistCover = dataObj?.optString("pic")?.takeIf { it.isNotBlank() }
                            ?: dataObj?.optString("big_pic").orEmpty()
                        // total arrives as a string, and a missing, non-numeric or non-positive
                        // value becomes 1000. Example: "37" gives rn=37, while "abc" gives 0 and
                        // then 1000.
                        var total = dataObj?.optString("total")?.toIntOrNull() ?: 0
                        if (total <= 0) total = 1000 // 进一步兜底

                        // 第二步：拉取全部列表，rn 使用 total
                        val listUrl =
                            "https://mobilist.kuwo.cn/list.s?type=songlist&id=$playlistId&pn=0&rn=$total"
                        // execute() blocks, which is allowed because this code already runs on the
                        // callback's background thread; an IOException it throws goes to the catch
                        // block below.
                        val listResp = client.newCall(Request.Builder().url(listUrl).get().build()).execute()

                        val listBodyText: String? = listResp.body?.string()
                        listResp.close()

                        if (listBodyText.isNullOrEmpty()) {
                            val act = fragment.activity as? FragmentActivity
                            if (act != null) {
                                act.runOnUiThread {
                                    dismissParsingDialog()
                                    Toast.makeText(ctx, "解析结果为空", Toast.LENGTH_SHORT).show()
                                }
                                return
                            }
                            return
                        }

                        // JSONObject throws on text that is not a JSON object, which also ends in
                        // the catch block.
                        val listRoot = org.json.JSONObject(listBodyText)
                        val listData = listRoot.optJSONObject("data")
                        val musiclist = listData?.optJSONArray("musiclist")
                        val outList = org.json.JSONArray()
                        if (musiclist != null) {
                            for (i in 0 until musiclist.length()) {
                                // Entries that are not objects are skipped. An entry is kept only
                                // if both DC_TARGETID and name are non-empty, while artist and img
                                // may be empty. Example: three entries where one lacks a name give
                                // a list of two.
                                val item = musiclist.optJSONObject(i) ?: continue
                                val id = item.optString("DC_TARGETID")
                                val name = item.optString("name")
                                val artist = item.optString("artist")
                                val img = item.optString("img")
                                if (id.isNotEmpty() && name.isNotEmpty()) {
                                    val outItem = org.json.JSONObject().apply {
                                        put("id", id)
                                        put("name", name)
                                        put("artist", artist)
                                        put("img", img)
                                    }
                                    outList.put(outItem)
                                }
                            }
                        }

                        // 組裝歌單詳情所用的 JSON：{ "data": { "info": {...}, "list": [...] } }
                        val info = org.json.JSONObject()
                        info.put("name", playlistName)
                        info.put("pic", playlistCover)

                        val inner = org.json.JSONObject()
                        inner.put("info", info)
                        inner.put("list", outList)

                        val xJson = org.json.JSONObject()
                        xJson.put("data", inner)

                        // The JSON is serialised here, off the UI thread, so only a string is
                        // passed into the UI block.
                        val jsonString = xJson.toString()

                        val act = fragment.activity as? FragmentActivity ?: return
                        act.runOnUiThread {
                            // 直接從 LibraryFragment 那邊使用 openParsedPlaylistDetail 開啟歌單詳情
                            val libFragment = fragment as? LibraryFragment
                            // isAdded covers a fragment that has left its activity while the
                            // requests ran; a fragment that is not a LibraryFragment also ends in
                            // the toast.
                            if (libFragment != null && libFragment.isAdded) {
                                // 解析成功後先關閉外部 Dialog，再更新 UI
                                dismissDialog()
                                dismissParsingDialog()
                                libFragment.openParsedPlaylistDetail(jsonString, "kuwo")
                            } else {
                                dismissParsingDialog()
                                Toast.makeText(ctx, "页面已关闭，无法打开歌单", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        // Catches JSON errors and the list request's IOException alike, and the UI
                        // block below dismisses the loading dialog for either.
                        Log.e("LibraryDialogs", "kuwo parse failed: ${e.message}", e)
                        val act = fragment.activity as? FragmentActivity ?: return
                        act.runOnUiThread {
                            dismissParsingDialog()
                            Toast.makeText(ctx, "解析歌单失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    /**
     * 打开方式弹窗（文件管理 / U盘）
     */
    fun showOpenWithDialog(
        activity: FragmentActivity,
        pastePath: String?
    ) {

        TipsDialogBuilder(activity)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.father_dialog_ui) { tipsView ->

                val vs = tipsView.findViewById<ViewStub>(R.id.vs)
                // Same container and corner treatment as the import dialog, but filled with
                // copy_dialog's two choice cards.
                vs.layoutResource = R.layout.copy_dialog
                val inflated = vs.inflate()

                val mainCard = tipsView.findViewById<MaterialCardView>(R.id.card_main)
                val topLeft = dpToPx(20f, tipsView.context)
                val topRight = dpToPx(20f, tipsView.context)
                val bottomLeft = dpToPx(0f, tipsView.context)
                val bottomRight = dpToPx(0f, tipsView.context)
                if (mainCard != null) {
                    val newShape = mainCard.shapeAppearanceModel
                        .toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeft)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRight)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeft)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRight)
                        .build()

                    mainCard.shapeAppearanceModel = newShape
                }

                val internal = inflated.findViewById<MaterialCardView>(R.id.card_file_manager)
                val external = inflated.findViewById<MaterialCardView>(R.id.card_usb)
                val usbDirectory = inflated.findViewById<TextView>(R.id.usb_size)

                // 获取USB路径用于后续点击事件
                val usbConnected = AndroidUSBDriveUtils.isUSBDriveConnected(activity)
                // 根据U盘连接状态控制USB卡片的显示/隐藏
                external.visibility = if (usbConnected) View.VISIBLE else View.GONE
                // Only the first reported drive is used, and null is kept when the list of paths
                // is empty.
                val usbPath: String? = if (usbConnected) {
                    AndroidUSBDriveUtils.getUSBDrivePaths(activity).firstOrNull()
                } else {
                    null
                }
                BmLogger.debug("showOpenWithDialog", "resolved usbPath=$usbPath")
                // 异步获取U盘容量信息，避免在主线程阻塞
                if (usbConnected && usbPath != null) {
                    // Capacity is read on a plain background thread and the label is set on the UI
                    // thread, so building the dialog does not wait on the drive.
                    Thread {
                        val total = AndroidUSBDriveUtils.getTotalSize(usbPath)
                        val used = AndroidUSBDriveUtils.getUsedSize(usbPath)
                        // A total of zero or less, or a negative used size, shows 未知. Example: 3
                        // GiB used of 64 GiB reads "3GB/ 64GB".
                        val text = if (total > 0 && used >= 0) {
                            "${formatSizeCompact(used)}/ ${formatSizeCompact(total)}"
                        } else {
                            "未知"
                        }
                        activity.runOnUiThread {
                            usbDirectory.text = text
                        }
                    }.start()
                } else {
                    usbDirectory.text = ""
                }

                internal.setOnClickListener {
                    // On API 30 and above, the all-files check runs first and the overlay closes
                    // only after access is granted; below that level the file dialog opens at
                    // once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        StoragePermissionUtil.ensureAllFilesAccess(
                            activity,
                            onGranted = {
                                TipsOverlayManager.dismiss()
                                DocumentDialogs.show(activity, pastePath)
                            },
                            onDenied = {
                                Toast.makeText(activity, "未授予存储权限", Toast.LENGTH_SHORT).show()
                            }
                        )
                    } else {
                        TipsOverlayManager.dismiss()
                        DocumentDialogs.show(activity, pastePath)
                    }
                }

                // U盘卡片：增加一次"全部文件访问"权限校验
                external.setOnClickListener {
                    // usbPath was fixed when the dialog was built; the exists and canRead checks
                    // below test it again when the card is tapped.
                    val usb = usbPath
                    if (!usb.isNullOrBlank()) {
                        val f = File(usb)
                        // Android 10（API 29）及以下，目录已可读时跳过权限弹窗
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                            f.exists() && f.canRead()
                        ) {
                            TipsOverlayManager.dismiss()
                            DocumentDialogs.show(activity, pastePath, usb)
                        } else {
                            // On API 30 and above, or when the directory is not readable, access
                            // is requested and readability is checked again after the grant before
                            // the drive dialog opens.
                            StoragePermissionUtil.ensureAllFilesAccess(
                                activity,
                                onGranted = {
                                    val f2 = File(usb)
                                    if (f2.exists() && f2.canRead()) {
                                        TipsOverlayManager.dismiss()
                                        DocumentDialogs.show(activity, pastePath, usb)
                                    } else {
                                        Toast.makeText(activity, "无权限访问U盘目录", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                onDenied = {
                                    Toast.makeText(activity, "未授予存储权限", Toast.LENGTH_SHORT).show()
                                }
                            )
                        }
                    } else {
                        // Reached when no drive path was found while the dialog was being built.
                        Toast.makeText(activity, "未获取到U盘路径", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * 将字节数格式化为类似 B/KB/MB/GB/TB 的简洁字符串
     */
    private fun formatSizeCompact(bytes: Long): String {
        // Negative byte counts show as 0B.
        if (bytes < 0) return "0B"
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        val tb = gb / 1024.0
        // Each unit is 1024 of the one below, and the largest unit whose value is at least 1 is
        // used, rounded to a whole number. Example: 1,800,000 bytes is about 1757.8 KB and 1.72
        // MB, so the result is "2MB"; 512 bytes gives "512B".
        return when {
            tb >= 1 -> String.format(Locale.getDefault(), "%.0fTB", tb)
            gb >= 1 -> String.format(Locale.getDefault(), "%.0fGB", gb)
            mb >= 1 -> String.format(Locale.getDefault(), "%.0fMB", mb)
            kb >= 1 -> String.format(Locale.getDefault(), "%.0fKB", kb)
            else -> "${bytes}B"
        }
    }

    private fun hideIme(view: View?) {
        // Returns on null, which the dismiss listener passes if the edit field was never set.
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The keyboard is hidden through the view's window token, and focus is then cleared so the
        // field does not keep its cursor.
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    /**
     * A closed result type: Ok carries a user id and a token, and Error carries a message.
     */
    private sealed class LoginInfoState {
        data class Ok(val userId: String, val token: String) : LoginInfoState()
        data class Error(val message: String) : LoginInfoState()
    }
}

/**
 * 扩展函数：把 dp 转成 px
 */
fun dpToPx(dp: Float, context: Context): Float {
    // Multiplies by the display density without rounding. Example: 20dp at density 3.0 gives 60f,
    // which is used here as a corner size.
    return dp * context.resources.displayMetrics.density
}
