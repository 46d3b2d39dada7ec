/*
 * Gives a profile screen a way to close its inline panel and to open four named panels. Each open
 * function first empties and hides the given container through closePanel. It then asks SonPanel
 * to show a panel, titled with a fixed string, on the host fragment's activity.
 */
package com.seltanix.rongle.fragment.profile.viewmodel

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.seltanix.rongle.container.SonPanel

object Functions {

    /** 关闭面板 */
    fun closePanel(hostFragment: Fragment, container: FrameLayout) {
        container.removeAllViews()
        container.visibility = View.GONE
    }

    /** 打开排行榜面板 */
    fun openRanking(hostFragment: Fragment, container: FrameLayout) {
        // Clearing the container first means the inline area is empty and GONE before the new
        // panel is shown; requireActivity throws if the fragment is not attached.
        closePanel(hostFragment, container)
        SonPanel.showPanel(hostFragment.requireActivity(), "排行榜")
    }

    /** 打开分享记录面板 */
    fun openShare(hostFragment: Fragment, container: FrameLayout) {
        closePanel(hostFragment, container)
        SonPanel.showPanel(hostFragment.requireActivity(), "分享记录")
    }

    /** 打开实验室面板 */
    fun openLab(hostFragment: Fragment, container: FrameLayout) {
        closePanel(hostFragment, container)
        SonPanel.showPanel(hostFragment.requireActivity(), "实验室")
    }

    /** 打开好友面板 */
    fun openFriends(hostFragment: Fragment, container: FrameLayout) {
        closePanel(hostFragment, container)
        SonPanel.showPanel(hostFragment.requireActivity(), "好友")
    }
}
