/*
 * Shows a right-side overlay panel that lists saved log entries newest first, with a close button,
 * a confirm-to-clear flow and a detail dialog opened by tapping an entry. showPanel sets up the
 * layout and passes its view to loadAndShowLogs, which reads entries through getSavedLogList,
 * refills logItems and binds a new adapter. Confirming the clear calls BmLogger.clearAllLogs and
 * then reloads the same view. logItems belongs to the object, so every panel that is shown shares
 * it.
 */
package com.seltanix.rongle.container

import android.content.ClipData
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.BmLogger
import com.seltanix.rongle.LogEntry
import com.seltanix.rongle.LogReader
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.LogEntryAdapter

object LogPanel {


    /**
     * Cleared and refilled in place on each load. The same list instance is handed to each new
     * adapter.
     */
    private val logItems = mutableListOf<LogEntry>()

    fun showPanel(activity: FragmentActivity) {
        TipsDialogBuilder(activity).apply {
            setTipsCardRadius(20)
            setTipsStrokeWidth(0)
            setLayoutMarginHorizontal(0)
            setLayoutMarginBottom(0)
            setRightTranslateOnlyEnabled(true)
            setBackgroundDimAmount(0.4f)
            setRightSmoothDuration(300, 300)
            // The callback receives the inflated layout view, and every lookup and reload below
            // works on that view.
            setView(R.layout.log_panel) { customView ->
                // 设置点击事件
                val end = customView.findViewById<View>(R.id.iv_end)
                end?.setOnClickListener { TipsOverlayManager.dismiss() }

                // 设置清空按钮点击事件
                val deleteLog = customView.findViewById<View>(R.id.delete_log)
                deleteLog?.setOnClickListener {
                    TipsDialogBuilder(activity)
                        .setTitle("清空日志")
                        .setMessage("确定要清空所有日志吗？")
                        .setIconVisible(true)
                        .setCancelTextColor(ContextCompat.getColor(activity, R.color.t_0))
                        .setConfirmBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_confirm))
                        .setNegativeButton("取消") {
                            TipsOverlayManager.dismiss()
                        }
                        .setPositiveButton("确定清空") {
                            BmLogger.clearAllLogs()
                            // Reloads into the same panel view after clearing, so the list and the
                            // empty placeholder show the cleared state before the confirm dialog
                            // closes.
                            loadAndShowLogs(activity, customView)
                            TipsOverlayManager.dismiss()
                        }
                        .setPosition(TipsDialogPosition.BOTTOM)
                        .show()
                }

                // 加载并显示日志
                loadAndShowLogs(activity, customView)
            }
            setPosition(TipsDialogPosition.RIGHT)
        }.show()
    }

    /**
     * 获取已保存的日志列表，按时间倒序
     */
    private fun getSavedLogList(): List<LogEntry> {
        // Any exception from reading is caught and turned into an empty list, so the panel shows
        // the empty placeholder instead of failing.
        return try {
            LogReader.readAllLogs()
                .sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun loadAndShowLogs(activity: FragmentActivity, customView: android.view.View) {
        // If the layout has no list view, the method returns before reading logs, so logItems
        // stays as it was.
        val rvLog = customView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_log) ?: return
        val emptyView = customView.findViewById<android.view.View>(R.id.empty)

        // 读取已保存的日志
        val list = getSavedLogList()
        // Clearing before adding keeps entries from stacking up as duplicates when the panel
        // reloads after a clear or is opened again.
        logItems.clear()
        logItems.addAll(list)

        rvLog.layoutManager = LinearLayoutManager(activity)
        // A new adapter and layout manager are created on each load, not reused, and each tap
        // opens the detail dialog for the entry that was tapped.
        rvLog.adapter = LogEntryAdapter(logItems) { entry ->
            // 点击日志项显示详情对话框
            showLogDetailDialog(activity, entry)
        }

        // Example: after a clear, zero entries hide the list and show the empty view; one or more
        // entries do the reverse.
        val isEmpty = logItems.isEmpty()
        rvLog.visibility = if (isEmpty) android.view.View.GONE else android.view.View.VISIBLE
        emptyView?.visibility = if (isEmpty) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun showLogDetailDialog(activity: FragmentActivity, entry: LogEntry) {
        val content = buildString {
            appendLine("时间：${entry.time}")
            appendLine("级别：${entry.level}")
            appendLine("Tag：${entry.tag}")
            appendLine("线程：${entry.threadName}")
            appendLine()
            append(entry.message)
            // The throwable text is added after a blank line, and only when it is neither null nor
            // empty.
            if (!entry.throwable.isNullOrEmpty()) {
                append("\n\n")
                append(entry.throwable)
            }
        }

        com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
            .setTitle("日志详情")
            .setMessage(content)
            .setNegativeButton("关闭") { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton("复制") { _, _ ->
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE)
                        as android.content.ClipboardManager
                // Copies exactly the text the dialog shows, under the clip label "log".
                clipboard.setPrimaryClip(ClipData.newPlainText("log", content))
            }
            .show()
    }
}
