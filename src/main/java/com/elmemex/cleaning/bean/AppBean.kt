/*
 * Describes an app or APK: label, icon, version, install state and byte counts, with totalSize
 * adding app, data and cache bytes to the inherited fileSize. getAppBean fills one for an
 * installed package from PackageManager and, from Android 8.0, from StorageStatsManager. When no
 * storage stats are available, only appBytes is set, from the APK file length.
 */
package com.elmemex.cleaning.bean

import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Process
import android.os.storage.StorageManager
import android.graphics.drawable.Drawable
import java.io.File
import java.lang.ref.Reference
import java.lang.ref.WeakReference

class AppBean : FileBean() {
    var iconDrawable: Drawable? = null
    /**
     * Each read wraps the current drawable in a new WeakReference, or returns null when no
     * drawable is set.
     */
    val icon: Reference<Drawable>? get() = iconDrawable?.let { WeakReference(it) }
    var iconBitmap: Bitmap? = null
    var isApp: Boolean? = null
    var apkSize: Long = 0
    var label = "未知"
    var packageName: String? = null
    var versionName: String? = "未知"
    var otherSize: Long? = null
    var isInstall: Boolean = false
    var appBytes: Long = 0
    var dataBytes: Long = 0
    var cacheBytes: Long = 0
    /**
     * getAppBean never sets fileSize, so for its beans this is only the storage-stats sum.
     */
    val totalSize get() = appBytes + dataBytes + cacheBytes + fileSize
    /** Milliseconds since the app was last used. */
    var lastUseTimeInterval: Long = 0

    companion object {
        /** The installed package's label, icon, version and sizes; null when it is not installed. */
        fun getAppBean(context: Context, packageName: String): AppBean? {
            val pm = context.packageManager
            val info = try {
                pm.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                return null
            }
            // PackageInfo may carry no applicationInfo, and then there is nothing to describe.
            val app = info.applicationInfo ?: return null
            return AppBean().apply {
                this.packageName = packageName
                label = app.loadLabel(pm).toString()
                iconDrawable = app.loadIcon(pm)
                versionName = info.versionName
                isApp = true
                isInstall = true
                absolutePath = app.sourceDir
                // Without storage stats (below 8.0, or none for the package) the APK's size stands for the app.
                val stats = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try {
                    // Any exception from the query, such as a denied permission, gives null and
                    // leads to the APK-size branch.
                    context.getSystemService(StorageStatsManager::class.java)
                        .queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle())
                } catch (e: Exception) {
                    null
                } else null
                if (stats != null) {
                    appBytes = stats.appBytes
                    dataBytes = stats.dataBytes - stats.cacheBytes // StorageStats counts the cache in data
                    cacheBytes = stats.cacheBytes
                } else {
                    // With a null sourceDir, or a file that is not there, this is 0, and dataBytes
                    // and cacheBytes stay 0.
                    appBytes = app.sourceDir?.let { File(it).length() } ?: 0
                }
            }
        }
    }
}
