/*
 * Reads the app's version name, which is empty when none is set, and the app's label from the
 * package manager.
 */
package com.elmemex.base.util

import android.content.Context

object PackageUtils {
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()
}
