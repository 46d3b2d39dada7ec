/*
 * Stores the app's user settings in one private SharedPreferences file and reads them back through
 * typed getters and setters. Every accessor reopens the file by name through prefs(), and the
 * object keeps no state of its own beyond constants. initDefaults seeds only the keys that are
 * missing, so it can run on every start without overwriting choices. Every write is a separate
 * apply(), except initDefaults and resetSleepTimerState, which batch theirs. The mobile-data
 * consent is a stored day string that counts only while it equals the current day.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.random.Random

object AppSettingsManager {
  /**
   * Every read and write goes through this file name, so renaming it would leave all previously
   * saved values unread.
   */
  private const val PREF_NAME = "app_setting"

  // keys
  const val KEY_CACHE = "cache"
  const val KEY_PLAY_MODE = "play_mode"
  const val KEY_COVER_CONFIG = "cover_config"
  const val KEY_COOLME_Q0 = "coolme_q0"
  const val KEY_CLOUD_Q0 = "cloud_q0"
  const val KEY_COOLME_Q1 = "coolme_q1"
  const val KEY_CLOUD_Q1 = "cloud_q1"
  const val KEY_PLAYED_LIST_MODE = "played_list_mode"
  const val KEY_THEME_COLOR = "theme_color"
  const val KEY_FRAGMENT_ANIM_MODE = "anim_mode"
  const val KEY_FRAGMENT_ANIM_RANDOM_PICK = "anim_random_pick"
  const val KEY_PLAYBACK_SPEED = "playback_speed"
  const val KEY_DISABLE_VIBRATION = "disable_vibration"
  const val KEY_FLOATING_LYRICS_ENABLED = "floating_lyrics_enabled"
  const val KEY_ALLOW_CONCURRENT_PLAYBACK = "allow_concurrent_playback"
  const val KEY_SKIP_START_SCREEN = "skip_start_screen"
  const val KEY_SLEEP_TIMER_ENABLED = "sleep_timer_enabled"
  const val KEY_SLEEP_TIMER_UNTIL_END = "sleep_timer_until_end"
  const val KEY_SLEEP_TIMER_DURATION_MS = "sleep_timer_duration_ms"
  const val KEY_SLEEP_TIMER_EXIT_APP = "sleep_timer_exit_app"
  const val KEY_MOBILE_PLAY_WARNING_ENABLED = "mobile_play_warning_enabled"
  const val KEY_MOBILE_PLAY_ACCEPTED_DATE = "mobile_play_accepted_date" // 年月日 yyyyMMdd
  const val KEY_QUALITY_SIZE_INFO_ENABLED = "quality_size_info_enabled"

  // defaults
  private const val DEFAULT_INT = 0
  /**
   * Both quality slots, Q0 and Q1, share this default, and so do the cloud slots below.
   */
  private const val DEFAULT_COOLME_Q = "128kmp3"
  private const val DEFAULT_CLOUD_Q = "standard"
  /**
   * Evaluates to 1. Only initDefaults writes it, when the key is absent; getCoverConfig falls back
   * to DEFAULT_INT, so once seeded the stored value decides.
   */
  private const val DEFAULT_COVER_CONFIG = DEFAULT_INT + 1
  private const val DEFAULT_FRAGMENT_ANIM_MODE = DEFAULT_INT
  private const val DEFAULT_FRAGMENT_ANIM_RANDOM_PICK = DEFAULT_INT
  private const val DEFAULT_PLAYBACK_SPEED = 1.0f
  private const val DEFAULT_DISABLE_VIBRATION = false
  private const val DEFAULT_FLOATING_LYRICS_ENABLED = false
  private const val DEFAULT_ALLOW_CONCURRENT_PLAYBACK = false
  private const val DEFAULT_SKIP_START_SCREEN = false
  private const val DEFAULT_SLEEP_TIMER_ENABLED = false
  private const val DEFAULT_SLEEP_TIMER_UNTIL_END = false
  private const val DEFAULT_SLEEP_TIMER_DURATION_MS = 0L
  private const val DEFAULT_SLEEP_TIMER_EXIT_APP = false
  private const val DEFAULT_MOBILE_PLAY_WARNING_ENABLED = true
  private const val DEFAULT_QUALITY_SIZE_INFO_ENABLED = false

  /**
   * Each key is written only when prefs.contains reports it absent, so existing user values are
   * never replaced. The accepted-date key is not seeded, so it stays absent until
   * markMobilePlayAcceptedToday runs.
   */
  fun initDefaults(context: Context) {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    if (!prefs.contains(KEY_COOLME_Q0)) editor.putString(KEY_COOLME_Q0, DEFAULT_COOLME_Q)
    if (!prefs.contains(KEY_CLOUD_Q0)) editor.putString(KEY_CLOUD_Q0, DEFAULT_CLOUD_Q)
    if (!prefs.contains(KEY_COOLME_Q1)) editor.putString(KEY_COOLME_Q1, DEFAULT_COOLME_Q)
    if (!prefs.contains(KEY_CLOUD_Q1)) editor.putString(KEY_CLOUD_Q1, DEFAULT_CLOUD_Q)
    if (!prefs.contains(KEY_COVER_CONFIG)) editor.putInt(KEY_COVER_CONFIG, DEFAULT_COVER_CONFIG)
    if (!prefs.contains(KEY_CACHE)) editor.putInt(KEY_CACHE, DEFAULT_INT)
    if (!prefs.contains(KEY_THEME_COLOR)) editor.putInt(KEY_THEME_COLOR, DEFAULT_INT)
    if (!prefs.contains(KEY_PLAYED_LIST_MODE)) editor.putInt(KEY_PLAYED_LIST_MODE, DEFAULT_INT)
    if (!prefs.contains(KEY_PLAY_MODE)) editor.putInt(KEY_PLAY_MODE, DEFAULT_INT)
    if (!prefs.contains(KEY_PLAYBACK_SPEED)) editor.putFloat(KEY_PLAYBACK_SPEED, DEFAULT_PLAYBACK_SPEED)
    if (!prefs.contains(KEY_DISABLE_VIBRATION)) editor.putBoolean(KEY_DISABLE_VIBRATION, DEFAULT_DISABLE_VIBRATION)
    if (!prefs.contains(KEY_FLOATING_LYRICS_ENABLED)) editor.putBoolean(KEY_FLOATING_LYRICS_ENABLED, DEFAULT_FLOATING_LYRICS_ENABLED)
    if (!prefs.contains(KEY_ALLOW_CONCURRENT_PLAYBACK)) editor.putBoolean(KEY_ALLOW_CONCURRENT_PLAYBACK, DEFAULT_ALLOW_CONCURRENT_PLAYBACK)
    if (!prefs.contains(KEY_SLEEP_TIMER_ENABLED)) editor.putBoolean(KEY_SLEEP_TIMER_ENABLED, DEFAULT_SLEEP_TIMER_ENABLED)
    if (!prefs.contains(KEY_SLEEP_TIMER_UNTIL_END)) editor.putBoolean(KEY_SLEEP_TIMER_UNTIL_END, DEFAULT_SLEEP_TIMER_UNTIL_END)
    if (!prefs.contains(KEY_SLEEP_TIMER_DURATION_MS)) editor.putLong(KEY_SLEEP_TIMER_DURATION_MS, DEFAULT_SLEEP_TIMER_DURATION_MS)
    if (!prefs.contains(KEY_SLEEP_TIMER_EXIT_APP)) editor.putBoolean(KEY_SLEEP_TIMER_EXIT_APP, DEFAULT_SLEEP_TIMER_EXIT_APP)
    if (!prefs.contains(KEY_SKIP_START_SCREEN)) editor.putBoolean(KEY_SKIP_START_SCREEN, DEFAULT_SKIP_START_SCREEN)
    if (!prefs.contains(KEY_MOBILE_PLAY_WARNING_ENABLED)) editor.putBoolean(KEY_MOBILE_PLAY_WARNING_ENABLED, DEFAULT_MOBILE_PLAY_WARNING_ENABLED)
    if (!prefs.contains(KEY_QUALITY_SIZE_INFO_ENABLED)) editor.putBoolean(KEY_QUALITY_SIZE_INFO_ENABLED, DEFAULT_QUALITY_SIZE_INFO_ENABLED)
    if (!prefs.contains(KEY_FRAGMENT_ANIM_MODE)) editor.putInt(KEY_FRAGMENT_ANIM_MODE, DEFAULT_FRAGMENT_ANIM_MODE)
    if (!prefs.contains(KEY_FRAGMENT_ANIM_RANDOM_PICK)) editor.putInt(KEY_FRAGMENT_ANIM_RANDOM_PICK, DEFAULT_FRAGMENT_ANIM_RANDOM_PICK)
    // All missing keys go out in this one editor; when nothing was missing, this applies an empty
    // edit and changes nothing.
    editor.apply()
  }

  /**
   * Android caches the SharedPreferences instance per name within a process, so calling this on
   * every access does not reload the file.
   */
  private fun prefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
  }

  /**
   * getString is nullable in its signature, so the elvis fallback keeps the result non-null for
   * callers.
   */
  fun getCoolmeQ0(context: Context): String = prefs(context).getString(KEY_COOLME_Q0, DEFAULT_COOLME_Q)
    ?: DEFAULT_COOLME_Q

  /**
   * apply() updates the in-memory map at once and writes to disk in the background, so a get right
   * after this call already sees the new value.
   */
  fun setCoolmeQ0(context: Context, value: String) {
    prefs(context).edit().putString(KEY_COOLME_Q0, value).apply()
  }

  fun getCloudQ0(context: Context): String = prefs(context).getString(KEY_CLOUD_Q0, DEFAULT_CLOUD_Q)
    ?: DEFAULT_CLOUD_Q

  fun setCloudQ0(context: Context, value: String) {
    prefs(context).edit().putString(KEY_CLOUD_Q0, value).apply()
  }

  fun getCoolmeQ1(context: Context): String = prefs(context).getString(KEY_COOLME_Q1, DEFAULT_COOLME_Q)
    ?: DEFAULT_COOLME_Q

  fun setCoolmeQ1(context: Context, value: String) {
    prefs(context).edit().putString(KEY_COOLME_Q1, value).apply()
  }

  fun getCloudQ1(context: Context): String = prefs(context).getString(KEY_CLOUD_Q1, DEFAULT_CLOUD_Q)
    ?: DEFAULT_CLOUD_Q

  fun setCloudQ1(context: Context, value: String) {
    prefs(context).edit().putString(KEY_CLOUD_Q1, value).apply()
  }

  /**
   * If the key was never seeded or set, this returns 0, not DEFAULT_COVER_CONFIG.
   */
  fun getCoverConfig(context: Context): Int = prefs(context).getInt(KEY_COVER_CONFIG, DEFAULT_INT)

  fun setCoverConfig(context: Context, value: Int) {
    prefs(context).edit().putInt(KEY_COVER_CONFIG, value).apply()
  }

  fun getCacheConfig(context: Context): Int = prefs(context).getInt(KEY_CACHE, DEFAULT_INT)

  fun setCacheConfig(context: Context, value: Int) {
    prefs(context).edit().putInt(KEY_CACHE, value).apply()
  }

  fun isQualitySizeInfoEnabled(context: Context): Boolean = prefs(context).getBoolean(
    KEY_QUALITY_SIZE_INFO_ENABLED,
    DEFAULT_QUALITY_SIZE_INFO_ENABLED
  )

  fun setQualitySizeInfoEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_QUALITY_SIZE_INFO_ENABLED, enabled).apply()
  }

  fun getFragmentAnimMode(context: Context): Int = prefs(context).getInt(
    KEY_FRAGMENT_ANIM_MODE,
    DEFAULT_FRAGMENT_ANIM_MODE
  )

  fun setFragmentAnimMode(context: Context, mode: Int) {
    prefs(context).edit().putInt(KEY_FRAGMENT_ANIM_MODE, mode).apply()
  }

  /**
   * Only meaningful while the anim mode is 5; otherwise it still returns whatever was last picked.
   */
  fun getFragmentAnimRandomPick(context: Context): Int {
    return prefs(context).getInt(KEY_FRAGMENT_ANIM_RANDOM_PICK, DEFAULT_FRAGMENT_ANIM_RANDOM_PICK)
  }

  fun setFragmentAnimRandomPick(context: Context, mode: Int) {
    prefs(context).edit().putInt(KEY_FRAGMENT_ANIM_RANDOM_PICK, mode).apply()
  }

  // 动画模式为 5 时重新随机选取 0..3 之一
  fun refreshFragmentAnimRandomPickIfNeeded(context: Context) {
    // Any other mode returns early and leaves the stored pick untouched.
    if (getFragmentAnimMode(context) != 5) return
    // The upper bound is exclusive, so the pick is 0, 1, 2 or 3; it can repeat the previous value.
    setFragmentAnimRandomPick(context, Random.nextInt(0, 4))
  }

  // 主题颜色
  fun getThemeColor(context: Context): Int = prefs(context).getInt(KEY_THEME_COLOR, DEFAULT_INT)

  fun setThemeColor(context: Context, value: Int) {
    prefs(context).edit().putInt(KEY_THEME_COLOR, value).apply()
  }

  // 播放列表模式
  fun getPlayedListMode(context: Context): Int = prefs(context).getInt(
    KEY_PLAYED_LIST_MODE,
    DEFAULT_INT
  )

  fun setPlayedListMode(context: Context, value: Int) {
    prefs(context).edit().putInt(KEY_PLAYED_LIST_MODE, value).apply()
  }

  // 播放模式
  fun getPlayMode(context: Context): Int = prefs(context).getInt(KEY_PLAY_MODE, DEFAULT_INT)

  fun setPlayMode(context: Context, value: Int) {
    prefs(context).edit().putInt(KEY_PLAY_MODE, value).apply()
  }

  // 播放倍速
  fun getPlaybackSpeed(context: Context): Float = prefs(context).getFloat(
    KEY_PLAYBACK_SPEED,
    DEFAULT_PLAYBACK_SPEED
  )

  /**
   * The speed is stored as given; no range check happens here.
   */
  fun setPlaybackSpeed(context: Context, speed: Float) {
    prefs(context).edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply()
  }

  /**
   * Writes 1.0f explicitly rather than removing the key, so the key stays present.
   */
  fun resetPlaybackSpeed(context: Context) {
    setPlaybackSpeed(context, DEFAULT_PLAYBACK_SPEED)
  }

  // 是否关闭震动反馈，默认 false
  fun isVibrationDisabled(context: Context): Boolean =
    prefs(context).getBoolean(KEY_DISABLE_VIBRATION, DEFAULT_DISABLE_VIBRATION)

  fun setVibrationDisabled(context: Context, disabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_DISABLE_VIBRATION, disabled).apply()
  }

  // 定时关闭
  fun isSleepTimerEnabled(context: Context): Boolean = prefs(context).getBoolean(
    KEY_SLEEP_TIMER_ENABLED,
    DEFAULT_SLEEP_TIMER_ENABLED
  )

  fun setSleepTimerEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_SLEEP_TIMER_ENABLED, enabled).apply()
  }

  fun isSleepTimerUntilEnd(context: Context): Boolean = prefs(context).getBoolean(
    KEY_SLEEP_TIMER_UNTIL_END,
    DEFAULT_SLEEP_TIMER_UNTIL_END
  )

  fun setSleepTimerUntilEnd(context: Context, untilEnd: Boolean) {
    prefs(context).edit().putBoolean(KEY_SLEEP_TIMER_UNTIL_END, untilEnd).apply()
  }

  /**
   * Returns 0 when no duration was set; it shares that value with resetSleepTimerState.
   */
  fun getSleepTimerDurationMs(context: Context): Long = prefs(context).getLong(
    KEY_SLEEP_TIMER_DURATION_MS,
    DEFAULT_SLEEP_TIMER_DURATION_MS
  )

  /**
   * The value is stored as given, with no check for negative or zero durations.
   */
  fun setSleepTimerDurationMs(context: Context, durationMs: Long) {
    prefs(context).edit().putLong(KEY_SLEEP_TIMER_DURATION_MS, durationMs).apply()
  }

  /** 定时结束时是否退出 APP，默认 false。 */
  fun isSleepTimerExitApp(context: Context): Boolean =
    prefs(context).getBoolean(KEY_SLEEP_TIMER_EXIT_APP, DEFAULT_SLEEP_TIMER_EXIT_APP)

  fun setSleepTimerExitApp(context: Context, exitApp: Boolean) {
    prefs(context).edit().putBoolean(KEY_SLEEP_TIMER_EXIT_APP, exitApp).apply()
  }

  /** 重置定时状态：关闭定时并将时长清零 */
  fun resetSleepTimerState(context: Context) {
    // Both changes go into one editor and one apply, so readers never see the timer disabled with
    // the old duration still set, or the reverse. The until-end and exit-app flags are left as
    // they were.
    prefs(context).edit()
      .putBoolean(KEY_SLEEP_TIMER_ENABLED, false)
      .putLong(KEY_SLEEP_TIMER_DURATION_MS, 0L)
      .apply()
  }

  // 跳过启动画面
  fun isSkipStartScreen(context: Context): Boolean =
    prefs(context).getBoolean(KEY_SKIP_START_SCREEN, DEFAULT_SKIP_START_SCREEN)

  fun setSkipStartScreen(context: Context, skip: Boolean) {
    prefs(context).edit().putBoolean(KEY_SKIP_START_SCREEN, skip).apply()
  }

  // 悬浮歌词开关（默认 false）
  fun isFloatingLyricsEnabled(context: Context): Boolean = prefs(context).getBoolean(
    KEY_FLOATING_LYRICS_ENABLED,
    DEFAULT_FLOATING_LYRICS_ENABLED
  )

  fun setFloatingLyricsEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_FLOATING_LYRICS_ENABLED, enabled).apply()
  }

  // 允许同时播放开关（默认 false）
  fun isAllowConcurrentPlayback(context: Context): Boolean = prefs(context).getBoolean(
    KEY_ALLOW_CONCURRENT_PLAYBACK,
    DEFAULT_ALLOW_CONCURRENT_PLAYBACK
  )

  fun setAllowConcurrentPlayback(context: Context, allow: Boolean) {
    prefs(context).edit().putBoolean(KEY_ALLOW_CONCURRENT_PLAYBACK, allow).apply()
  }

  // 流量播放提示开关（默认 true）
  fun isMobilePlayWarningEnabled(context: Context): Boolean = prefs(context).getBoolean(
    KEY_MOBILE_PLAY_WARNING_ENABLED,
    DEFAULT_MOBILE_PLAY_WARNING_ENABLED
  )

  fun setMobilePlayWarningEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_MOBILE_PLAY_WARNING_ENABLED, enabled).apply()
  }

  /** 当前日期 yyyyMMdd，用于判断当日是否已同意 */
  private fun todayKey(): String {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The day
    // boundary follows the device's default time zone, and the digits follow the default locale.
    return SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(System.currentTimeMillis())
  }

  /** 记录当天已同意流量播放 */
  fun markMobilePlayAcceptedToday(context: Context) {
    // Overwrites any earlier date, so only the most recent consent day is kept.
    prefs(context).edit().putString(KEY_MOBILE_PLAY_ACCEPTED_DATE, todayKey()).apply()
  }

  /** 当天是否已同意流量播放 */
  fun hasMobilePlayAcceptedToday(context: Context): Boolean {
    // When nothing was ever marked, getString returns null, which never equals the non-null
    // todayKey, so the result is false. A time zone or locale change between marking and checking
    // can also make the strings differ.
    return prefs(context).getString(KEY_MOBILE_PLAY_ACCEPTED_DATE, null) == todayKey()
  }

  /** 若存储的同意日期不是今天则清除 */
  fun clearExpiredMobilePlayAcceptance(context: Context) {
    val prefs = prefs(context)
    // Nothing stored means nothing to clear, so it returns before opening an editor.
    val saved = prefs.getString(KEY_MOBILE_PLAY_ACCEPTED_DATE, null) ?: return
    // hasMobilePlayAcceptedToday already treats a stale date as not accepted, so this removal only
    // cleans up storage; today's value is kept.
    if (saved != todayKey()) {
      prefs.edit().remove(KEY_MOBILE_PLAY_ACCEPTED_DATE).apply()
    }
  }
}
