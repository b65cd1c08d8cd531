package com.elmemex.cleaning.bean

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import java.lang.ref.Reference
import java.lang.ref.WeakReference

/**
 * apkSize is kept apart from the inherited fileSize.
 */
class AppBean : FileBean() {
    var iconDrawable: Drawable? = null
    val icon: Reference<Drawable>? get() = iconDrawable?.let { WeakReference(it) }
    var iconBitmap: Bitmap? = null
    var isApp: Boolean? = null
    var apkSize: Long = 0
    var label = "未知"
    var packageName: String? = null
    var versionName: String? = "未知"
    var otherSize: Long? = null
    var isInstall: Boolean = false
}
