package com.elmemex.cleaning.ui.activity

import android.view.View
import androidx.fragment.app.Fragment
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.MySimpViewPageAdapter
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.act_abs_tab_clean.*

/**
 * A titled screen of tabs: one page a fragment of getFragment, each tab showing getTabView.
 */
abstract class AbsTabActivity : BaseActivity() {

    abstract fun initTabLayout(tabLayout: TabLayout)

    abstract fun getTabView(position: Int): View

    abstract fun getFragment(): List<Fragment>

    abstract fun getTitleText(): String

    override fun getLayoutId() = R.layout.act_abs_tab_clean

    override fun initView() {
        barTitle.text = getTitleText()
        barBack.setOnClickListener { finish() }
        val fragments = getFragment()
        tabViewPager.adapter = MySimpViewPageAdapter(supportFragmentManager, fragments)
        tabViewPager.offscreenPageLimit = fragments.size
        tabTabLayout.setupWithViewPager(tabViewPager)
        initTabLayout(tabTabLayout)
        for (index in fragments.indices) {
            tabTabLayout.getTabAt(index)?.customView = getTabView(index)
        }
    }
}
