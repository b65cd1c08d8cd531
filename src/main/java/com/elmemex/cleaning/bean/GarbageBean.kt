/*
 * One app's entry in a garbage scan: a title, an optional package name, found files and folder
 * items, and a byte total. Setting a title that contains the QQ, WeChat, Weibo or Alipay string
 * also sets packageName, and icon and label query PackageManager with it on each read. Items go in
 * through the locked addItem and come out as a copy, so adds and reads from different threads
 * never touch the list at the same moment.
 */
package com.elmemex.cleaning.bean

import android.graphics.drawable.Drawable

import com.elmemex.base.BaseApplication
import com.elmemex.cleaning.R

import java.io.File

class GarbageBean(){
    /**
     * An app's entry of the storage scan: its package (when known) and a label, which stands as
     * the title; the folders found go in through addItem.
     */
    constructor(packageName: String?, label: String?, id: Int = 0) : this() {
        // title is set before packageName, so an explicit package replaces one inferred from the
        // label. A null package keeps the inferred one.
        title = label
        packageName?.let { this.packageName = it }
        this.id = id
    }

    var id = 0

    private val itemList = ArrayList<GarbageItemBean>()

    fun addItem(item: GarbageItemBean) = synchronized(itemList) { itemList.add(item) }

    /** A copy of the folders, taken under the lock. */
    val items get() = synchronized(itemList) { itemList.toList() }

    var title: String? = null
    get() = field
    set(value) {
        // A null title is ignored and the earlier title stays.
        value ?:return
        // The first match wins, in this order. A title that matches none leaves packageName as it
        // was.
        when {
            value.contains(BaseApplication.application.getString(R.string.qq)) -> packageName = "com.tencent.mobileqq"
            value.contains(BaseApplication.application.getString(R.string.weChat)) -> packageName = "com.tencent.mm"
            value.contains(BaseApplication.application.getString(R.string.weibo)) -> packageName = "com.sina.weibo"
            value.contains(BaseApplication.application.getString(R.string.alipay)) -> packageName = "com.eg.android.AlipayGphone"
        }
        field = value
    }


    var packageName: String? = null
    get() = field

    var garbageItem: ArrayList<Pair<String,GarbageBean>>? = null
    val icon: Drawable?
    get() {
        val app = BaseApplication.application
        var icon: Drawable? = null
        if (packageName != null){
            try {
                // Any failure, such as a package that is not installed, leaves the icon null.
                icon = app.packageManager.getPackageInfo(packageName!!, 0).applicationInfo!!.loadIcon(app.packageManager)
            }catch (e:Exception){

            }
        }
        return icon
    }
    val label: String
        get() {
            val app = BaseApplication.application
            var label: String? = null
            if (packageName != null){
                try {
                    label = app.packageManager.getPackageInfo(packageName!!,0).applicationInfo!!.loadLabel(app.packageManager).toString()
                }catch (e:Exception){
                }
            }
            // Falls back from the installed app's label to title, then to the unknow string, so
            // the result is never null.
            if (label == null)label = title
            if (label == null)label = app.getString(R.string.unknow)
            return label!!
        }

    var garbageFile: ArrayList<File>? = null
    get() = field
    var isChack = false
    get() = field
    /**
     * size plus each item's fileLength, summed over a copy taken under the lock.
     */
    val fileSize get() = size + items.sumOf { it.fileLength }
    var size:Long = 0L
        get() {
        // A nonzero total is cached: files added after the first nonzero read are not counted. A
        // total of 0 is summed again on each read.
        if (field != 0L) return field
        garbageFile?.forEach {
            field = (field +it.length())
        }
        garbageItem?.forEach {g->
            g.second.garbageFile?.forEach {
                field = (field +it.length())
            }
        }
        return field
    }
}
