/*
 * Opens a right-side overlay card holding a WebView that loads the given address after a short
 * delay. Pulling to refresh reloads the page. The WebViewClient then ends the refresh with haptic
 * feedback and titles the header from the page, falling back to the address. A WebChromeClient
 * drives a determinate progress bar. The bar creeps up to at most 80% while loading, fills on
 * completion and hides 400 ms later; a load error hides it too. The close icon dismisses the
 * overlay through TipsOverlayManager.
 */
package com.seltanix.rongle.util

import android.view.HapticFeedbackConstants
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.seltanix.rongle.R

object WebDialogs {
    /**
     * string is both the address to load and the last-resort header text.
     */
    fun showWebViewDialog(fragment: Fragment, string: String) {
        // Without an activity there is no context for the overlay, so nothing is shown.
        val activity = fragment.activity ?: return
        TipsDialogBuilder(activity)
            .setTipsCardRadius(20) // 设置圆角半径
            .setTipsStrokeWidth(0) // 设置描边宽度
            .setLayoutMarginHorizontal(0) // 水平边距
            .setLayoutMarginBottom(0) // 底部边距
            .setBackgroundDimAmount(0.4f) // 背景遮罩透明度
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.b_1
                )
            )
            .setView(R.layout.web_dialog) { contentView ->
                val ivEnd = contentView.findViewById<ImageView>(R.id.iv_end)
                val webTitle = contentView.findViewById<TextView>(R.id.web_title)
                val web = contentView.findViewById<WebView>(R.id.web)
                val refreshLayout = contentView.findViewById<SmartRefreshLayout>(R.id.refreshLayoutPage)
                val indicator = contentView.findViewById<LinearProgressIndicator>(R.id.progress)
                // The bar starts hidden and determinate; max 100 matches the 0–100 scale WebView
                // reports progress on.
                indicator.isGone = true
                indicator.isIndeterminate = false
                indicator.max = 100
                // Pages that rely on scripts or localStorage need these two settings.
                web.settings.javaScriptEnabled = true
                web.settings.domStorageEnabled = true

                refreshLayout.setEnableLoadMore(false)
                refreshLayout.setEnableOverScrollDrag(true)
                refreshLayout.setEnableOverScrollBounce(true)
                refreshLayout.setDisableContentWhenRefresh(false)
                // With header translation off, the content does not slide down with the pull
                // header.
                refreshLayout.setEnableHeaderTranslationContent(false)
                refreshLayout.setEnablePureScrollMode(false)
                refreshLayout.setEnableNestedScroll(true)
                (refreshLayout.refreshHeader as? MaterialHeader)?.setColorSchemeColors(ContextCompat.getColor(activity, R.color.translucent_0), ContextCompat.getColor(activity, R.color.translucent_0))
                refreshLayout.setOnRefreshListener {
                    // The refresh spinner keeps running until onPageFinished below calls
                    // finishRefresh.
                    web.reload()
                }

                // 加载中进度最多显示到 80%，加载完成后补满并延迟隐藏
                web.webChromeClient = object : WebChromeClient() {
                    // Both fields live in this client instance. finished is never reset in this
                    // code, so once the first page reaches 100, progress from later loads such as
                    // refresh reloads leaves the bar alone.
                    var displayedProgress = 0
                    var finished = false
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        if (finished) return
                        // Worked trace: 30 shows the bar at 30. 90 is capped to 80. A later 95
                        // still caps to 80, which is not above 80, so nothing changes. 100 fills
                        // the bar. A value of 0 is ignored.
                        if (newProgress in 1..99) {
                            val capped = minOf(newProgress, 80)
                            // Progress is only ever raised, so the bar never moves backward if a
                            // lower value arrives.
                            if (capped > displayedProgress) {
                                if (!indicator.isVisible) indicator.isVisible = true
                                displayedProgress = capped
                                // 使用兼容方法，自动选择动画是否可用
                                indicator.setProgressCompat(capped, true)
                            }
                        } else if (newProgress >= 100) {
                            finished = true
                            indicator.isVisible = true
                            displayedProgress = 100
                            indicator.setProgressCompat(100, true)
                            // Hiding after 400 ms lets the fill animation to 100 be seen first.
                            indicator.postDelayed({ indicator.isGone = true }, 400)
                        }
                    }
                }

                web.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // A null or empty page title falls back to the loaded url, then to the
                        // original string if url is null.
                        val title = view?.title
                        if (title.isNullOrEmpty()) {
                            webTitle.text = url ?: string
                        } else {
                            webTitle.text = title
                        }
                        // Haptic feedback fires only when a pull-to-refresh is in progress, not on
                        // the first load.
                        if (refreshLayout.isRefreshing) {
                            refreshLayout.finishRefresh()
                            // 添加震动反馈
                            contentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        }
                    }

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        super.onReceivedError(view, request, error)
                        // An error hides the bar but leaves finished false, so later progress
                        // below 100 can show it again.
                        indicator.isGone = true
                    }
                }
                // The first load is posted 300 ms later on the WebView's queue instead of starting
                // inside the setup callback.
                web.postDelayed({
                    web.loadUrl(string)
                }, 300)

                ivEnd.setOnClickListener {
                    // The close icon dismisses through the overlay manager, because no dialog
                    // reference is kept here.
                    TipsOverlayManager.dismiss()
                }
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }
}
