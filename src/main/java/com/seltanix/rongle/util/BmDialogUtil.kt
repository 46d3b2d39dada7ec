package com.seltanix.rongle.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.seltanix.rongle.R

/**
 * Both overloads build the same dialog; they differ only in which FragmentManager hosts it, and
 * each call adds a new fragment under the shared TAG.
 */
object BmDialogUtil {

    const val TAG = "BMCenterDialog"

    /**
     * 显示居中 BM 复刻弹窗
     * @param activity 调用方
     * @param cancelable 是否可取消
     * @param onDismiss 弹窗关闭回调
     * @param title 标题文本内容
     * @param message 提示文本内容
     * @param onPromptClick 点击提示文本回调
     * @param onConfirmClick 点击确定按钮回调
     * @param onCancelClick 点击取消按钮回调
     */
    @JvmStatic // Java 调用时不用写 INSTANCE
    @Suppress("unused", "Unused")
    fun show(
        activity: FragmentActivity,
        cancelable: Boolean = true,
        onDismiss: (() -> Unit)? = null,
        title: CharSequence? = null,
        message: CharSequence? = null,
        onPromptClick: (() -> Unit)? = null,
        onConfirmClick: (() -> Unit)? = null,
        onCancelClick: (() -> Unit)? = null
    ) {
        val dialog = BMCenterDialogFragment.newInstance(R.layout.bm_dialog, title, message)
        // Governs both back press and touch outside; setting it before show applies it when the
        // dialog is created.
        dialog.setCancelable(cancelable)

        // 设置回调
        dialog.onDismissCallback = onDismiss
        dialog.onPromptClick = onPromptClick
        dialog.onConfirmClick = onConfirmClick
        dialog.onCancelClick = onCancelClick

        // show() commits a transaction, so calling after the activity's onSaveInstanceState throws
        // IllegalStateException.
        dialog.show(activity.supportFragmentManager, TAG)
    }

    /**
     * 显示居中 BM 复刻弹窗
     * @param host 调用方
     * @param cancelable 是否可取消
     * @param onDismiss 弹窗关闭回调
     * @param title 标题文本内容
     * @param message 提示文本内容
     * @param onPromptClick 点击提示文本回调
     * @param onConfirmClick 点击确定按钮回调
     * @param onCancelClick 点击取消按钮回调
     */
    @JvmStatic // Java 调用时不用写 INSTANCE
    @Suppress("unused")
    fun show(
        host: Fragment,
        cancelable: Boolean = true,
        onDismiss: (() -> Unit)? = null,
        title: CharSequence? = null,
        message: CharSequence? = null,
        onPromptClick: (() -> Unit)? = null,
        onConfirmClick: (() -> Unit)? = null,
        onCancelClick: (() -> Unit)? = null
    ) {
        val dialog = BMCenterDialogFragment.newInstance(R.layout.bm_dialog, title, message)
        dialog.setCancelable(cancelable)

        // 设置回调
        dialog.onDismissCallback = onDismiss
        dialog.onPromptClick = onPromptClick
        dialog.onConfirmClick = onConfirmClick
        dialog.onCancelClick = onCancelClick

        // parentFragmentManager throws IllegalStateException when host is not attached, so call
        // only while host is added.
        dialog.show(host.parentFragmentManager, TAG)
    }
}
