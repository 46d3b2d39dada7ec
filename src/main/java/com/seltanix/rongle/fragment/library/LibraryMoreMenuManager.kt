/*
 * Drives an expandable menu: the more button toggles up to three entry views over a dimmed overlay
 * and swaps its label between 收起 and 更多. init hides all views. expand fades the overlay in and
 * floats the entries up one after another. collapse fades them out in reverse order and sets each
 * to GONE when its animation ends. isExpanded is the only state flag, and shouldShowScan is asked
 * again on each expand.
 */
package com.seltanix.rongle.fragment.library

import android.view.View
import android.widget.TextView

/**
 * 管理“曲库”页面中的“更多”菜单逻辑
 * 负责：展开/收起动画、显示控制、遮罩过渡等
 */
class LibraryMoreMenuManager(
    private val moreButton: View,
    private val create: View,
    private val importContainer: View,
    private val thirdParty: View,
    private val overlay: View,
    private val moreLabel: TextView,
    private val shouldShowScan: () -> Boolean        // 判断第三方入口是否显示（外部完全可控）
) {

    var isExpanded = false
        private set

    init {
        // 初始隐藏
        create.visibility = View.GONE
        importContainer.visibility = View.GONE
        thirdParty.visibility = View.GONE
        overlay.visibility = View.GONE
        overlay.alpha = 0f

        // 点击“更多”按钮
        moreButton.setOnClickListener {
            toggle()
        }
    }

    fun toggle() {
        if (isExpanded) collapse() else expand()
    }

    fun expand() {
        if (isExpanded) return

        val showScan = shouldShowScan()     // 外部判断逻辑
        showMenus(showScan)

        moreLabel.text = "收起"
        isExpanded = true
    }

    fun collapse() {
        if (!isExpanded) return

        hideMenus()

        moreLabel.text = "更多"
        isExpanded = false
    }

    /** 展开时各控件依次浮起 */
    private fun showMenus(showScan: Boolean) {

        // 遮罩淡入
        overlay.apply {
            if (visibility != View.VISIBLE) visibility = View.VISIBLE
            alpha = 0f
            animate().alpha(1f).setDuration(150).start()
        }

        // 控件数组
        val targets =
            if (showScan) {
                // List order sets the stagger: with the scan entry shown, thirdParty starts at 0
                // ms, importContainer at 60 ms and create at 120 ms.
                listOf(thirdParty, importContainer, create)
            } else {
                thirdParty.visibility = View.GONE
                listOf(importContainer, create)
            }

        // 初始浮层位置
        targets.forEach { v ->
            prepareForShow(v, offsetY = 40f)
        }

        // 动画
        targets.forEachIndexed { index, v ->
            v.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(150)
                .setStartDelay((index * 60).toLong())
                .start()
        }
    }

    /** 控件渐隐 */
    private fun View.fadeOut(offsetY: Float, delay: Long, after: () -> Unit = {}) {
        animate()
            .alpha(0f)
            .translationY(offsetY)
            .setDuration(150)
            .setStartDelay(delay)
            .withEndAction {
                visibility = View.GONE
                after()
            }
            .start()
    }

    /** 显示前准备（防止跳变） */
    private fun prepareForShow(view: View, offsetY: Float) {
        if (view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
        // Alpha and offset are reset even on a visible view, so every expansion starts transparent
        // and 40px lower.
        view.alpha = 0f
        view.translationY = offsetY
    }

    /** 收起动画 */
    private fun hideMenus() {

        // Hides in the reverse order of showing: create at 0 ms, importContainer at 60 ms, and
        // thirdParty at 120 ms only if it is visible.
        create.fadeOut(offsetY = 40f, delay = 0)
        importContainer.fadeOut(offsetY = 40f, delay = 60)

        if (thirdParty.visibility == View.VISIBLE)
            thirdParty.fadeOut(offsetY = 40f, delay = 120)

        overlay.animate()
            .alpha(0f)
            .setDuration(150)
            .withEndAction {
                overlay.visibility = View.GONE
            }.start()
    }
}
