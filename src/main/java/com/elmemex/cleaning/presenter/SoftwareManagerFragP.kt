/*
 * Loads the rows for a software-manager screen: installed non-system apps, or APK files found
 * under the paths in apkListPath. loadData runs the scan on an RxJava io thread and pushes each
 * AppBean to the fragment on the main thread, ending with onComplete. An APK-type load that starts
 * before isComplete is true parks the presenter in softwareP, and setting isComplete to true
 * resumes it. On devices below API 26, each app's storage size is fetched through a reflected
 * PackageManager call, and the fragment is refreshed later through the main-thread handler.
 */
package com.elmemex.cleaning.presenter

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.ui.fragment.SoftwareManagerFragment

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.lang.reflect.InvocationTargetException

import kotlin.properties.Delegates

import net.dongliu.apk.parser.ApkFile

class SoftwareManagerFragP : BasePresenter<SoftwareManagerFragment>() {

    /**
     * Lazy caches the first result, even null, so a context missing at first access stays null for
     * this presenter's lifetime.
     */
    private val context by lazy {
        fragment?.context
    }
    private val fragment by lazy { mMvpView?.get() }

    /**
     * Looked up once on first use; if the method is absent, getMethod throws
     * NoSuchMethodException, which getApkSize passes up to the catch in launchInstallApp.
     */
    private val method by lazy {
        PackageManager::class.java.getMethod(
            "getPackageSizeInfo",
            String::class.java, IPackageStatsObserver::class.java
        )
    }

    /**
     * The stats observer is called off the main thread, so UI refreshes are posted through this
     * main-looper handler.
     */
    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Returns the subscription, or null when the load is parked until the APK scan finishes.
     */
    fun loadData(): Disposable? {
        val view = mMvpView?.get()
        val context = view?.context
        val type = view?.arguments?.getInt(SoftwareManagerFragment.SOFTWARE_KEY)

        /*
        * 立即加载的条件（满足其一）
        * 1. 不是apk页面
        * 2. apk扫描已完成
        * 3. 由扫描完成回调触发 (isComplete is already true then)
        * 否则记下当前实例，等扫描完成后再加载
        * */
        if (type != SoftwareManagerFragment.APK || isComplete) {
            // onComplete is reached whether or not anything was emitted, including when context is
            // null or type matches neither case.
            val observable = Observable.create<AppBean> {

                if (context != null) {
                    when (type) {
                        SoftwareManagerFragment.APP -> launchInstallApp(it)
                        SoftwareManagerFragment.APK -> {
                            for (strPath in apkListPath) {
                                launchFormatFile(it, strPath)
                            }
                        }
                    }
                }
                // 完结
                it.onComplete()
            }

            // Scanning and parsing run on an io thread; the error handler also calls onComplete,
            // so the view is told the load has ended on both paths.
            return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mMvpView?.get()?.onNext(it)
                }, {
                    Log.e("RxJava异常", "apk,app")
                    it.printStackTrace()
                    mMvpView?.get()?.onComplete()
                }, {
                    mMvpView?.get()?.onComplete()
                })
        } else {
            // Only one presenter can be parked; a later parked call replaces this one.
            softwareP = this
            return null
        }
    }

    /**读取已安装的APP*/
    private fun launchInstallApp(emitter: ObservableEmitter<AppBean>) {
        // The elvis return inside this inline forEach leaves launchInstallApp entirely, ending the
        // listing rather than skipping one app.
        context?.packageManager?.getInstalledPackages(0)?.forEach { packageInfo ->
            // 过滤系统APP
            if (packageInfo.applicationInfo!!.flags.and(ApplicationInfo.FLAG_SYSTEM) == 0) {
                val appBean = AppBean()
                appBean.isApp = true
                //名称获取
                appBean.packageName = packageInfo.packageName
                appBean.label =
                        packageInfo.applicationInfo!!.loadLabel(context?.packageManager ?: return).toString()
                //图标获取
                appBean.iconDrawable = packageInfo.applicationInfo!!.loadIcon(context?.packageManager)
                //版本信息
                appBean.versionName = packageInfo.versionName
                //获取大小
                appBean.apkSize = File(packageInfo.applicationInfo!!.sourceDir).length()

                //获取存储空间
                try {
                    // Build.VERSION_CODES.O is API 26, so sizes are only requested on older
                    // systems.
                    if (context != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        //如果系统大于等于API26则不读取后面的内容
                        getApkSize(context!!, appBean.packageName, appBean, fragment!!)
                    }
                } catch (e: Exception) {
                    Log.e("RxJava", "通过反射获取存储失败")
                }
                // The bean is emitted before the async size callback runs, so otherSize may be
                // filled in afterwards and shown through upUI.
                emitter.onNext(appBean)
            }
        }
    }

    /**启动单个格式解析*/
    private fun launchFormatFile(emitter: ObservableEmitter<AppBean>, strPath: String) {
        // Directories are walked recursively, so every nested file under a listed root is checked.
        val file = File(strPath)
        if (!file.exists()) {
            return
        } else if (file.isDirectory) {
            file.listFiles()?.forEach { child -> launchFormatFile(emitter, child.absolutePath) }
        } else {
            val path = file.absolutePath
            // Case-sensitive check: "/sdcard/a.apk" matches, "/sdcard/a.APK" does not, and a path
            // with no dot compares the whole path.
            if ("apk" == path.substringAfterLast('.')) {
                val appBean = AppBean()
                appBean.isApp = false
                //获取文件大小
                appBean.apkSize = file.length()
                appBean.absolutePath = path
                try {
                    // use closes the ApkFile even when parsing throws.
                    ApkFile(File(path)).use {
                        // Metadata or icon failures are ignored, so the bean keeps whatever fields
                        // were set before the failure.
                        try {
                            val apkMeta = it.apkMeta
                            appBean.label = apkMeta.label
                            appBean.packageName = apkMeta.packageName
                            appBean.versionName = apkMeta.versionName
                            val byteArray = it.iconFile.data
                            appBean.iconBitmap = BitmapFactory.decodeByteArray(
                                byteArray,
                                0,
                                byteArray!!.size
                            )
                        } catch (e1: Exception) {
                        }
                        // getPackageInfo throws when the package is not installed; a null
                        // packageName fails at the !! and is also treated as not installed.
                        try {
                            context?.packageManager?.getPackageInfo(
                                appBean.packageName!!, PackageManager.GET_ACTIVITIES
                            )
                            appBean.isInstall = true
                        } catch (e: Exception) {
                            appBean.isInstall = false
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Emitted even if opening the APK failed, carrying only size and path.
                emitter.onNext(appBean)
            }
        }
    }

    @Throws(NoSuchMethodException::class, InvocationTargetException::class, IllegalAccessException::class)
    fun getApkSize(
        context: Context, pkgName: String?, appBean: AppBean, fragment: SoftwareManagerFragment
    ) {
        if (pkgName == null) {
            return
        }
        val statsObserver = object : IPackageStatsObserver.Stub() {
            override fun onGetStatsCompleted(pStats: PackageStats?, succeeded: Boolean) {
                if (succeeded && pStats != null) {
                    // For example, codeSize 10 MB, dataSize 4 MB and cacheSize 1 MB give an
                    // otherSize of 15 MB.
                    appBean.otherSize = pStats.codeSize + pStats.dataSize + pStats.cacheSize
                    handler.post { fragment.upUI() }
                }
            }
        }
        // Failures inside the hidden method arrive wrapped in InvocationTargetException.
        method.invoke(context.packageManager, pkgName, statsObserver)
    }

    companion object {
        var softwareP: SoftwareManagerFragP? = null
        /**
         * Root paths scanned by loadData for the APK type; shared by every presenter instance.
         */
        val apkListPath by lazy { ArrayList<String>() }
        /**
         * Setting this to true runs a deferred loadData on the parked presenter, which passes the
         * gate because the new value is already set; softwareP is cleared after that call returns.
         */
        var isComplete: Boolean by Delegates.observable(false) { _, _, new ->
            if (new) {
                softwareP?.loadData()
                softwareP = null
            }
        }
    }
}
