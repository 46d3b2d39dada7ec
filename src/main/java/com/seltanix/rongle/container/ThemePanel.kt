/*
 * Opens a right-side tips dialog page with two tabs: grids of preset light and dark colours, and a
 * wallpaper colour page. Picking a preset and saving the wallpaper option both go through
 * applyTheme, which stores the key, dismisses the top overlay and recreates the activity. The
 * saved key decides which colour is marked and which tab opens first.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.color.DynamicColors
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.ThemeColorAdapter
import com.seltanix.rongle.adapter.ThemeColorItem
import com.seltanix.rongle.adapter.WallpaperThemeColorAdapter
import com.seltanix.rongle.databinding.ThemePanelBinding
import com.seltanix.rongle.widget.TagTabLayout

/**
 * 主题面板：浅色/深色主题色，或随壁纸的系统动态取色。
 * 选择写入 theme_pref/theme_key（BaseActivity 在 onCreate 读取），并重建当前 Activity 使其生效。
 */
object ThemePanel {

    private const val PREF = "theme_pref"
    private const val KEY = "theme_key"
    private const val DYNAMIC = "dynamic_system"

    private val lightColors = listOf(
        R.color.light_theme_0, R.color.light_theme_1, R.color.light_theme_2, R.color.light_theme_3,
        R.color.light_theme_4, R.color.light_theme_5, R.color.light_theme_6, R.color.light_theme_7
    )
    private val darkColors = listOf(
        R.color.dark_theme_0, R.color.dark_theme_1, R.color.dark_theme_2, R.color.dark_theme_3,
        R.color.dark_theme_4, R.color.dark_theme_5, R.color.dark_theme_6, R.color.dark_theme_7
    )

    fun showPanel(activity: FragmentActivity) {
        // Falls back to light_theme_0 when nothing is stored yet.
        val savedKey = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "light_theme_0") ?: "light_theme_0"
        TipsDialogBuilder(activity)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setBackgroundDimAmount(0.4f)
            .setRightTranslateOnlyEnabled(true)
            .setRightSmoothDuration(300L, 300L)
            .setView(R.layout.theme_panel) { root ->
                val binding = ThemePanelBinding.bind(root)
                // dismiss() closes the top overlay, which is this panel as long as it was shown
                // last.
                binding.ivEnd.setOnClickListener { TipsOverlayManager.dismiss() }

                // Keys take the form prefix_theme_index, the same form as the saved key: the third
                // light colour becomes light_theme_2, labelled 浅色 3. The hex drops alpha: masking
                // 0xFF336699 with 0xFFFFFF prints #336699.
                fun items(prefix: String, colors: List<Int>, label: String) = colors.mapIndexed { i, res ->
                    ThemeColorItem(
                        key = "${prefix}_theme_$i",
                        name = "$label ${i + 1}",
                        hex = String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(activity, res))
                    )
                }
                val onPick: (ThemeColorItem) -> Unit = { applyTheme(activity, it.key) }
                // Four colours per row in each grid.
                binding.rvThemeLight.layoutManager = GridLayoutManager(activity, 4)
                binding.rvThemeLight.adapter = ThemeColorAdapter(items("light", lightColors, "浅色"), savedKey, onPick)
                binding.rvThemeDark.layoutManager = GridLayoutManager(activity, 4)
                binding.rvThemeDark.adapter = ThemeColorAdapter(items("dark", darkColors, "深色"), savedKey, onPick)

                // 壁纸取色：系统根据壁纸生成的强调色（Android 12+）
                val image = binding.imageTheme
                val dynamicAvailable = DynamicColors.isDynamicColorAvailable()
                image.tvWallpaperStatus.text = when {
                    !dynamicAvailable -> "当前系统不支持壁纸取色"
                    savedKey == DYNAMIC -> "壁纸取色已启用"
                    else -> "壁纸取色未启用"
                }
                // Below Android 12 the palette is empty, so the horizontal strip shows no
                // swatches.
                val palette = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
                    android.R.color.system_accent1_500, android.R.color.system_accent2_500,
                    android.R.color.system_accent3_500, android.R.color.system_neutral1_500
                ) else emptyList()
                image.rvWallpaperThemeColor.layoutManager =
                    LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                image.rvWallpaperThemeColor.adapter = WallpaperThemeColorAdapter(palette, null) {}
                image.btnChooseWallpaper.setOnClickListener {
                    // runCatching keeps a device with no wallpaper picker from crashing; the
                    // failure is dropped without a message.
                    runCatching {
                        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SET_WALLPAPER), "选择壁纸"))
                    }
                }
                image.cardSaveConfig.setOnClickListener {
                    // Without dynamic colour the saved key stays unchanged and only a toast is
                    // shown.
                    if (dynamicAvailable) applyTheme(activity, DYNAMIC)
                    else Toast.makeText(activity, "当前系统不支持壁纸取色", Toast.LENGTH_SHORT).show()
                }

                fun showPage(index: Int) {
                    binding.themeLayout.visibility = if (index == 0) View.VISIBLE else View.GONE
                    image.root.visibility = if (index == 1) View.VISIBLE else View.GONE
                }
                // Opens on the wallpaper tab when dynamic colour is the saved choice, and passes
                // the same index to both the tab bar and showPage so the two agree.
                val wallpaperPage = if (savedKey == DYNAMIC) 1 else 0
                binding.tagThemeMode.setTabs(
                    listOf(
                        TagTabLayout.TabItem(R.drawable.style, "主题色"),
                        TagTabLayout.TabItem(R.drawable.imagesmode, "壁纸取色")
                    ), wallpaperPage
                )
                binding.tagThemeMode.setOnTabSelectedListener { showPage(it) }
                showPage(wallpaperPage)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    private fun applyTheme(activity: FragmentActivity, key: String) {
        // apply() updates the in-memory preferences at once, so the recreated activity's onCreate
        // reads the new key. dismiss() runs next so that the overlay is unregistered and its
        // dismiss listener called before recreate() rebuilds the activity.
        activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, key).apply()
        TipsOverlayManager.dismiss()
        activity.recreate()
    }
}
