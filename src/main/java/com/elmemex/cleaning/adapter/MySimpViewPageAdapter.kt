/*
 * Serves a fixed, caller-owned list of fragments to a ViewPager by index; the page count follows
 * the list size and titles come from the superclass.
 */
package com.elmemex.cleaning.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MySimpViewPageAdapter(fragmentManager: FragmentManager, val fragments: List<Fragment>) : FragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {

        // The PagerAdapter base returns null here, so pages get no titles unless this is changed.
        return super.getPageTitle(position)
    }
}
