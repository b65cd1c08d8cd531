/*
 * Sets the app up at start. It stores itself and a main-thread Handler both in its companion and
 * in BaseConstant, and fills BaseConstant's channel, app name and version. It then starts
 * AccountManager and Bugly and keeps UserActivityManager's stack in step with activity creation
 * and destruction. Anything that reads these fields relies on onCreate having run first.
 */
package com.elmemex.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.elmemex.base.baseclass.UserActivityManager
import com.elmemex.base.util.PackageUtils
import com.norritra.sign.AccountManager
import com.tencent.bugly.Bugly

open class BaseApplication : Application() {

    companion object {
        lateinit var application: Application
        lateinit var handler: Handler
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        handler = Handler(Looper.getMainLooper())
        BaseConstant.application = this
        BaseConstant.mainHandler = handler
        // AdController's config request sends BaseConstant.channel, so it must be set before any
        // AdController is created.
        BaseConstant.channel = getString(R.string.channel)
        BaseConstant.appName = PackageUtils.getAppName(this)
        BaseConstant.versionName = PackageUtils.getVersionName(this)
        AccountManager.init(this)
        Bugly.init(this, getString(R.string.bugly_app_id), false)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Each created activity is pushed, so the newest is on top, and a destroyed one is
                // removed wherever it sits in the stack.
                UserActivityManager.getInstance().mActivityStack.push(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                UserActivityManager.getInstance().mActivityStack.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
