package com.elmemex.base.util.statusbarutil

import android.app.Activity
import com.gyf.immersionbar.ImmersionBar

object StatusBarUtil {
    /**
     * Lays the content under a transparent status bar, with dark or light icons.
     */
    fun setImmersiveStatusBar(activity: Activity, dark: Boolean) {
        ImmersionBar.with(activity).transparentStatusBar().statusBarDarkFont(dark).init()
    }
}
