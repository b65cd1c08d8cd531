/*
 * Scans storage for removable files and sorts them into the three groups that CleanFragment2
 * shows: per-package cache or log, ad garbage and other garbage. scanGarbage resets the shared
 * CleanFragment2.listData and the group lists, then walks app paths, Constant.appGarbage and the
 * home garbage directories on an io thread through scanGarbageFile. scanGarbageFile emits each
 * matching file and adds its size to the running total. A filter groups each file into a
 * GarbageBean, and the subscriber hands every file to the view on the main thread.
 */
package com.elmemex.cleaning.presenter

import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.ui.fragment.CleanFragment2
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.getAppPath
import com.elmemex.cleaning.utils.getDirFileSize

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

class CleanFragment2P : BasePresenter<CleanFragment2>() {

    private var sizes = 0L
    private val listGarbagePair = arrayListOf<Pair<String, String>>()
    private val cachePair = Pair(BaseConstant.application.getString(R.string.cacheOrLog)
            , arrayListOf<GarbageBean>())
    private val garbagePair = Pair(BaseConstant.application.getString(R.string.garbageFile)
            , arrayListOf<GarbageBean>())
    private val adPair = Pair(BaseConstant.application.getString(R.string.adGarbage)
            , arrayListOf<GarbageBean>())
    /**
     * Built lazily from listGarbagePair on first access, which comes after the home garbage is added.
     */
    val listGarbagePath by lazy {
        listGarbagePair.map { it.second }
    }

    fun scanGarbage(): Disposable {
        CleanFragment2.listData.clear()
        cachePair.second.clear()
        garbagePair.second.clear()
        adPair.second.clear()
        listGarbagePair.clear()
        listGarbagePair.addAll(Constant.homeGarbage)
        CleanFragment2.listData.add(cachePair)
        CleanFragment2.listData.add(garbagePair)
        CleanFragment2.listData.add(adPair)
        setSizes(0)
        // These tell the filter where the file being emitted came from: packageName is set during
        // the app scans and title during the home garbage scan, with the other left null.
        var packageName: String? = null
        var title: String? = null
        return Observable.create<File> { emitter ->
            title = null
            getAppPath().forEach {
                packageName = it.first
                scanGarbageFile(emitter, it.second)
            }
            Constant.appGarbage.forEach {
                packageName = it.first
                scanGarbageFile(emitter, it.second, true)
            }
            packageName = null
            listGarbagePair.forEach {
                title = it.first
                scanGarbageFile(emitter, it.second, true)
            }
            mMvpView?.get()?.apply {
                complete()
            }
        }.filter {
            var isNew = true
            var bean: GarbageBean? = null
            // Searches all three groups for a bean with the same title or package, so files from
            // one app or one garbage entry collect into one GarbageBean, which is added to a group
            // only the first time.
            for (data in CleanFragment2.listData) {
                bean = data.second.find { bean ->
                    (bean.title != null && bean.title == title) ||
                            (bean.packageName != null && bean.packageName == packageName)
                }
                if (bean != null)
                    break
            }
            val garbageBean = bean ?: GarbageBean()
            if (bean != null)
                isNew = false
            if (garbageBean.garbageFile == null)
                garbageBean.garbageFile = arrayListOf()
            garbageBean.garbageFile?.add(it)
            when {
                packageName != null -> {
                    garbageBean.packageName = packageName
                    if (isNew)
                        cachePair.second.add(garbageBean)
                }
                title != null -> {
                    garbageBean.title = title
                    // A title containing the AD string goes to the ad group, and any other title
                    // goes to the general garbage group.
                    when {
                        title!!.contains(BaseConstant.application.getString(R.string.AD)) -> if (isNew)
                            adPair.second.add(garbageBean)
                        else -> if (isNew)
                            garbagePair.second.add(garbageBean)
                    }
                }
            }
            // Every file passes on to the clean list; grouping it into a GarbageBean is a side effect.
            true
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mMvpView?.get()?.addGarbageFile(it)
                }
    }

    private fun setSizes(value: Long) {
        sizes = value
        mMvpView?.get()?.garbageSize = sizes
    }

    /**
     * With isGarbageDir true, every file below path counts; otherwise only files whose extension
     * is in Constant.clearType count. A missing path or an empty or unreadable directory yields
     * nothing.
     */
    private fun scanGarbageFile(ob: ObservableEmitter<File>
                                , path: String, isGarbageDir: Boolean = false) {
        val dir = File(path)
        if (!dir.exists())
            return
        val files = dir.listFiles()
        if (files != null && files.isNotEmpty()) {
            for (file in files) {
                if (file.isDirectory) {
                    if (!isGarbageDir) {
                        // Home garbage directories are skipped here because scanGarbage walks them
                        // afterwards with a title; scanning them here as well would count their
                        // files twice.
                        if (listGarbagePath.contains(file.absolutePath))
                            continue
                        // A lowercased name containing either word switches the subtree to garbage
                        // mode, e.g. "Logs" or "app_cache".
                        if (file.name.toLowerCase().contains("cache")
                                || file.name.toLowerCase().contains("log")) {
                            scanGarbageFile(ob, file.absolutePath, true)
                        } else
                            scanGarbageFile(ob, file.absolutePath)
                    } else {
                        scanGarbageFile(ob, file.absolutePath, true)
                    }
                } else {
                    // substringAfterLast returns the whole path when there is no dot, so
                    // "/a/b.tmp" is checked as "tmp" but "/a/README" as the full path.
                    if (isGarbageDir || Constant.clearType.contains(file.absolutePath.substringAfterLast("."))) {
                        setSizes(sizes + getDirFileSize(file))
                        ob.onNext(file)
                    }
                }
            }
        }
    }
}
