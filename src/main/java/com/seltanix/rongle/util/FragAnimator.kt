/*
 * Sets fragment transition animations on a FragmentTransaction. apply and applyWithPop read a
 * stored mode, return the transaction unchanged for mode 4, and swap mode 5 for a stored random
 * pick. Then they look up an enter/exit pair or a four-part set including the back-stack pop
 * animations. The other methods set fixed animations and ignore the settings.
 */
package com.seltanix.rongle.util

import android.content.Context
import androidx.fragment.app.FragmentTransaction
import com.seltanix.rongle.R

object FragAnimator {

    /* 当前生效的进入/退出 Anim 组（mode 0-3） */
    private fun currentEnterExit(mode: Int): Pair<Int, Int> = when (mode) {
        // Mode 0 is scale, 1 is horizontal slide, 2 is fade and 3 is vertical slide; callers pass
        // only 0..3 after clamping, so the else branch is never reached from them.
        0 -> R.anim.fragment_scale_in to R.anim.fragment_scale_out
        1 -> R.anim.slide_in_right to R.anim.slide_out_left
        2 -> R.anim.fragment_fade_in to R.anim.fragment_fade_out
        3 -> R.anim.slide_in_bottom to R.anim.slide_out_top
        else -> R.anim.fragment_scale_in to R.anim.fragment_scale_out
    }

    /* 当前生效的进入/退出/弹出进入/弹出退出 组（mode 0-3） */
    private fun currentEnterExitPop(mode: Int): Quad = when (mode) {
        0 -> Quad(
            R.anim.fragment_scale_in, R.anim.fragment_scale_out,
            R.anim.fragment_scale_in, R.anim.fragment_scale_out
        )
        // The slide modes reverse direction for pops: going forward enters from the right, and
        // going back enters from the left, so moving back looks like moving the other way.
        1 -> Quad(
            R.anim.slide_in_right, R.anim.slide_out_left,
            R.anim.slide_in_left, R.anim.slide_out_right
        )
        // Scale and fade use the same animations for pops as for forward moves.
        2 -> Quad(
            R.anim.fragment_fade_in, R.anim.fragment_fade_out,
            R.anim.fragment_fade_in, R.anim.fragment_fade_out
        )
        3 -> Quad(
            R.anim.slide_in_bottom, R.anim.slide_out_top,
            R.anim.slide_in_top, R.anim.slide_out_bottom
        )
        else -> Quad(
            R.anim.fragment_scale_in, R.anim.fragment_scale_out,
            R.anim.fragment_scale_in, R.anim.fragment_scale_out
        )
    }

    /* ---------- 对外 UI 方法 ---------- */

    /** 纯进入 + 纯退出 */
    fun apply(tx: FragmentTransaction, context: Context): FragmentTransaction {
        // coerceIn moves out-of-range stored values to the nearest bound, e.g. 7 becomes 5
        // (random) and -1 becomes 0 (scale).
        var mode = AppSettingsManager.getFragmentAnimMode(context).coerceIn(0, 5)
        // Returning early leaves any animations already set on tx as they were.
        if (mode == 4) return tx   // 无动画直接返回

        // 如果是随机模式，需要另一种逻辑
        if (mode == 5) {
            // The random choice is read from settings, not made here, and clamping it to 0..3
            // keeps it from picking "none" or random again.
            val randomPickedMode = AppSettingsManager.getFragmentAnimRandomPick(context).coerceIn(0, 3)
            mode = randomPickedMode
        }

        val (enter, exit) = this.currentEnterExit(mode)
        // The two-argument setCustomAnimations sets only enter and exit, with no pop animations.
        return tx.setCustomAnimations(enter, exit)
    }

    /** 全四段动画（含 back 动画） */
    fun applyWithPop(tx: FragmentTransaction, context: Context): FragmentTransaction {
        var mode = AppSettingsManager.getFragmentAnimMode(context).coerceIn(0, 5)
        if (mode == 4) return tx

        if (mode == 5) {
            val randomPickedMode = AppSettingsManager.getFragmentAnimRandomPick(context).coerceIn(0, 3)
            mode = randomPickedMode
        }

        val quad = this.currentEnterExitPop(mode)
        // In this four-argument form, popEnter and popExit run when the transaction is reversed
        // from the back stack.
        return tx.setCustomAnimations(quad.enter, quad.exit, quad.popEnter, quad.popExit)
    }

    /** 强制缩放效果 */
    fun scale(tx: FragmentTransaction): FragmentTransaction =
        tx.setCustomAnimations(R.anim.fragment_scale_in, R.anim.fragment_scale_out)

    /** 强制缩放效果 + pop */
    fun scaleWithPop(tx: FragmentTransaction): FragmentTransaction =
        tx.setCustomAnimations(
            R.anim.fragment_scale_in, R.anim.fragment_scale_out,
            R.anim.fragment_scale_in, R.anim.fragment_scale_out
        )

    /** 从右滑入 / 向右滑出 */
    fun slideInRightPopOutRight(tx: FragmentTransaction): FragmentTransaction =
        tx.setCustomAnimations(
            R.anim.slide_in_right,     // enter
            0,                  // exit
            0,                  // popEnter
            R.anim.slide_out_right     // popExit
        )

    /** 从左滑入 / 向左滑出 */
    fun slideInLeftPopOutLeft(tx: FragmentTransaction): FragmentTransaction =
        tx.setCustomAnimations(
            R.anim.slide_in_left,      // enter
            0,                  // exit
            0,                  // popEnter
            R.anim.slide_out_left      // popExit
        )

    /* ---------- 内部小容器 ---------- */
    private data class Quad(
        val enter: Int,
        val exit: Int,
        val popEnter: Int,
        val popExit: Int
    )
}
