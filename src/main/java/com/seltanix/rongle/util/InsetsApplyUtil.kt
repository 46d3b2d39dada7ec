package com.seltanix.rongle.util

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.seltanix.rongle.Application

object InsetsApplyUtil {

    // 用于存储 view 的 tag/key，避免与别的 tag 冲突
    private const val BASE_TAG_KEY = 49520924

    /**
     * Margin and padding bases are stored separately, so both functions can run on one view
     * without replacing each other's base.
     */
    private data class BaseTag(
        val basePaddingBottom: Int? = null,
        val baseBottomMargin: Int? = null
    )

    private fun View.getBaseTag(): BaseTag? = getTag(BASE_TAG_KEY) as? BaseTag

    private fun View.putBaseTag(tag: BaseTag) {
        setTag(BASE_TAG_KEY, tag)
    }

    private fun View.ensureBaseBottomMargin(inferredBase: Int) {
        val tag = getBaseTag()
        // A recorded base is never overwritten, and copy keeps any padding base already stored.
        if (tag?.baseBottomMargin != null) return
        putBaseTag(
            tag?.copy(baseBottomMargin = inferredBase)
                ?: BaseTag(basePaddingBottom = null, baseBottomMargin = inferredBase)
        )
    }

    private fun View.ensureBasePaddingBottom(inferredBase: Int) {
        val tag = getBaseTag()
        if (tag?.basePaddingBottom != null) return
        putBaseTag(
            tag?.copy(basePaddingBottom = inferredBase)
                ?: BaseTag(basePaddingBottom = inferredBase, baseBottomMargin = null)
        )
    }

    /**
     * 将系统手势/导航栏下方需要避让的 inset 累加到目标 View 的 bottom margin 上。
     * @param view 要调整 margin 的 View
     * @param extraBottomPx 额外的 bottom 间距（px）
     */
    fun applySystemBarsBottomInsetToMarginBottom(view: View, extraBottomPx: Int = 0) {
        // 先确保 view 有 OnApplyWindowInsetsListener，再请求分发 insets；
        // insets 到达时会执行 listener 更新 margin。
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val navBarsVisible = insets.isVisible(WindowInsetsCompat.Type.navigationBars())

            // A zero bottom inset falls back to the Application value only while navigation bars
            // are visible; otherwise it is 0.
            val navInsetPx = systemBars.bottom.takeIf { it > 0 }
                ?: if (insets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
                    // 系统未给出 inset 时使用 Application 中的 fallback 高度
                    Application.systemBarsBottomInsetPx
                } else 0

            // 防御：把 inset 限制在合理范围内
            val maxInsetPx = (200f * v.resources.displayMetrics.density).toInt()
            // Caps the inset at 200dp, which is 600px at density 3.0, and turns negative values
            // into 0.
            val safeNavInsetPx = navInsetPx.coerceIn(0, maxInsetPx)

            // Views whose params have no margins are left unchanged, but the insets are still
            // returned.
            val lp = v.layoutParams as? ViewGroup.MarginLayoutParams
            if (lp != null) {
                // 反推 base：如果第一次遇到该 view，则把当前 margin 记为 base；
                // 如果之前记录过 base，则用记录的 base，避免重复累加。
                val effectiveExtra = extraBottomPx.takeIf { it != 0 } ?: 0
                // Assumes the current margin already includes the inset and the extra, so it
                // subtracts both to get the base, floored at 0. Example: margin 80, inset 48 and
                // extra 8 give base 24, and the result is 80 again.
                val inferredBase = (lp.bottomMargin - safeNavInsetPx - effectiveExtra).coerceAtLeast(0)
                // Only the first dispatch records the base. Later dispatches reuse it, so the
                // margin is recomputed instead of growing by the inset each time. Calling this
                // again with a different extra also starts from the recorded base.
                v.ensureBaseBottomMargin(inferredBase)
                val base = v.getBaseTag()?.baseBottomMargin ?: inferredBase

                val newBottomMargin = base + safeNavInsetPx + effectiveExtra
                // Assigning layoutParams requests a new layout, so this is skipped when the margin
                // is already correct.
                if (lp.bottomMargin != newBottomMargin) {
                    lp.bottomMargin = newBottomMargin
                    v.layoutParams = lp
                }

                val viewName = runCatching { if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else "no_id" }.getOrDefault("unknown")
            }

            // 让 insets 继续分发给其它监听者
            insets
        }

        // 主动请求一次 insets 分发，确保初次调用也能触发上面的 listener。
        ViewCompat.requestApplyInsets(view)
        // 再 post 一次，确保在视图已经被布局完成后也能触发。
        view.post {
            // Requests dispatch again after the queued work runs, in case the first request came
            // before the view was attached.
            ViewCompat.requestApplyInsets(view)
        }
    }

    /**
     * 根据资源 id 在 root 中查找 target view 并设置
     */
    fun applySystemBarsBottomInsetToMarginBottomById(root: View, targetViewId: Int, extraBottomPx: Int = 0) {
        // An id that is not found under root does nothing.
        val target = root.findViewById<View>(targetViewId) ?: return
        applySystemBarsBottomInsetToMarginBottom(target, extraBottomPx)
    }

    /**
     * 将系统手势/导航栏下方需要避让的 inset 累加到目标 View 的 paddingBottom 上。
     * @param view 要调整 padding 的 View
     * @param extraBottomPx 额外的 bottom 间距（px）
     */
    fun applySystemBarsBottomInsetToPaddingBottom(view: View, extraBottomPx: Int = 0) {
        // 与 margin 版本一致，先设置 listener 再请求 insets 分发。
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val navBarsVisible = insets.isVisible(WindowInsetsCompat.Type.navigationBars())
            val navInsetPx = systemBars.bottom.takeIf { it > 0 }
                ?: if (insets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
                    Application.systemBarsBottomInsetPx
                } else 0

            // 防御：padding 被多次调用时，从“当前 padding”反推会把当前态当 base，导致越加越大
            val maxInsetPx = (200f * v.resources.displayMetrics.density).toInt()
            val safeNavInsetPx = navInsetPx.coerceIn(0, maxInsetPx)
            val effectiveExtra = extraBottomPx.takeIf { it != 0 } ?: 0
            // 反推 base：
            // - 第一次记录时按当前 padding 反推
            // - 后续只使用第一次记录的 base，防止累加
            val inferredBase = (v.paddingBottom - safeNavInsetPx - effectiveExtra).coerceAtLeast(0)
            // Uses the padding slot of the same tag, independent of any margin base on this view.
            v.ensureBasePaddingBottom(inferredBase)
            val base = v.getBaseTag()?.basePaddingBottom ?: inferredBase
            val newPaddingBottom = base + safeNavInsetPx + effectiveExtra

            if (v.paddingBottom != newPaddingBottom) {
                // Left, top and right padding stay as they are.
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, newPaddingBottom)
            }

            val viewName = runCatching { if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else "no_id" }.getOrDefault("unknown")

            insets
        }

        ViewCompat.requestApplyInsets(view)
        view.post { ViewCompat.requestApplyInsets(view) }
    }

    /** 根据资源 id 在 root 中查找 target view 并设置 paddingBottom */
    fun applySystemBarsBottomInsetToPaddingBottomById(root: View, targetViewId: Int, extraBottomPx: Int = 0) {
        val target = root.findViewById<View>(targetViewId) ?: return
        applySystemBarsBottomInsetToPaddingBottom(target, extraBottomPx)
    }
}
