/*
 * Keeps a TagTabLayout in step with a ViewPager2 on the opponent profile and loads each page's
 * data when it is selected. Scroll offsets are forwarded continuously so the tab indicator follows
 * the swipe.
 */
package com.seltanix.rongle.fragment.profile.opponent

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.seltanix.rongle.fragment.profile.ProfilePagerAdapter
import com.seltanix.rongle.widget.TagTabLayout

class OpponentPageChangeCallback(
    private val tagLayout: TagTabLayout,
    private val root: View,
    private val adapter: ProfilePagerAdapter,
    private val activity: FragmentActivity
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        tagLayout.onPageScrolled(position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        tagLayout.selectTab(position, true)
        // 只调用ProfilePagerAdapter的方法加载对应页面的数据
        root.postDelayed({
            when (position) {
                0 -> adapter.loadPlayedWithOverlay(activity)
                1 -> adapter.loadFavoritesWithOverlay(activity)
                2 -> adapter.loadOpponentPlaylistsWithOverlay(activity)
                3 -> adapter.loadFavePlaylistsWithOverlay(activity)
            }
        }, 150)
    }
}
