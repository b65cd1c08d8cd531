package com.elmemex.cleaning.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.NameSortAppFragment
import com.elmemex.cleaning.ui.fragment.UseSpaceSortAppFragment
import com.google.android.material.tabs.TabLayout

/**
 * CleanFragment's software screen: the installed apps by name, and the apps in use by the space
 * they take.
 */
class AppActivity2 : AbsTabActivity() {
    private val tabs = listOf(R.string.sortByName, R.string.sortBySpace)

    override fun initTabLayout(tabLayout: TabLayout) {
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_base))
    }

    override fun getTabView(position: Int): View =
        LayoutInflater.from(this).inflate(R.layout.item_software_tab2_clean, requireViewById<TabLayout>(R.id.tabTabLayout), false)
            .apply { requireViewById<TextView>(R.id.tabTitle).setText(tabs[position]) }

    override fun getFragment(): List<Fragment> = listOf(NameSortAppFragment(), UseSpaceSortAppFragment())

    override fun getTitleText(): String = getString(R.string.home_software)
}
