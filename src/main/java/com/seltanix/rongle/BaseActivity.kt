/*
 * Base for activities that applies the theme saved under "theme_key" in theme_pref before
 * creation. "dynamic_system" uses the base theme plus Material dynamic colours where available,
 * and every other key maps to a fixed light or dark style. It also enables edge-to-edge drawing
 * and, on Android 10+, turns off the navigation-bar contrast scrim.
 */
package com.seltanix.rongle

import android.os.Build
import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.color.DynamicColors

open class BaseActivity : AppCompatActivity() {

    private var appliedThemeKey: String? = null

    /**
     * setTheme must precede super.onCreate so AppCompat and inflated views resolve attributes from
     * the chosen theme; a missing key falls back to light_theme_0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 在设置内容视图之前应用主题
        val sharedPref = getSharedPreferences("theme_pref", MODE_PRIVATE)
        val savedThemeKey = sharedPref.getString("theme_key", "light_theme_0") ?: "light_theme_0"
        appliedThemeKey = savedThemeKey

        if (savedThemeKey == "dynamic_system") {
            setTheme(R.style.Theme_rongle)
            DynamicColors.applyToActivityIfAvailable(this)
        } else {
            val themeResId = getSavedThemeId(savedThemeKey)
            setTheme(themeResId)
        }

        // EdgeToEdge 支持
        enableEdgeToEdge()

        // 设置导航栏对比度强制为false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The property exists only from API 29, hence the version check; false stops the
            // system from drawing a translucent scrim behind the navigation bar.
            window.isNavigationBarContrastEnforced = false
        }

        super.onCreate(savedInstanceState)
    }

    /**
     * Unknown keys, e.g. "dark_theme_9", map to LightTheme0, the same style as the default key.
     */
    private fun getSavedThemeId(themeKey: String): Int {
        return when (themeKey) {
            "light_theme_0" -> R.style.Theme_rongle_LightTheme0
            "light_theme_1" -> R.style.Theme_rongle_LightTheme1
            "light_theme_2" -> R.style.Theme_rongle_LightTheme2
            "light_theme_3" -> R.style.Theme_rongle_LightTheme3
            "light_theme_4" -> R.style.Theme_rongle_LightTheme4
            "light_theme_5" -> R.style.Theme_rongle_LightTheme5
            "light_theme_6" -> R.style.Theme_rongle_LightTheme6
            "light_theme_7" -> R.style.Theme_rongle_LightTheme7
            "dark_theme_0" -> R.style.Theme_rongle_DarkTheme0
            "dark_theme_1" -> R.style.Theme_rongle_DarkTheme1
            "dark_theme_2" -> R.style.Theme_rongle_DarkTheme2
            "dark_theme_3" -> R.style.Theme_rongle_DarkTheme3
            "dark_theme_4" -> R.style.Theme_rongle_DarkTheme4
            "dark_theme_5" -> R.style.Theme_rongle_DarkTheme5
            "dark_theme_6" -> R.style.Theme_rongle_DarkTheme6
            "dark_theme_7" -> R.style.Theme_rongle_DarkTheme7
            else -> R.style.Theme_rongle_LightTheme0
        }
    }
}
