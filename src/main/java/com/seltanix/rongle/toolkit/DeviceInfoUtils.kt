package com.seltanix.rongle.toolkit

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * 设备信息：厂商、型号、Android ID 与由它们算出的设备指纹。
 * 登录页打开时 [saveDeviceFreezeInfo] 把首次读到的信息固定保存，之后 getD0..getD3 都读这份，指纹保持不变。
 */
object DeviceInfoUtils {

    private const val PREFS = "device_freeze_info"

    data class DeviceInfo(
        val manufacturer: String,
        val model: String,
        val androidId: String,
        val deviceFingerprint: String
    )

    @SuppressLint("HardwareIds")
    fun getDeviceInfo(context: Context): DeviceInfo {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val raw = listOf(manufacturer, model, androidId, Build.BRAND, Build.DEVICE, Build.FINGERPRINT).joinToString("|")
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return DeviceInfo(manufacturer, model, androidId, fingerprint)
    }

    /** 仅在尚未保存时写入，已保存的信息不会被覆盖。 */
    fun saveDeviceFreezeInfo(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (sp.contains("d3")) return
        val info = getDeviceInfo(context)
        sp.edit()
            .putString("d0", info.model)
            .putString("d1", info.manufacturer)
            .putString("d2", info.androidId)
            .putString("d3", info.deviceFingerprint)
            .apply()
    }

    /** 型号 */
    fun getD0(context: Context): String = frozen(context, "d0") { it.model }

    /** 厂商 */
    fun getD1(context: Context): String = frozen(context, "d1") { it.manufacturer }

    /** Android ID */
    fun getD2(context: Context): String = frozen(context, "d2") { it.androidId }

    /** 设备指纹 */
    fun getD3(context: Context): String = frozen(context, "d3") { it.deviceFingerprint }

    private fun frozen(context: Context, key: String, live: (DeviceInfo) -> String): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
            ?: live(getDeviceInfo(context))
}
