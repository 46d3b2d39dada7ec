package com.seltanix.rongle.util

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

/**
 * 存储权限：Android 11 起为「全部文件访问」（打开系统设置页，返回后再检查），更早的版本为读写外部存储的运行时权限。
 * 回调都在主线程执行。
 */
object StoragePermissionUtil {

    private val requestSeq = AtomicInteger()

    fun ensureAllFilesAccess(activity: FragmentActivity, onGranted: () -> Unit, onDenied: () -> Unit) {
        if (hasAccess(activity)) {
            onGranted()
            return
        }
        val key = "storage_permission_${requestSeq.incrementAndGet()}"
        val registry = activity.activityResultRegistry
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var launcher: ActivityResultLauncher<Intent>? = null
            launcher = registry.register(key, ActivityResultContracts.StartActivityForResult()) {
                launcher?.unregister()
                if (hasAccess(activity)) onGranted() else onDenied()
            }
            try {
                launcher.launch(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${activity.packageName}"))
                )
            } catch (_: ActivityNotFoundException) {
                launcher.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else {
            var launcher: ActivityResultLauncher<Array<String>>? = null
            launcher = registry.register(key, ActivityResultContracts.RequestMultiplePermissions()) {
                launcher?.unregister()
                if (hasAccess(activity)) onGranted() else onDenied()
            }
            launcher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    private fun hasAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }
}
