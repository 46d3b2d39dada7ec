package com.seltanix.rongle.util

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest

/**
 * 本地累计听歌时长（分钟），按当前登录用户（sponsor_config 的 id）分开保存，尚未上传的部分。
 * 分钟数经 [EnigmaMage] 加密存于 flash_moment.xml，其摘要存于 dress.xml；
 * 上传成功后 Comethod 删除这两个文件，累计从 0 重新开始。
 */
object SecurePlaytimeManager {

    private const val VALUE_PREFS = "flash_moment"
    private const val DIGEST_PREFS = "dress"

    @Synchronized
    fun addListeningMinutes(context: Context, minutes: Int) {
        val (current, valid) = safeReadTotalMinutes(context)
        // 校验失败的记录不再累加，从本次分钟数重新计
        val total = (if (valid) current else 0L) + minutes
        val key = userKey(context)
        val value = EnigmaMage.encrypt("$key:$total")
        prefs(context, VALUE_PREFS).edit().putString(key, value).commit()
        prefs(context, DIGEST_PREFS).edit().putString(key, digest(value)).commit()
    }

    /**
     * 返回 (分钟数, 校验是否通过)。没有记录时为 (0, true)。
     */
    @Synchronized
    fun safeReadTotalMinutes(context: Context): Pair<Long, Boolean> {
        val key = userKey(context)
        val value = prefs(context, VALUE_PREFS).getString(key, null)
        val sum = prefs(context, DIGEST_PREFS).getString(key, null)
        if (value == null && sum == null) return 0L to true
        if (value == null || sum != digest(value)) return 0L to false
        val plain = try { EnigmaMage.decrypt(value) } catch (_: Exception) { return 0L to false }
        val minutes = plain.removePrefix("$key:").takeIf { it != plain }?.toLongOrNull()
        return if (minutes == null || minutes < 0) 0L to false else minutes to true
    }

    @Synchronized
    fun clearAll(context: Context) {
        prefs(context, VALUE_PREFS).edit().clear().commit()
        prefs(context, DIGEST_PREFS).edit().clear().commit()
    }

    private fun userKey(context: Context): String =
        context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE).getString("id", null)
            ?.let { digest(it).take(16) } ?: "guest"

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** 文件被外部删除后，内存中的 SharedPreferences 仍是旧值，此时一并清空。 */
    private fun prefs(context: Context, name: String): SharedPreferences {
        val sp = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        val file = File(context.applicationInfo.dataDir, "shared_prefs/$name.xml")
        if (!file.exists() && sp.all.isNotEmpty()) sp.edit().clear().commit()
        return sp
    }
}
