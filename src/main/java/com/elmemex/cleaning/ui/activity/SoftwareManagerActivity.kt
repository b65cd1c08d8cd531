/*
 * Shows software management pages in a ViewPager linked to a TabLayout, each page a
 * SoftwareManagerFragment. initView must call oppo() before setting the adapter, because the
 * adapter's page count comes from pageCount. Each tab gets a custom view with a title and a bottom
 * indicator. A non-null "key" extra opens the second page and moves the indicator there. The tab
 * listener enlarges the selected title to 17sp and shrinks the others to 15sp.
 */
package com.elmemex.cleaning.ui.activity

import android.os.Bundle
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.SoftwareManagerFragment
import kotlinx.android.synthetic.main.act_software_manager_clean.*

class SoftwareManagerActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.act_software_manager_clean

    // Stays 2 unless oppo() lowers it to 1; the adapter reads it for its count and for each
    // fragment's type.
    private var pageCount = 2

    override fun initView() {
        // Runs first so a single-page channel already has pageCount 1 when the adapter is built.
        oppo()

        // Only null versus non-null matters; any string, empty included, selects the second page.
        val key = intent.getStringExtra("key")

        viewPage.adapter = MyAdapter(supportFragmentManager)
        tableLayout.setupWithViewPager(viewPage)

        for (i in 0 until tableLayout.tabCount) {
            val tabAt = tableLayout.getTabAt(i)
            tabAt?.customView = LayoutInflater.from(this)
                .inflate(
                    R.layout.item_software_tab2_clean,
                    tableLayout, false
                )
            // With one page, its single tab takes the APK cleaning title and never shows the
            // indicator.
            if (tableLayout.tabCount < 2) {
                tabAt?.customView?.findViewById<TextView>(R.id.tabTitle)?.setText(R.string.apkClean)
                tabAt?.customView?.findViewById<View>(R.id.bottomView)?.visibility = View.GONE
                continue
            }
            when (i) {
                0 -> {
                    tabAt?.customView?.findViewById<TextView>(R.id.tabTitle)
                        ?.setText(R.string.GeekUninstaller)
                    // The indicator starts on the tab that will be shown: tab 0 when no key was
                    // passed.
                    if (key == null) {
                        tabAt?.customView?.findViewById<View>(R.id.bottomView)?.visibility =
                            View.VISIBLE
                    }
                }
                1 -> {
                    tabAt?.customView?.findViewById<TextView>(R.id.tabTitle)
                        ?.setText(R.string.apkClean)
                    if (key != null) {
                        tabAt?.customView?.findViewById<View>(R.id.bottomView)?.visibility =
                            View.VISIBLE
                    }
                }
            }
        }

        // With two tabs and a key such as "x", the pager jumps to page 1. With one tab, the pager
        // stays on its only page.
        key?.let {
            if (tableLayout.tabCount < 2) return@let
            viewPage.currentItem = 1
        }

        initClick()
    }

    private fun initClick() {
        back.setOnClickListener {
            finish()
        }

        tableLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                // A single tab keeps its indicator hidden.
                if (tableLayout.tabCount > 1) {
                    tab?.customView?.findViewById<View>(R.id.bottomView)?.visibility = View.GONE
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                if (tableLayout.tabCount > 1) {
                    tab?.customView?.findViewById<View>(R.id.bottomView)?.visibility = View.VISIBLE
                }
            }

        })
    }

    // The oppo channel only shows the APK cleaning page, without tabs
    private fun oppo() {
        if (BaseConstant.channel == "_oppo") {
            tableLayout.visibility = View.GONE
            pageCount = 1
            centerText.setText(R.string.apkClean)
        }
    }

    inner class MyAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {


        /**
         * Holds each built fragment by position, so later calls for that position return the same
         * instance.
         */
        val fragments: HashMap<Int, Fragment> by lazy { hashMapOf<Int, Fragment>() }

        override fun getItem(position: Int): Fragment {
            val fragment = fragments[position]
            if (fragment != null) {
                return fragment
            }
            val softwareManagerFragment = SoftwareManagerFragment()
            val bundle = Bundle()
            // The only page of a one-page pager gets the APK type instead of its position 0. With
            // two pages, positions 0 and 1 are passed as the type.
            if (pageCount == 1) {
                bundle.putInt(SoftwareManagerFragment.SOFTWARE_KEY, SoftwareManagerFragment.APK)
            } else {
                bundle.putInt(SoftwareManagerFragment.SOFTWARE_KEY, position)
            }
            softwareManagerFragment.arguments = bundle
            fragments[position] = softwareManagerFragment
            return softwareManagerFragment
        }

        override fun getCount(): Int {
            return pageCount
        }
    }
}
