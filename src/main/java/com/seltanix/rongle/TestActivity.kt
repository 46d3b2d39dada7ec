/*
 * Provides a manual test screen for three helpers: runtime theme colors, route-to-quality lookup
 * and a bottom tips dialog. On creation, the theme file is prepared, loaded and then watched, in
 * that order. The watcher started in onCreate is stopped in onDestroy, so these two calls form a
 * pair.
 */
package com.seltanix.rongle

import android.os.Bundle

import bm.dynamic.DynamicColorManager
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.seltanix.rongle.databinding.ActivityTestBinding
import com.seltanix.rongle.floating.SuspensionPlayerWindow
import com.seltanix.rongle.toolkit.musickit.TrappedRabbit

class TestActivity : BaseActivity() {

    private lateinit var binding: ActivityTestBinding
    /**
     * Cycles through 0, 1 and 2. The first click moves it to 1, so the else branch palette appears
     * only on every third click.
     */
    private var dynamicColorMode = 0
    private lateinit var suspensionWindow: SuspensionPlayerWindow

    /**
     * The same relative path names both the source asset and the internal file copy.
     */
    private val internalThemePath = "bmTheme/colors.json"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        suspensionWindow = SuspensionPlayerWindow(this)

        // 1) 把 assets 的主题写入内部文件（如果还没写的话）
        DynamicColorManager.ensureInternalFileFromAssets(this, "bmTheme/colors.json", internalThemePath)
        // 2) 立即从内部文件加载一次
        DynamicColorManager.loadFromInternalFile(this, internalThemePath)
        // 3) 启动文件监听器
        DynamicColorManager.watchInternalFile(this, internalThemePath)

        binding.btnDynamicColor.setOnClickListener {
            // Example: clicks move the mode 0→1→2→0. Each value selects a JSON with the same six
            // color keys.
            dynamicColorMode = (dynamicColorMode + 1) % 3

            val colorJson = when (dynamicColorMode) {
                1 -> """{"textPrimary":"#FF4081","iconTint":"#FF4081","cardBg":"#FFF3E0","mCardBg":"#E3F2FD","layoutBg":"#F3E5F5","layoutBg2":"#E8F5E9"}"""
                2 -> """{"textPrimary":"#3F51B5","iconTint":"#3F51B5","cardBg":"#E8EAF6","mCardBg":"#E0F7FA","layoutBg":"#FFFDE7","layoutBg2":"#E1F5FE"}"""
                else -> """{"textPrimary":"#2E7D32","iconTint":"#2E7D32","cardBg":"#E8F5E9","mCardBg":"#F1F8E9","layoutBg":"#FFF8E1","layoutBg2":"#FCE4EC"}"""
            }

            // Hands the selected JSON to DynamicColorManager, so each click applies a new set of
            // six colors.
            DynamicColorManager.updateFromJson(colorJson)
        }

       // 测试 TrappedRabbit.getQualityByRoute
        binding.btnGetQuality.setOnClickListener {
            // A null Editable becomes an empty string, so the lookup always receives a non-null
            // route.
            val route = binding.etRoute.text?.toString().orEmpty()
            val quality = TrappedRabbit.getQualityByRoute(route, this)
            // Shows the input route alongside its result so each lookup can be checked.
            binding.tvQualityResult.text = "route=$route\nquality=$quality"
        }

        // 使用链式调用方式创建浮层
        binding.dialog.setOnClickListener {
            TipsDialogBuilder(this)
                .setIcon(R.drawable.cell_dual)  // 直接在这里设置图标资源
                .setTitle("播放提醒")
                .setMessage("你现在使用移动网络在播放，是否继续?")
                .setPosition(TipsDialogPosition.BOTTOM)
                .setIconVisible(true)
                .setNegativeButton("我拒绝") {
                    // Dismissal goes through TipsOverlayManager rather than the builder.
                    TipsOverlayManager.dismiss()
                }
                .setPositiveButton("我同意") {
                }
                .show()
        }


    }

    override fun onDestroy() {
        // 停止监听器
        DynamicColorManager.stopWatching()
        super.onDestroy()
    }
}
