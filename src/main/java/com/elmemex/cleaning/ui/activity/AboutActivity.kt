/*
 * Shows an About screen with the app's name, version name and icon, under a title bar whose back
 * button finishes the activity.
 */
package com.elmemex.cleaning.ui.activity

import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.PackageUtils
import com.elmemex.cleaning.R

class AboutActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.act_about_clean
    }

    override fun initView() {
        findViewById<ImageView>(R.id.barBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.barTitle).setText(R.string.aboutUs)
        findViewById<TextView>(R.id.version).setText(PackageUtils.getVersionName(this))
        findViewById<TextView>(R.id.appName).setText(PackageUtils.getAppName(this))
        // Loads the icon from this app's own ApplicationInfo. Flags 0 request no extra metadata.
        findViewById<ImageView>(R.id.iv_icon).setImageDrawable(packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager))
    }
}
