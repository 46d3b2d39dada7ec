package com.seltanix.rongle.fragment.player

import androidx.viewpager2.widget.ViewPager2
import com.seltanix.rongle.widget.TagTabLayout

/** Keeps the quality sheet's tab highlight in step with its pager. */
class QualityPageChangeCallback(
    private val tabLayout: TagTabLayout
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        tabLayout.onPageScrolled(position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        tabLayout.selectTab(position, true)
    }
}
