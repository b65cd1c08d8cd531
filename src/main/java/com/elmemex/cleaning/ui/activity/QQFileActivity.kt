/*
 * Shows QQ files in three tabs on a white tab bar: pictures, videos and other files. getFragment
 * gives one fragment per tab, each reading from its own QQ path constant. getTabView draws each
 * tab from the icon and caption at the same index, so tabs, icons and the fragment list must keep
 * the same order and length.
 */
package com.elmemex.cleaning.ui.activity

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.PathFileFragment
import com.elmemex.cleaning.ui.fragment.PathPhotoFragment
import com.elmemex.cleaning.utils.Constant
import com.google.android.material.tabs.TabLayout

class QQFileActivity : AbsTabActivity() {
    private val tabs = listOf("图片","视频", "文件")
    private val icons = listOf(
        R.mipmap.ic_picture_b,
        R.mipmap.ic_video_b,
        R.mipmap.ic_file_s)

    override fun initTabLayout(tabLayout: TabLayout) {
        tabLayout.setBackgroundColor(Color.WHITE)
    }

    override fun getTabView(position: Int): View {
        // The tab view is inflated against the TabLayout for its layout params but not attached;
        // requireViewById throws if an id is missing instead of returning null.
        val v = LayoutInflater.from(this).inflate(R.layout.item_qq_and_we_file_tab_clean, requireViewById<TabLayout>(R.id.tabTabLayout), false)
        v.requireViewById<ImageView>(R.id.icon).setImageResource(icons[position])
        v.requireViewById<TextView>(R.id.title).text = tabs[position]
        return v
    }

    override fun getFragment(): List<Fragment> {
        return listOf(
            PathPhotoFragment.getInstance(
                arrayOf(
                    Constant.QQ_PHOTO
                )
            ),
            PathPhotoFragment.getInstance(
                arrayOf(
                    Constant.QQ_VIDEO
                )
            ),
            PathFileFragment.getInstance(
                arrayOf(
                    Constant.QQ_T_FILE
                )
            )
        )
    }

    override fun getTitleText(): String {
        return "QQ文件"
    }

}
