/*
 * Shows an app-update prompt in a bottom sheet built from a response object, and downloads,
 * announces and installs the new APK. revealTheGift inflates the layout, fills in the version and
 * content text, and wires three cards: ignore (closes the sheet unless the update is forced), copy
 * link, and download. The download card passes the URL to downloadApkWithProgress, which streams
 * the file on a new thread and invokes its callbacks on that thread, so every callback posts to
 * the main looper before it touches views. One notification ID and one builder are shared by the
 * start, success and error branches, so each notify replaces the previous notification. After a
 * successful download, both the card and its label are rebound to installApk.
 */
package com.seltanix.rongle.util

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.seltanix.rongle.R
import com.seltanix.rongle.widget.BottomSheetDialog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object MainDialogs {

    /**
     * Every notify call uses this ID, so the progress, finished and failed notifications replace
     * one another instead of stacking.
     */
    private const val UPDATE_NOTIFICATION_ID = 1001
    /**
     * Shared by ensureUpdateNotificationChannel and the builder, so the notification is posted
     * into the channel created just before it.
     */
    private const val UPDATE_NOTIFICATION_CHANNEL_ID = "update_download_channel"

    /**
     * All state, including the URL, versions, builder and enabled flag, lives in the closures of
     * this one call, so each dialog shown keeps its own download state.
     */
    fun revealTheGift(activity: FragmentActivity, response: UpdatePublishResponse) {
        val context = activity
        // Title and message are empty because all visible text comes from the custom layout filled
        // in onLayoutInflated.
        BottomSheetDialog.newInstance("", "").apply {
            setDisableClose(true).setDisableDrag(true)
            setCustomLayout(R.layout.father_dialog_ui)
            setActionListener(object : BottomSheetDialog.OnBottomSheetActionListener {
                @SuppressLint("UseKtx")
                override fun onLayoutInflated(inflatedView: View) {
                    // 注入子布局
                    val vs = inflatedView.findViewById<ViewStub>(R.id.vs)
                    // layoutResource must be set before inflate(), and a ViewStub can be inflated
                    // only once, so this code must run a single time per inflated view.
                    vs.layoutResource = R.layout.update_dialog
                    vs.inflate()

                    // 获取背景卡片并设置圆角
                    val cardMain = inflatedView.findViewById<MaterialCardView>(R.id.card_main)
                    // dpToPx multiplies by screen density, so 20dp becomes 60px at density 3.0.
                    // The top corners are rounded and the bottom corners are left square.
                    val topLeft = 20f.dpToPx(inflatedView.context)
                    val topRight = 20f.dpToPx(inflatedView.context)
                    val bottomRight = 0f.dpToPx(inflatedView.context)
                    val bottomLeft = 0f.dpToPx(inflatedView.context)
                    cardMain?.let { card ->
                        val shapeModel = card.shapeAppearanceModel
                            .toBuilder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, topLeft)
                            .setTopRightCorner(CornerFamily.ROUNDED, topRight)
                            .setBottomRightCorner(CornerFamily.ROUNDED, bottomRight)
                            .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeft)
                            .build()
                        card.shapeAppearanceModel = shapeModel
                    }

                    // ---- 根据 response 动态填充内容 ----
                    val tvVersion = inflatedView.findViewById<TextView>(R.id.tv_version_info)
                    val tvUpdateContent = inflatedView.findViewById<TextView>(R.id.tv_update_content)
                    val tvDown = inflatedView.findViewById<TextView>(R.id.tv_down)

                    val data = response.daten
                    val updateInfo = data?.update_info

                    // Falls back from current_version to app_info.app_version, then to an empty
                    // string, so later code never sees null.
                    val currentVersion =
                        data?.current_version
                            ?: data?.app_info?.app_version
                            ?: ""
                    // When no new_version is given, this uses app_version and then currentVersion,
                    // so the label can show the same version on both sides.
                    val newVersion =
                        updateInfo?.new_version
                            ?: data?.app_info?.app_version
                            ?: currentVersion
                    val updateContent = updateInfo?.update_content.orEmpty()
                    // Accepts a number or a boolean. 1 or true means forced, while 2, "1" as a
                    // string, or null all give false.
                    val forceUpdateFlag = when (val fu = data?.force_update) {
                        is Number -> fu.toInt() == 1
                        is Boolean -> fu
                        else -> false
                    }
                    val downloadUrl = updateInfo?.download_url.orEmpty()

                    // With current "1.0" and new "1.1" the label reads "1.0 —> 1.1". With a blank
                    // current version, only "1.1" is shown.
                    tvVersion?.text = if (currentVersion.isNotBlank()) {
                        "$currentVersion —> $newVersion"
                    } else {
                        newVersion
                    }
                    // Blank or missing content shows the placeholder "更新内容" instead of an empty
                    // text view.
                    tvUpdateContent?.text = updateContent.ifBlank { "更新内容" }

                    // 三个按钮卡片
                    val cardIgnore = inflatedView.findViewById<MaterialCardView>(R.id.card_ignore)
                    val cardCopy = inflatedView.findViewById<MaterialCardView>(R.id.card_copy)
                    val cardDown = inflatedView.findViewById<MaterialCardView>(R.id.card_down)

                    val isForceUpdate = forceUpdateFlag

                    // 根据强制更新标记控制「忽略此版本」按钮
                    if (isForceUpdate) {
                        // When the update is forced, the ignore card is dimmed and disabled and
                        // gets no click listener, so there is no path to closeDialog from this
                        // card.
                        cardIgnore?.let { card ->
                            card.isEnabled = false
                            card.alpha = 0.4f
                        }
                    } else {
                        cardIgnore?.setOnClickListener {
                            // 忽略：仅关闭弹窗
                            Log.d("UpdateDialog", "Ignore clicked: current=$currentVersion, new=$newVersion")
                            closeDialog()
                        }
                    }

                    // 复制下载链接：与下载按钮使用同一地址
                    cardCopy?.setOnClickListener {
                        Log.d("UpdateDialog", "Copy link clicked: url=$downloadUrl")
                        // The copy and download buttons read the same downloadUrl, so a blank URL
                        // is reported here with a toast and nothing is copied.
                        if (downloadUrl.isBlank()) {
                            Toast.makeText(activity, "暂无可复制的下载链接", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        // The safe cast turns a missing clipboard service into null, which is
                        // reported to the user instead of throwing.
                        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        if (cm == null) {
                            Toast.makeText(activity, "复制失败，请稍后重试", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        val clip = ClipData.newPlainText("update_download_url", downloadUrl)
                        cm.setPrimaryClip(clip)
                        Toast.makeText(activity, "下载链接已复制", Toast.LENGTH_SHORT).show()
                    }

                    // 下载/立即安装：仅在下载成功后替换为安装逻辑
                    cardDown?.setOnClickListener {
                        Log.d("UpdateDialog", "Download clicked: url=$downloadUrl")
                        if (downloadUrl.isBlank()) {
                            Log.w("UpdateDialog", "downloadUrl is blank, skip download")
                            return@setOnClickListener
                        }

                        // Disabling the card blocks a second tap from starting a parallel download
                        // into the same file while this one runs.
                        cardDown.isEnabled = false
                        val mainHandler = Handler(Looper.getMainLooper())
                        // If the server sends no content length, no progress callback fires and
                        // this text stays at 0% until the download completes or fails.
                        tvDown?.text = "正在更新中0%"

                        // 准备通知（仅在通知已开启时显示）
                        val notificationManagerCompat = NotificationManagerCompat.from(activity)
                        // Checked once when the download starts. The success and error branches
                        // reuse this value and do not check again.
                        var notificationsEnabled = notificationManagerCompat.areNotificationsEnabled()
                        var notificationBuilder: NotificationCompat.Builder? = null

                        if (!notificationsEnabled) {
                            Toast.makeText(
                                activity,
                                "通知未开启，无法在后台显示下载进度，请在系统设置中打开通知权限后重试",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // Creating a channel with an existing ID does not change its settings,
                            // so calling this on every download is harmless.
                            ensureUpdateNotificationChannel(context)
                            notificationBuilder = NotificationCompat.Builder(
                                activity,
                                UPDATE_NOTIFICATION_CHANNEL_ID
                            )
                                .setSmallIcon(R.drawable.rongle_icon)
                                .setContentTitle("版本更新")
                                .setContentText("正在下载新版本，切到后台也会继续")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setPriority(NotificationCompat.PRIORITY_LOW)

                            notificationManagerCompat.notify(
                                UPDATE_NOTIFICATION_ID,
                                notificationBuilder.build()
                            )
                        }

                        // fileName contains the raw newVersion, so downloadApkWithProgress checks
                        // that it resolves inside its base directory before writing.
                        downloadApkWithProgress(
                            context = activity,
                            url = downloadUrl,
                            fileName = "update_${newVersion}.apk",
                            onProgress = { progress ->
                                mainHandler.post {
                                    // Posted because onProgress runs on the download thread, and
                                    // views may only be changed on the main thread.
                                    tvDown?.text = "正在更新中$progress%"
                                }
                            },
                            onCompleted = { file ->
                                mainHandler.post {
                                    Log.d("UpdateDialog", "Download success: ${file.absolutePath}")
                                    tvDown?.text = "安装"
                                    // The card is enabled again, but its listener is replaced
                                    // below, so from now on a tap installs instead of downloading
                                    // again.
                                    cardDown.isEnabled = true

                                    // 更新通知为完成状态并点击后触发安装
                                    if (notificationsEnabled && notificationBuilder != null) {
                                        // Builds the same install intent as installApk so that
                                        // tapping the notification opens the installer even after
                                        // the dialog is gone.
                                        val installIntent = Intent(Intent.ACTION_VIEW).apply {
                                            val contentUri = FileProvider.getUriForFile(
                                                activity,
                                                "com.seltanix.rongle.fileprovider",
                                                file
                                            )
                                            setDataAndType(
                                                contentUri,
                                                "application/vnd.android.package-archive"
                                            )
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        }
                                        // FLAG_IMMUTABLE is required for PendingIntents on recent
                                        // Android versions. With request code 0 and
                                        // FLAG_UPDATE_CURRENT, a later download updates this same
                                        // PendingIntent instead of creating a new one.
                                        val pendingIntent = PendingIntent.getActivity(
                                            activity,
                                            0,
                                            installIntent,
                                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                        )

                                        // Reuses the builder from the start of the download, so
                                        // this post changes the ongoing notification into a
                                        // dismissible one with the same ID.
                                        notificationBuilder
                                            .setContentText("下载完成，点击安装新版本")
                                            .setOngoing(false)
                                            .setAutoCancel(true)
                                            .setContentIntent(pendingIntent)

                                        notificationManagerCompat.notify(
                                            UPDATE_NOTIFICATION_ID,
                                            notificationBuilder.build()
                                        )
                                    }

                                    // Replaces the download listener. Without this, tapping "安装"
                                    // would start the download again.
                                    cardDown.setOnClickListener {
                                        Toast.makeText(activity, "正在打开安装程序…", Toast.LENGTH_SHORT).show()
                                        installApk(activity, file)
                                    }
                                    // The label gets its own listener because taps on the TextView
                                    // may not reach the card underneath.
                                    tvDown?.setOnClickListener {
                                        Toast.makeText(activity, "正在打开安装程序…", Toast.LENGTH_SHORT).show()
                                        installApk(activity, file)
                                    }
                                }
                            },
                            onError = { e ->
                                mainHandler.post {
                                    Log.e("UpdateDialog", "Download error: ${e.message}", e)
                                    // 本次失败后恢复按钮状态，允许用户重试
                                    tvDown?.text = "下载失败"
                                    // The original download listener is kept, so a tap after a
                                    // failure starts a fresh download that overwrites the partial
                                    // file.
                                    cardDown.isEnabled = true

                                    if (notificationsEnabled && notificationBuilder != null) {
                                        notificationBuilder.setContentText("下载失败")
                                            .setOngoing(false)
                                            .setAutoCancel(true)
                                        notificationManagerCompat.notify(
                                            UPDATE_NOTIFICATION_ID,
                                            notificationBuilder.build()
                                        )
                                    }
                                }
                            }
                        )
                    }
                }

                override fun onDismissed() {}
            })
            // Runs after the listener is set, so onLayoutInflated is already attached when the
            // sheet inflates its layout.
            showDialog(activity.supportFragmentManager, "revealTheGift")
        }
    }

    /**
     * Returns without doing anything if the notification service is unavailable. The channel uses
     * low importance to match the builder's PRIORITY_LOW, so progress updates do not make a sound.
     */
    private fun ensureUpdateNotificationChannel(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return

        val channel = NotificationChannel(
            UPDATE_NOTIFICATION_CHANNEL_ID,
            "版本更新下载",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            enableLights(false)
            enableVibration(false)
            lightColor = Color.BLUE
            setShowBadge(false)
            description = "应用版本更新下载进度通知"
        }
        // Only the first call with this ID creates the channel. Later calls leave the user's
        // settings for it unchanged.
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 触发安装 APK
     */
    private fun installApk(context: Context, apkFile: File) {
        try {
            // The authority must match the one declared for the FileProvider. Otherwise
            // getUriForFile throws, and the catch below shows a toast instead.
            val apkUri = FileProvider.getUriForFile(
                context,
                "com.seltanix.rongle.fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_ACTIVITY_NEW_TASK lets this start from any Context. The read-URI grant lets the
            // installer open the content URI.
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("UpdateDialog", "installApk error: ${e.message}", e)
            Toast.makeText(context, "无法打开安装程序，请检查安装来源权限", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 使用 OkHttp 下载 APK，并回调百分比
     */
    private fun downloadApkWithProgress(
        context: Context,
        url: String,
        fileName: String,
        onProgress: (Int) -> Unit,
        onCompleted: (File) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // A new client is built for each download, and the call runs synchronously on the thread
        // started below.
        val client = OkHttpClient.Builder().build()
        val request = Request.Builder().url(url).build()

        // 在单独线程中执行网络请求，避免阻塞主线程
        Thread {
            var response: Response? = null
            try {
                // execute() blocks, which is why it runs on this thread. Any exception, including
                // a non-2xx response, goes to onError.
                response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    throw IOException("Unexpected code $response")
                }

                val body = response.body ?: throw IOException("Empty body")
                // Returns -1 when the length is unknown. That case skips progress reporting.
                val totalLength = body.contentLength()
                val inputStream = body.byteStream()

                // Uses the app's external files folder when it is available and falls back to
                // internal storage. Neither location needs a storage permission.
                val baseDir = context.getExternalFilesDir("update_file") ?: context.filesDir
                if (!baseDir.exists()) {
                    baseDir.mkdirs()
                }
                val targetFile = File(baseDir, fileName)
                // The trailing separator stops a sibling folder whose name starts with the base
                // name from passing the prefix check. For example, "update_file2/x.apk" does not
                // start with "update_file/".
                val basePath = baseDir.canonicalPath + File.separator
                if (!targetFile.canonicalPath.startsWith(basePath)) {
                    throw IOException("Invalid file name: $fileName")
                }

                // An existing file with the same name is truncated and overwritten.
                val outputStream = FileOutputStream(targetFile)
                inputStream.use { input ->
                    outputStream.use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var bytesRead: Int
                        var total: Long = 0
                        var lastProgress = -1

                        // Copies in 8 KB chunks until read returns -1 at end of stream.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            total += bytesRead

                            if (totalLength > 0) {
                                // For example, 512000 of 2048000 bytes gives 25. Progress is
                                // reported only when the whole percent changes, so the callback
                                // fires at most about 101 times.
                                val progress = (total * 100 / totalLength).toInt()
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    onProgress(progress.coerceIn(0, 100))
                                }
                            }
                        }
                    }
                }

                // Called only after both streams are closed by use, so the file is complete before
                // anyone tries to install it.
                onCompleted(targetFile)
            } catch (e: Throwable) {
                onError(e)
            } finally {
                // Wrapped in runCatching so a failure while closing cannot escape the thread after
                // onCompleted or onError has already run.
                runCatching { response?.close() }
            }
        }.start()
    }
}
