/*
 * Builds a two-page album screen: a ViewPager holding a proposal photo fragment and an other photo
 * fragment, with a TabLayout bound to it whose tab captions are set afterwards.
 */
package com.elmemex.cleaning.ui.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.OtherPhotoManagerFragment
import com.elmemex.cleaning.ui.fragment.ProposalPhotoManagerFragment
import com.google.android.material.tabs.TabLayout

class PhotoManagerActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.act_photo_manager

    override fun initView() {
        setContentText(R.string.AlbumManagement)

        // Both fragments are created once here and handed out by the adapter for their page index.
        val list = listOf(ProposalPhotoManagerFragment(), OtherPhotoManagerFragment())

        findViewById<ViewPager>(R.id.photoManagerViewPager).adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return if (position <= list.size)
                    list[position]
                else
                    list.last()
            }

            // Fixed at 2, matching the two fragments in list.
            override fun getCount(): Int = 2
        }

        // setupWithViewPager builds one tab per adapter page; the adapter gives no page titles, so
        // the tabs get their text in the loop below, which must run after this call.
        findViewById<TabLayout>(R.id.photoManagerTableLayout).setupWithViewPager(findViewById<ViewPager>(R.id.photoManagerViewPager))

        for (i in 0 until findViewById<TabLayout>(R.id.photoManagerTableLayout).tabCount) {
            val tab = findViewById<TabLayout>(R.id.photoManagerTableLayout).getTabAt(i)
            if (i == 0) {
                tab?.setText(R.string.myAlbum)
            } else {
                tab?.setText(R.string.otherAlbum)
            }
        }

    }

    override fun initListener() {

    }

}
