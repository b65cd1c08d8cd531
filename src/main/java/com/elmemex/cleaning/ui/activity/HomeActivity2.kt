/*
 * Hosts the home screen: a ViewPager of three fragment pages linked to a TabLayout, with each
 * tab's icon and title taken from FragmentView in enum order. Setup asks the presenter to scan
 * files and makes sure the service is running. On first launch it offers the floating ball,
 * possibly sending the user to the overlay-permission screen, whose result is handled in
 * onActivityResult. Selecting the third page refreshes MyFragment's time, and resuming after a
 * jump from the floating ball returns to the first page.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import android.view.View
import com.elmemex.ad.ui.ExitDialog
import com.elmemex.base.baseclass.BaseMvpActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.R
import com.elmemex.cleaning.manager.FloatBallManager
import com.elmemex.cleaning.presenter.HomeActivity2P
import com.elmemex.cleaning.presenter.SoftwareManagerFragP
import com.elmemex.cleaning.service.ensureServiceIsRunning
import com.elmemex.cleaning.ui.MANAGE_OVERLAY_PERMISSION_CODE
import com.elmemex.cleaning.ui.fragment.CleanFragment2
import com.elmemex.cleaning.ui.fragment.CommonlyFragment2
import com.elmemex.cleaning.ui.fragment.MyFragment
import com.elmemex.cleaning.view.OpenDesktopViewTipDialog
import kotlinx.android.synthetic.main.act_home_clean2.*

class HomeActivity2 : BaseMvpActivity<HomeActivity2, HomeActivity2P>() {

    // Resolves through page, so callers reach the instance the pager actually shows, even after a
    // recreation.
    val cleanFragment get() = page(FragmentView.cleanFragment)

    /** The page the pager shows: after a recreation the fragment manager's restored one, not the enum's. */
    private fun page(view: FragmentView) =
        supportFragmentManager.fragments.firstOrNull { it.javaClass == view.fragment.javaClass } ?: view.fragment

    companion object {
        // sp save
        private const val NOT_FIRST_KEY = "isfirstkey"
    }


    // Declaration order is the page order (0 clean, 1 commonly, 2 my); initView's tab loop and
    // onPageSelected's position 2 rely on it.
    enum class FragmentView(clazz: Class<out Fragment>, val drawableRes: Int, val title: Int) {
        cleanFragment(CleanFragment2::class.java, R.drawable.selector_clean_clean, R.string.clean),
        commonlyFragment(CommonlyFragment2::class.java, R.drawable.selector_commonly_clean, R.string.Commonly),
        myFragment(MyFragment::class.java, R.drawable.selector_my_clean, R.string.my);

        /**
         * Each fragment is created once per process and kept by the enum, so the same instances
         * outlive this activity; after a recreation the pager shows the restored ones instead.
         */
        val fragment by lazy { clazz.newInstance() }
    }

    /**
     * 悬浮球开关管理器
     */
    private val floatBallSwitchManager = FloatBallManager.getInstance()

    override fun createPresenter() = HomeActivity2P()

    override fun getLayoutId() = R.layout.act_home_clean2

    override fun initView() {
        //设置适配器
        viewPage.adapter = MyViewPagerAdapter(supportFragmentManager, FragmentView.values().map { it.fragment })
        //关联TabLayout和ViewPager
        tableLayout.setupWithViewPager(viewPage)

        // setupWithViewPager creates one tab per adapter page, so index i matches
        // FragmentView.values()[i]. The adapter does not override getPageTitle, so titles and
        // icons are set here.
        for (i in 0 until tableLayout.tabCount){
            tableLayout.getTabAt(i)?.let{
                it.setIcon(ContextCompat.getDrawable(this, FragmentView.values()[i].drawableRes))
                it.setText(FragmentView.values()[i].title)
            }
        }

        mPresenter.scanFile()

        ensureServiceIsRunning(this)
        // The flag is written straight after the dialog is shown, so the tips appear once even if
        // the user dismisses them without choosing.
        if (!SPUtil.getInstance().getBoolean(NOT_FIRST_KEY, false)) {
            showFloatBallTips()
            SPUtil.getInstance().putBoolean(NOT_FIRST_KEY, true)
        }

        // With three pages, a limit of 3 keeps every page attached, so switching tabs never
        // destroys their views.
        viewPage.offscreenPageLimit = 3

        viewPage.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {}

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}

            override fun onPageSelected(position: Int) {
                //选择到我的Fragment时要刷新时间
                if (position == 2) {
                    (page(FragmentView.myFragment) as? MyFragment)?.refreshHaveNoAdTime()
                }
            }

        })
    }

    class MyViewPagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

    }

    /**
     * 提供给外部的接口方法
     */

    fun onComplete() {
        // Sets a static flag on SoftwareManagerFragP, which is visible process-wide rather than
        // only to this activity.
        SoftwareManagerFragP.isComplete = true
    }

    override fun onResume() {
        super.onResume()
        // If the user arrived from the floating ball, jump back to the clean page regardless of
        // the tab last shown.
        if (FloatBallManager.getFromFloatBall()) {
            //从悬浮窗跳转过来，直接切换到首页
            viewPage.currentItem = 0
        }
    }

    /**
     * 显示悬浮球提示框
     */
    private fun showFloatBallTips() {
        val dialog = OpenDesktopViewTipDialog(this)
        dialog.setOpenOnClick(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Before API 23 overlay permission needs no runtime grant, so the switch is turned
                // on directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this@HomeActivity2)) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    intent.data = Uri.parse("package:$packageName")
                    this@HomeActivity2.startActivityForResult(intent, MANAGE_OVERLAY_PERMISSION_CODE)
                } else {
                    floatBallSwitchManager.setFloatBallSwitch(true)
                }
                dialog.dismiss()
            }
        })
        dialog.setNoOpenOnClick(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The permission is re-checked instead of trusting resultCode. The switch turns on only if
        // the user actually granted it.
        if (requestCode == MANAGE_OVERLAY_PERMISSION_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Settings.canDrawOverlays(this)) {
                floatBallSwitchManager.setFloatBallSwitch(true)
            }
        }
    }
    override fun onBackPressed() {
        // super is not called, so pressing Back never finishes the activity directly; ExitDialog
        // handles it.
        ExitDialog(this).show()
    }
}
