/*
 * Shows a tabbed screen of QQ or WeChat file categories, picked by the "key" intent extra. The
 * lazy tabTitle list describes each tab with a title, an icon, its directory paths and a stly
 * number. MyViewPageAdapter turns each entry into a QQAndWeFileFragment that carries those values
 * as arguments. initView links the TabLayout to the pager and gives each tab a custom
 * icon-and-title view. tabTitle reads flag the first time it is used, so flag must be set in
 * initView before anything touches tabTitle or the adapter.
 */
package com.elmemex.cleaning.ui.activity

import android.os.Bundle
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import android.view.LayoutInflater
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.QQAndWeFileFragment
import com.elmemex.cleaning.utils.Constant
import kotlinx.android.synthetic.main.act_qq_and_we_file_clean.*
import kotlinx.android.synthetic.main.item_qq_and_we_file_tab_clean.view.*

/**
 * QQ或微信扫描和清理
 */
class QQAndWeFileActivity : BaseActivity() {

    // The intent extra key and the two values it may hold.
    companion object {
        const val KEY = "key"
        const val QQ = "qq"
        const val WE = "we"
    }


    // One tab's settings. stly is passed unchanged to the fragment; here it is 1 for picture,
    // video, moments and emoji tabs and 0 for file and voice tabs.
    private class TitleBean {
        var icon: Int = 0 //icon
        var title: String? = null //标题
        var path = ArrayList<String>() //路径
        var stly = 0
    }

    // initView overwrites this; when the extra is missing the result is WE, not this QQ default.
    private var flag = QQ

    override fun initView() {
        // Any value other than "qq", including a missing extra, selects the six WeChat tabs.
        flag = intent.getStringExtra(KEY) ?: WE
        if (flag == QQ) {
            barTitle.setText(R.string.qqFile)
            // Only the three-tab QQ screen forces fixed mode; WeChat keeps the mode set in the
            // layout.
            tableLayout.tabMode = TabLayout.MODE_FIXED
        } else {
            barTitle.setText(R.string.weChatFile)
        }
        barBack.setOnClickListener {
            finish()
        }
        // The adapter must be set before setupWithViewPager, because the tabs are built from
        // getCount and getPageTitle.
        viewPage.adapter = MyViewPageAdapter(this.supportFragmentManager)
        tableLayout.setupWithViewPager(viewPage)
        // There are at most six tabs, so once a page is created the pager keeps it and does not
        // rebuild it.
        viewPage.offscreenPageLimit = 6

        // The tabs exist only after setupWithViewPager, so this loop has to come after it.
        for (index in 0 until tableLayout.tabCount) {
            val tabAt = tableLayout.getTabAt(index) ?: break
            val tabView =
                LayoutInflater.from(this).inflate(R.layout.item_qq_and_we_file_tab_clean, tableLayout, false)
            // Guards against more tabs than descriptors; such a tab would keep an empty custom
            // view.
            if (tabTitle.size > index) {
                tabView.icon.setImageResource(tabTitle[index].icon)
                tabView.title.text = tabTitle[index].title
            }
            tabAt.customView = tabView
        }
    }

    // Built once, on first access, from flag; a read before initView sets flag would fix the list
    // to the QQ tabs.
    private val tabTitle: List<TitleBean> by lazy {
        if (flag == QQ) {
            listOf(
                TitleBean().apply {
                    title = resources.getString(R.string.picture)
                    stly = 1
                    // The QQ picture tab scans two directories, so both go in one path list.
                    path.add(Constant.QQ_PHOTO)
                    path.add(Constant.QQ_CHAT_PIC)
                    icon = R.mipmap.ic_picture_b
                },
                TitleBean().apply {
                    title = resources.getString(R.string.video)
                    stly = 1
                    path.add(Constant.QQ_VIDEO)
                    icon = R.mipmap.ic_video_b
                },
                TitleBean().apply {
                    title = resources.getString(R.string.file)
                    stly = 0
                    path.add(Constant.QQ_File)
                    icon = R.mipmap.ic_file_s
                }
            )
        } else {
            listOf(
                TitleBean().apply {
                    title = resources.getString(R.string.ChatPictures)
                    stly = 1
                    // The WeChat constants are collections, so addAll merges every directory into
                    // one tab.
                    path.addAll(Constant.WE_CHAT_PIC)
                    icon = R.mipmap.ic_picture_s
                },
                TitleBean().apply {
                    title = resources.getString(R.string.CircleFriends)
                    stly = 1
                    path.addAll(Constant.WE_FRIEND)
                    icon = R.mipmap.ic_sns
                },
                TitleBean().apply {
                    title = resources.getString(R.string.emoji)
                    stly = 1
                    path.addAll(Constant.WE_ENOJI)
                    icon = R.mipmap.ic_emoji_s
                },
                TitleBean().apply {
                    title = resources.getString(R.string.video)
                    stly = 1
                    path.addAll(Constant.WE_VIDEO)
                    icon = R.mipmap.ic_video_s
                },
                TitleBean().apply {
                    title = resources.getString(R.string.file)
                    stly = 0
                    path.add(Constant.WE_FILE)
                    icon = R.mipmap.ic_file_s
                },
                TitleBean().apply {
                    title = resources.getString(R.string.Voice)
                    stly = 0
                    path.addAll(Constant.WE_YUYIN)
                    icon = R.mipmap.ic_voice_s
                }
            )
        }
    }

    // Builds one fragment per tab position; the fragment manager keeps fragments it has already
    // created, so getItem is not called again for them.
    inner class MyViewPageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return QQAndWeFileFragment().apply {
                arguments = Bundle().apply {
                    // The fragment reads these values under the keys "path", "stly" and "label".
                    putStringArrayList("path", tabTitle[position].path)
                    putInt("stly", tabTitle[position].stly)
                    putString("label", tabTitle[position].title)
                }
            }
        }

        override fun getCount(): Int {
            return tabTitle.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabTitle[position].title
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_qq_and_we_file_clean
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
