/*
 * Lets the user pick one of six page-transition modes in a right-side overlay and previews the
 * choice. showPanel binds six cards to modes 0–5. Through applySelection, a tap saves the mode in
 * AppSettingsManager, dims the unselected cards and plays a preview. playPreview runs out and in
 * animations on two preview views. Mode 4 shows both views without motion, and mode 5 previews the
 * stored random pick clamped to 0–3. On opening, the saved mode is applied without a preview, and
 * one preview is then posted.
 */
package com.seltanix.rongle.container

import android.view.View
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentActivity
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.R
import com.seltanix.rongle.util.AppSettingsManager

/**
 * 页面动画选择面板：展示 6 个选项，
 * 并在预览视图中播放对应进入/退出动画（显示新旧 fragment 的动画效果）。
 */
object AnimatorPanel {

    fun showPanel(activity: FragmentActivity) {
        TipsDialogBuilder(activity)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setBackgroundDimAmount(0.4f)
            .setRightTranslateOnlyEnabled(true)
            .setRightSmoothDuration(300L, 300L)
            .setView(R.layout.animator_panel) { root ->
                root.findViewById<View>(R.id.iv_end)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                }

                // List index equals mode number, so the card order must stay 0 to 5; entries may
                // be null if an id is missing.
                val cards = listOf(
                    root.findViewById<MaterialCardView>(R.id.card_anim_0),
                    root.findViewById<MaterialCardView>(R.id.card_anim_1),
                    root.findViewById<MaterialCardView>(R.id.card_anim_2),
                    root.findViewById<MaterialCardView>(R.id.card_anim_3),
                    root.findViewById<MaterialCardView>(R.id.card_anim_4),
                    root.findViewById<MaterialCardView>(R.id.card_anim_5)
                )

                // The mode is written to settings even when preview is false, so opening the panel
                // also stores the clamped initial mode.
                fun applySelection(mode: Int, preview: Boolean) {
                    AppSettingsManager.setFragmentAnimMode(activity, mode)
                    cards.forEachIndexed { i, card -> updateSelected(card, i == mode) }
                    if (preview) {
                        // For the random mode, the refresh call runs before playPreview, so the
                        // preview reads the pick as it stands after that call.
                        if (mode == 5) AppSettingsManager.refreshFragmentAnimRandomPickIfNeeded(activity)
                        playPreview(root, mode)
                    }
                }

                cards[0]?.setOnClickListener { applySelection(0, true) }
                cards[1]?.setOnClickListener { applySelection(1, true) }
                cards[2]?.setOnClickListener { applySelection(2, true) }
                cards[3]?.setOnClickListener { applySelection(3, true) }
                cards[4]?.setOnClickListener { applySelection(4, true) }
                cards[5]?.setOnClickListener { applySelection(5, true) }

                // Clamping keeps the index inside the cards list; for example, a stored 7 becomes
                // 5 and -1 becomes 0.
                val initialMode = AppSettingsManager.getFragmentAnimMode(activity).coerceIn(0, 5)
                applySelection(initialMode, false)
                // The initial preview is posted to the view's queue, so it runs after this setup
                // block returns rather than during inflation.
                root.post { playPreview(root, initialMode) }
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    private fun updateSelected(card: MaterialCardView?, selected: Boolean) {
        card ?: return
        // Unselected cards stay visible but are dimmed to 55% opacity.
        card.alpha = if (selected) 1.0f else 0.55f
    }

    private fun playPreview(root: View, mode: Int) {
        val oldV = root.findViewById<View>(R.id.preview_old) ?: return
        val newV = root.findViewById<View>(R.id.preview_new) ?: return

        // Clearing first stops an unfinished preview, so quick repeated taps restart from a clean
        // state.
        oldV.clearAnimation()
        newV.clearAnimation()

        // 无动画：两者都显示，无切换效果
        if (mode == 4) {
            oldV.visibility = View.VISIBLE
            newV.visibility = View.VISIBLE
            return
        }

        // 随机选择时预览用 0–3 中的一种，不播“随机”
        val effectiveMode = if (mode == 5) {
            // For example, a stored pick of 6 is previewed as mode 3.
            AppSettingsManager.getFragmentAnimRandomPick(root.context).coerceIn(0, 3)
        } else mode

        // Mode 0, and any value not listed, falls to the scale pair.
        val (inAnim, outAnim) = when (effectiveMode) {
            1 -> R.anim.slide_in_right to R.anim.slide_out_left
            2 -> R.anim.fragment_fade_in to R.anim.fragment_fade_out
            3 -> R.anim.slide_in_bottom to R.anim.slide_out_top
            else -> R.anim.fragment_scale_in to R.anim.fragment_scale_out
        }

        val ctx = root.context
        val inAnimation = AnimationUtils.loadAnimation(ctx, inAnim)
        val outAnimation = AnimationUtils.loadAnimation(ctx, outAnim)

        // 切换前先确保两者都可见
        oldV.visibility = View.VISIBLE
        newV.visibility = View.VISIBLE

        // Both animations start in the same call, so the old view leaves while the new one enters,
        // as a fragment swap would.
        oldV.startAnimation(outAnimation)
        newV.startAnimation(inAnimation)
    }
}
