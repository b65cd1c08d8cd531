package com.elmemex.cleaning.ui.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elmemex.cleaning.R
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_cpu_adview.*

/**
 * Tabbed pager of Baidu content channels, one CpuFragment per channel.
 */
class CpuAdViewFragment : Fragment(R.layout.fragment_cpu_adview) {
    private val channels = arrayOf(
        1022 to "推荐",
        1057 to "视频",
        1081 to "热讯",
        1001 to "娱乐",
        1043 to "健康",
        1012 to "军事",
        1042 to "母婴",
        1035 to "生活",
        1068 to "图集",
        1025 to "搞笑"
    )

    // Each channel gets one CpuFragment, built once and then reused by the pager, so positions
    // here match positions in channels; after a restore the pager's restored pages take their place.
    private val fragments = channels.map { CpuFragment.getInstance(it.first) }.toMutableList()
    private var currentFragment = fragments.first()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the visible page is moved to the resumed state.
        viewPagerCpu.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = fragments.size
            override fun getItem(position: Int) = fragments[position]
            override fun instantiateItem(container: ViewGroup, position: Int) =
                (super.instantiateItem(container, position) as CpuFragment).also {
                    if (currentFragment === fragments[position]) currentFragment = it
                    fragments[position] = it
                }
            override fun getPageTitle(position: Int): CharSequence? = channels[position].second
            // Pages are kept alive instead of being destroyed
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {}
        }

        tabLayoutCpu.setupWithViewPager(viewPagerCpu)
        tabLayoutCpu.tabMode = TabLayout.MODE_SCROLLABLE
        viewPagerCpu.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                // Tracks the page the user sees so that tryBack acts on that page's web history.
                currentFragment = fragments[position]
            }
        })
    }

    // Returns true when the visible page moved back in its own history, and false when the back
    // press is left to the caller.
    fun tryBack() = currentFragment.tryBack()
}
