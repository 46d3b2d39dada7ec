/*
 * Shows a crop dialog for a picked image, then captures the part of the zoomed image that lies
 * inside a frame and uploads it as a PNG in a multipart POST with live progress. The Next button
 * reads and decrypts stored credentials, shows a "requesting" dialog while Detection runs on a
 * worker thread, then swaps to an upload dialog, crops on the UI thread and enqueues the upload. A
 * good reply updates the encrypted local profile, notifies listeners and finishes the activity.
 * The object holds one detection dialog, one upload dialog and the upload dialog's progress
 * TextView, so progress text only appears after showUploadDialog has run and stops once
 * dismissUploadDialog clears it.
 */
package com.seltanix.rongle.photoview

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import bm.ui.overlay.TipsDialogBuilder

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.profile.ProfileUpdateCenter
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

import org.json.JSONObject

/**
 * A singleton, so the dialog fields below are shared by every call; a second flow started on
 * another activity replaces the first flow's dialogs.
 */
object PhotoDialogs {

    /**
     * Kept so the worker thread's UI callbacks can close the dialog they did not create.
     */
    private var detectionDialog: AlertDialog? = null
    private var uploadDialog: AlertDialog? = null
    /**
     * The title TextView inside uploadDialog; progress writes go through it and do nothing once it
     * is null.
     */
    private var uploadProgressText: TextView? = null

    /**
     * op 1 gives a circular, square frame and any other value a rectangle of aspectW:aspectH; op
     * is also sent to the server and later picks the local image type. The dialog opens for any
     * Context, but Next only logs unless the Context is a FragmentActivity.
     */
    fun showPhotoCut(context: Context, imageUri: Uri, aspectW: Int, aspectH: Int, op: Int) {
        val act = context as? FragmentActivity
        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setView(R.layout.photo_cut) { view ->
                view.findViewById<View?>(R.id.iv_end)?.setOnClickListener {
                    // Closes the overlay through its manager, not through a dialog reference.
                    TipsOverlayManager.dismiss()
                }

                // PhotoView 显示完整图片
                val photoView = view.findViewById<PhotoView>(R.id.photo_view)
                // FIT_CENTER is only the start; once the frame is sized, a cover scale replaces
                // it.
                photoView?.scaleType = ImageView.ScaleType.FIT_CENTER
                Glide.with(view)
                    .load(imageUri)
                    .into(photoView)

                // 裁剪框 + 底部按钮
                val cropFrame = view.findViewById<MaterialCardView?>(R.id.crop_frame)
                val bottomBar = view.findViewById<View?>(R.id.bottom_bar)
                val nextButton = view.findViewById<MaterialCardView>(R.id.btn_next)

                // 计算裁剪框大小：贴近屏幕、上下预留一点边距，圆形用正方形
                view.post {
                    // Runs inside post so the dialog root has been measured; these are the root's
                    // dimensions, not necessarily the display's.
                    val screenWidth = view.width
                    val screenHeight = view.height
                    if (screenWidth <= 0 || screenHeight <= 0) return@post

                    // A 20 dp margin, for example 60 px at density 3.
                    val margin = (view.resources.displayMetrics.density * 20).toInt()
                    val maxWidth = (screenWidth - margin * 2).coerceAtLeast(1)
                    val verticalOffset = margin
                    // Example: root 1080x2000, bottom bar 200, margin 60 gives maxWidth 960 and
                    // availableHeight 2000-200-120 = 1680.
                    val availableHeight = (screenHeight - (bottomBar?.height ?: 0) - verticalOffset * 2).coerceAtLeast(1)

                    // Non-positive ratios fall back to 1 so the divisions below never divide by
                    // zero.
                    val safeAspectW = if (aspectW <= 0) 1 else aspectW
                    val safeAspectH = if (aspectH <= 0) 1 else aspectH

                    val (targetWidth, targetHeight) = if (op == 1) {
                        // 圆形：用最大可用正方形
                        val s = minOf(maxWidth, availableHeight)
                        s to s
                    } else {
                        // 矩形：按比例缩放并强制不超过可用高度
                        var w = maxWidth
                        // Width-first fit: 16:9 gives 960x540, which fits; 9:16 gives h = 1706 >
                        // 1680, so h becomes 1680 and w = 945.
                        var h = (w * safeAspectH.toFloat() / safeAspectW).toInt()
                        if (h > availableHeight) {
                            h = availableHeight
                            w = (h * safeAspectW.toFloat() / safeAspectH).toInt()
                        }
                        w.coerceAtLeast(1) to h.coerceAtLeast(1)
                    }

                    cropFrame?.let { frame ->
                        val lp = frame.layoutParams
                        lp?.width = targetWidth
                        lp?.height = targetHeight
                        // Reassigning layoutParams makes the new size take effect at the next
                        // layout pass.
                        frame.layoutParams = lp
                    }

                    if (op == 1) {
                        // Half the side of a square card makes it a circle.
                        cropFrame?.radius = (targetWidth / 2f)
                    } else {
                        cropFrame?.radius = 0f
                    }

                    // 请求布局完成后再计算缩放，确保裁剪框尺寸已生效
                    photoView?.requestLayout()
                    cropFrame?.requestLayout()
                    // A second post waits for the layout requested above, so the scale is computed
                    // against the new frame size; an exception leaves the current scale in place.
                    photoView?.post {
                        if (photoView == null || cropFrame == null) return@post
                        try {
                            val base = computeBaseScaleToCoverFrame(photoView, cropFrame)
                            // Setting the base as the minimum level keeps the user from zooming
                            // out to a point where the image no longer covers the frame.
                            photoView.setScaleLevels(base, base * 2.0f, base * 4.0f)
                            photoView.setScale(base, false)
                        } catch (e: Exception) {
                        }
                    }
                }

                nextButton.setOnClickListener {
                    if (act == null) {
                        Log.w("PhotoDialogs", "Context is not FragmentActivity, cannot upload")
                        return@setOnClickListener
                    }
                    // 读取登录信息并解密
                    val prefs: SharedPreferences = (context as FragmentActivity)
                        .getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
                    val encryptedId = prefs.getString("id", null)
                    val encryptedToken = prefs.getString("token", null)
                    if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
                        Log.w("PhotoDialogs", "No login info found, skip upload")
                        Toast.makeText(context, "未登录，无法上传头像/背景", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // Either decrypt failing aborts both, so a half-decrypted pair is never
                    // uploaded.
                    val (userId, token) = try {
                        EnigmaMage.decrypt(encryptedId) to EnigmaMage.decrypt(encryptedToken)
                    } catch (e: Exception) {
                        Log.e("PhotoDialogs", "Decrypt user info failed: ${e.message}")
                        Toast.makeText(context, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // 在后台线程执行检测，主线程显示请求中弹窗
                    showDetectionDialog(act)
                    Thread {
                        var detectionPassed = false
                        try {
                            // Detection runs off the main thread; an exception counts as a failed
                            // check.
                            detectionPassed = Detection().implement(act)
                        } catch (e: Exception) {
                            Log.w("PhotoDialogs", "Detection exception: ${e.message}")
                            detectionPassed = false
                        }

                        if (!detectionPassed) {
                            Log.w("PhotoDialogs", "Detection failed, skip upload")
                            act.runOnUiThread {
                                dismissDetectionDialog()
                                Toast.makeText(act, "环境异常，无法上传头像/背景", Toast.LENGTH_SHORT).show()
                            }
                            return@Thread
                        }

                        // 检测通过：切换到上传弹窗并显示进度
                        act.runOnUiThread {
                            dismissDetectionDialog()
                            showUploadDialog(act)

                            // 生成裁剪后的图片文件
                            val outFile = createCroppedImageFile(act, photoView, cropFrame)
                            if (outFile == null) {
                                dismissUploadDialog()
                                Toast.makeText(act, "生成裁剪图片失败", Toast.LENGTH_SHORT).show()
                                return@runOnUiThread
                            }

                            // 开始上传
                            uploadUserImage(act, outFile, userId, token, op)
                        }
                    }.start()
                }
            }
            .setPosition(TipsDialogPosition.CENTER)
            .setOnDismissListener {
            }
            .show()
    }

    /**
     * Created once with the object and reused for every upload: 15 s to connect, 60 s each for
     * reads and writes.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Expects the upload dialog to be open already; the response and failure callbacks dismiss it.
     */
    private fun uploadUserImage(context: Context, imageFile: File, userId: String, token: String, op: Int) {
        if (!imageFile.exists()) {
            Log.e("PhotoDialogs", "Image file not found: ${imageFile.absolutePath}")
            return
        }
        val mediaType = "image/*".toMediaTypeOrNull()
        val fileBody = imageFile.asRequestBody(mediaType)
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("user_id", userId)
            .addFormDataPart("token", token)
            .addFormDataPart("op", op.toString())
            .addFormDataPart("image", "upload.png", fileBody)
            .build()

        // 包装带进度回调的 RequestBody
        val progressBody = ProgressRequestBody(multipartBody) { uploadedBytes, totalBytes ->
            val percent = if (totalBytes > 0) ((uploadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100) else 0
            (context as? FragmentActivity)?.let { act ->
                updateUploadProgress(act, percent)
            }
        }

        val url = ApiConfig.requestLink("userhub/update_info")
        val request = Request.Builder()
            .url(url)
            .post(progressBody)
            .build()

        // Callbacks run on OkHttp's background threads, so every UI change is posted with
        // runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("PhotoDialogs", "uploadUserImage onFailure: ${e.message}")
                (context as? FragmentActivity)?.runOnUiThread {
                    dismissUploadDialog()
                    Toast.makeText(context, "上传失败，请检查网络", Toast.LENGTH_SHORT).show()
                }
                // The temporary crop file is removed after a failure too.
                try { imageFile.delete() } catch (t: Throwable) {}
            }

            override fun onResponse(call: Call, response: Response) {
                // A read failure becomes a text string, which then fails JSON parsing and is only
                // logged.
                val bodyStr = try { response.body?.string() } catch (e: IOException) { "read body error: ${e.message}" }
                var respCode = response.code
                var typeInBody: String? = null
                var pathInBody: String? = null
                if (!bodyStr.isNullOrEmpty()) {
                    try {
                        val json = JSONObject(bodyStr)
                        // A "status" field in the body overrides the HTTP code: HTTP 200 with
                        // status 401 makes respCode 401 and the upload reports failure.
                        val statusInJson = json.optInt("status", respCode)
                        respCode = statusInJson
                        val daten = json.optJSONObject("daten")
                        if (daten != null) {
                            typeInBody = daten.optString("type", null)
                            pathInBody = daten.optString("path", null)
                        }
                    } catch (e: Exception) {
                        Log.w("PhotoDialogs", "parse upload response failed: ${e.message}")
                    }
                }
                // Logging only; the UI outcome below depends on respCode and the returned path,
                // not on response.isSuccessful.
                if (response.isSuccessful && respCode == 200) {
                    Log.d("PhotoDialogs", "uploadUserImage success, body=$bodyStr")
                } else {
                    Log.e("PhotoDialogs", "uploadUserImage failed: code=${response.code}, body=$bodyStr")
                }
                // Safe to close here because the body was already read into bodyStr.
                response.close()

                (context as? FragmentActivity)?.let { act ->
                    act.runOnUiThread {
                        dismissUploadDialog()
                        // Success needs status 200 and a non-empty "path" from "daten"; anything
                        // else shows the failure toast and keeps the activity open.
                        if (respCode == 200 && !pathInBody.isNullOrEmpty()) {
                            // 根据 op 决定本地占位存储的 type，op 未对应时使用接口返回的 type
                            val actualType = when (op) {
                                1 -> "avatar"
                                2 -> "background"
                                else -> typeInBody
                            } ?: typeInBody

                            if (actualType != null) {
                                updateLocalProfileImagePlaceholder(act, actualType, pathInBody!!)
                            }
                            Toast.makeText(act, "上传完成", Toast.LENGTH_SHORT).show()
                            // After notifying in-process listeners and broadcasting a reload, the
                            // hosting activity finishes, which also ends the crop dialog.
                            ProfileUpdateCenter.notifyProfileUpdated()
                            act.sendBroadcast(Intent("com.seltanix.rongle.ACTION_PROFILE_RELOAD"))
                            act.finish()
                        } else {
                            Toast.makeText(act, "上传失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Deletion happens on the callback thread right after posting UI work, whatever
                // the outcome.
                try { imageFile.delete() } catch (t: Throwable) {}
            }
        })
    }

    // 简单的带进度 RequestBody 包装
    private class ProgressRequestBody(private val delegate: RequestBody, private val onProgress: (uploaded: Long, total: Long) -> Unit) : RequestBody() {
        /**
         * Passes the content type and length through, so the wrapper sends the same headers as the
         * multipart body it wraps.
         */
        override fun contentType(): MediaType? = delegate.contentType()
        /**
         * -1 means unknown length, which makes the progress percentage stay at 0.
         */
        override fun contentLength(): Long = try { delegate.contentLength() } catch (e: IOException) { -1L }
        /**
         * Each call builds a fresh counting sink, so a repeated write starts counting from zero
         * again.
         */
        override fun writeTo(sink: BufferedSink) {
            // 统计已写出的字节数并回调进度
            val countingSink = object : ForwardingSink(sink) {
                private var bytesWritten: Long = 0
                private var totalBytes: Long = 0
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    // The total is fetched on the first write; if it is unknown it stays
                    // non-positive and is asked again on each write.
                    if (totalBytes <= 0) totalBytes = this@ProgressRequestBody.contentLength()
                    bytesWritten += byteCount
                    // Reported once per chunk that reaches the underlying sink, not per byte.
                    onProgress(bytesWritten, totalBytes)
                }
            }
            // The delegate writes into a buffer over the counting sink; flushing sends the
            // remaining buffered bytes so the last progress report reaches the total.
            val bufferedSink = countingSink.buffer()
            delegate.writeTo(bufferedSink)
            bufferedSink.flush()
        }
    }

    /**
     * 根据 PhotoView 当前显示区域和裁剪框位置，直接从 PhotoView 捕获屏幕裁剪。
     */
    private fun createCroppedImageFile(activity: FragmentActivity, photoView: View?, cropFrame: View?): File? {
        // The result has the view's on-screen pixel resolution, not the source image's, because it
        // crops a drawing of the view.
        if (photoView == null || cropFrame == null) return null
        val pvW = photoView.width
        val pvH = photoView.height
        if (pvW <= 0 || pvH <= 0) {
            Log.e("PhotoDialogs", "Invalid photoView size: w=$pvW, h=$pvH")
            return null
        }

        // 先将 PhotoView 整体绘制到 Bitmap，确保与当前缩放/旋转完全一致
        val pvBitmap: Bitmap = try {
            // A full-view ARGB_8888 copy, for example 1080x1680x4 bytes, about 7 MB, freed right
            // after cropping.
            val bmp = Bitmap.createBitmap(pvW, pvH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            photoView.draw(canvas)
            bmp
        } catch (e: Exception) {
            Log.e("PhotoDialogs", "Create photo bitmap failed: ${e.message}")
            return null
        }

        // 计算裁剪框在 PhotoView 内的坐标
        val pvLoc = IntArray(2)
        val cfLoc = IntArray(2)
        // Both positions are in screen coordinates, so their difference is the frame's offset in
        // the view: view at (0,100), frame at (60,400) gives left 60, top 300.
        photoView.getLocationOnScreen(pvLoc)
        cropFrame.getLocationOnScreen(cfLoc)
        val left = (cfLoc[0] - pvLoc[0]).coerceAtLeast(0)
        val top = (cfLoc[1] - pvLoc[1]).coerceAtLeast(0)
        // Clamped to the bitmap, for example left 60 plus width 960 in a 1080-wide view gives
        // right 1020.
        val right = (left + cropFrame.width).coerceAtMost(pvBitmap.width)
        val bottom = (top + cropFrame.height).coerceAtMost(pvBitmap.height)
        val cropW = right - left
        val cropH = bottom - top
        // A frame lying outside the view yields a non-positive size and no file.
        if (cropW <= 0 || cropH <= 0) {
            Log.e("PhotoDialogs", "Invalid crop rect: l=$left,t=$top,r=$right,b=$bottom, pv=${pvBitmap.width}x${pvBitmap.height}")
            try { pvBitmap.recycle() } catch (t: Throwable) {}
            return null
        }

        // 从截图中裁剪
        val cropped = try {
            Bitmap.createBitmap(pvBitmap, left, top, cropW, cropH)
        } catch (e: Exception) {
            Log.e("PhotoDialogs", "Crop bitmap failed: ${e.message}")
            try { pvBitmap.recycle() } catch (t: Throwable) {}
            return null
        }
        // The full capture is no longer needed once the cropped copy exists.
        try { pvBitmap.recycle() } catch (t: Throwable) {}

        // Uses the app's external files folder, or internal storage when that returns null.
        val dir = activity.getExternalFilesDir("avatar_crop") ?: activity.filesDir
        if (!dir.exists()) dir.mkdirs()
        // A timestamp keeps repeated crops from overwriting each other.
        val outFile = File(dir, "crop_${System.currentTimeMillis()}.png")
        return try {
            // PNG is lossless, so the quality value 80 has no effect.
            FileOutputStream(outFile).use { fos ->
                cropped.compress(Bitmap.CompressFormat.PNG, 80, fos)
                fos.flush()
            }
            try { cropped.recycle() } catch (t: Throwable) {}
            // An empty or missing file counts as failure and is deleted.
            if (outFile.exists() && outFile.length() > 0) outFile else {
                try { outFile.delete() } catch (t: Throwable) {}
                null
            }
        } catch (e: Exception) {
            Log.e("PhotoDialogs", "createCroppedImageFile failed: ${e.message}")
            try { outFile.delete() } catch (t: Throwable) {}
            try { cropped.recycle() } catch (t: Throwable) {}
            null
        }
    }

    /**
     * 计算基础缩放：让缩放后的图片至少覆盖裁剪框，避免裁剪时出现空白区域。
     */
    private fun computeBaseScaleToCoverFrame(photoView: PhotoView, cropFrame: View): Float {
        // Returns a PhotoView scale level; with no image loaded yet it falls back to the view's
        // minimum scale.
        val drawable = photoView.drawable ?: return photoView.minimumScale
        val dw = drawable.intrinsicWidth
        val dh = drawable.intrinsicHeight
        if (dw <= 0 || dh <= 0) return photoView.minimumScale

        val minScale = photoView.minimumScale
        // Resets to the minimum scale first, so the measured rectangle is the image at that level
        // and the ratios below multiply it.
        try { photoView.setScale(minScale, false) } catch (t: Throwable) {}

        val rect = getDisplayRect(photoView) ?: return minScale
        val frameW = cropFrame.width.toFloat().coerceAtLeast(1f)
        val frameH = cropFrame.height.toFloat().coerceAtLeast(1f)
        val imageW = rect.width().coerceAtLeast(1f)
        val imageH = rect.height().coerceAtLeast(1f)
        val viewW = photoView.width.toFloat().coerceAtLeast(1f)
        val viewH = photoView.height.toFloat().coerceAtLeast(1f)

        // The zoom factor at which the image is at least as wide and as tall as the frame, never
        // below 1.
        val coverScale = maxOf(frameW / imageW, frameH / imageH, 1f)
        // The image must also exceed the whole view by one pixel in each direction. Example: view
        // 1080x1900, fitted image 1080x608, frame 960x960 gives 0.889, 1.579, 1.0009 and 1901/608
        // = 3.127, so 3.127 wins.
        val needCover = maxOf(coverScale, (viewW + 1f) / imageW, (viewH + 1f) / imageH, 1f)
        // A 1% margin keeps rounding from leaving a sub-pixel gap; the example gives minScale
        // times 3.158.
        return (minScale * needCover) * 1.01f
    }

    /**
     * 获取当前变换后图片的显示矩形。
     */
    private fun getDisplayRect(photoView: PhotoView): RectF? {
        val drawable = photoView.drawable ?: return null
        val dw = drawable.intrinsicWidth
        val dh = drawable.intrinsicHeight
        if (dw <= 0 || dh <= 0) return null
        val rect = RectF(0f, 0f, dw.toFloat(), dh.toFloat())
        // Mapping the intrinsic bounds through the current image matrix gives the image's position
        // and size on the view in pixels.
        photoView.imageMatrix.mapRect(rect)
        return rect
    }

    /**
     * 将新的头像/背景路径写回本地存储的用户信息。
     */
    private fun updateLocalProfileImagePlaceholder(context: Context, type: String, path: String) {
        try {
            val prefs = context.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
            // No stored profile, or a decryption returning null, leaves storage unchanged.
            val raw = prefs.getString("raw", null) ?: return
            val decrypted = EnigmaMage.decrypt(raw) ?: return
            val json = JSONObject(decrypted)

            val daten = if (json.has("daten") && !json.isNull("daten")) {
                json.getJSONObject("daten")
            } else {
                // Missing "daten" or "user" objects are created so the new URL always has
                // somewhere to go.
                JSONObject().also { json.put("daten", it) }
            }

            val user = if (daten.has("user") && !daten.isNull("user")) {
                daten.getJSONObject("user")
            } else {
                JSONObject().also { daten.put("user", it) }
            }

            // Only "avatar" and "background" are written; any other type returns without saving.
            when (type) {
                "avatar" -> user.put("avatar_url", path)
                "background" -> user.put("background_url", path)
                else -> return
            }

            val updatedRaw = EnigmaMage.encrypt(json.toString()) ?: return
            // apply writes in the background; the in-memory preferences see the new value at once.
            prefs.edit().putString("raw", updatedRaw).apply()
        } catch (e: Exception) {
            Log.w("PhotoDialogs", "updateLocalProfileImagePlaceholder failed: ${e.message}")
        }
    }

    /**
     * Reuses the dialog only when it belongs to this activity; one from another activity is
     * dismissed and rebuilt. The finishing checks before and after building keep show from running
     * on a dead activity.
     */
    private fun showDetectionDialog(activity: FragmentActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (detectionDialog?.context != activity) {
            detectionDialog?.dismiss()
            detectionDialog = null
        }
        if (detectionDialog == null) {
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null)
            // Uses the same loading layout as the upload dialog, with a different title.
            dialogView.findViewById<TextView?>(R.id.tv_title)?.text = "请求中..."
            detectionDialog = MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        }
        if (activity.isFinishing || activity.isDestroyed) return
        detectionDialog?.show()
        // Sized after show, with a transparent window background, so only the layout's own content
        // appears in a 150 dp square.
        detectionDialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            val sizePx = (150 * activity.resources.displayMetrics.density).toInt()
            window.setLayout(sizePx, sizePx)
        }
    }

    private fun dismissDetectionDialog() {
        // Clearing the field makes the next show build a new dialog.
        detectionDialog?.dismiss()
        detectionDialog = null
    }

    private fun showUploadDialog(activity: FragmentActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (uploadDialog?.context != activity) {
            uploadDialog?.dismiss()
            uploadDialog = null
        }
        if (uploadDialog == null) {
            val view = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null)
            // The TextView is kept so progress callbacks can change the title; the initial text is
            // 0%.
            uploadProgressText = view.findViewById<TextView?>(R.id.tv_title)
            uploadProgressText?.text = "进度0%"
            uploadDialog = MaterialAlertDialogBuilder(activity)
                .setView(view)
                .setCancelable(false)
                .create()
        }
        if (activity.isFinishing || activity.isDestroyed) return
        uploadDialog?.show()
        uploadDialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            val sizePx = (150 * activity.resources.displayMetrics.density).toInt()
            window.setLayout(sizePx, sizePx)
        }
    }

    /**
     * Clearing the TextView turns progress updates that arrive after dismissal into no-ops.
     */
    private fun dismissUploadDialog() {
        uploadDialog?.dismiss()
        uploadDialog = null
        uploadProgressText = null
    }

    private fun updateUploadProgress(activity: FragmentActivity, percent: Int) {
        // The field is read when the posted runnable runs, so it picks up a dismissal that
        // happened in between.
        activity.runOnUiThread {
            uploadProgressText?.text = "进度${percent}%"
        }
    }
}
