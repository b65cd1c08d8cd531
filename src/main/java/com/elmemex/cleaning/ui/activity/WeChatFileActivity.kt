/*
 * Builds a screen of seven tabs, where each tab shows a label and an icon and holds a fragment
 * that scans fixed storage locations. getTabView reads tabs and icons by the same position, and
 * getFragment returns fragments in that same order. These three lists must therefore stay the same
 * length and in the same order. A position past the last entry throws IndexOutOfBoundsException.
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

class WeChatFileActivity : AbsTabActivity() {
    /**
     * The tab labels, in display order. Entry n names the fragment at index n of getFragment.
     */
    private val tabs = listOf("图片或视频", "聊天图片", "朋友圈", "表情", "视频", "文件", "语音")
    private val icons = listOf(
        R.mipmap.ic_picture_s,
        R.mipmap.ic_picture_s,
        R.mipmap.ic_sns,
        R.mipmap.ic_emoji_s,
        R.mipmap.ic_video_s,
        R.mipmap.ic_file_s,
        R.mipmap.ic_voice_s
    )

    /**
     * Only the background is set here; other tab styling is left to the base class.
     */
    override fun initTabLayout(tabLayout: TabLayout) {
        tabLayout.setBackgroundColor(Color.WHITE)
    }

    override fun getTabView(position: Int): View {
        // The TabLayout is passed as parent only so the inflated root gets matching layout params.
        // attachToRoot is false, so the view is returned unattached and the caller adds it.
        return LayoutInflater.from(this).inflate(
            R.layout.item_qq_and_we_file_tab_clean, requireViewById<TabLayout>(R.id.tabTabLayout), false
        ).apply {
            requireViewById<ImageView>(R.id.icon).setImageResource(icons[position])
            requireViewById<TextView>(R.id.title).text = tabs[position]
        }
    }

    override fun getFragment(): List<Fragment> {
        // The photo grid fragment is used for the first five tabs, and the file list fragment for
        // the last two. Each fragment gets the directories it should scan.
        return listOf<Fragment>(
            //图片或视频
            PathPhotoFragment.getInstance(
                arrayOf("/storage/emulated/0/Pictures/WeiXin")
            ),
            //聊天图片
            PathPhotoFragment.getInstance(
                Constant.WE_CHAT_PIC.toTypedArray()
            ),
            //朋友圈
            PathPhotoFragment.getInstance(
                Constant.WE_FRIEND.toTypedArray()
            ),
            //表情
            PathPhotoFragment.getInstance(
                Constant.WE_ENOJI.toTypedArray()
            ),

            //视频
            PathPhotoFragment.getInstance(
                Constant.WE_VIDEO.toTypedArray()
            ),
            //文件
            PathFileFragment.getInstance(
                arrayOf(Constant.WE_FILE)
            ),

            //语音
            PathFileFragment.getInstance(
                Constant.WE_YUYIN.toTypedArray()
            )
        )
    }

    override fun getTitleText(): String = "微信文件"

}
