/*
 * Walks external storage once and sorts every file into shared static lists read by other screens:
 * cached pictures, APK paths, big files, music and documents. scanFile clears those lists and the
 * completion flags, emits each regular file from a depth-first walk on an io thread, maps it to an
 * AllFileBean and classifies it on the main thread. Each addition posts the matching NextFileType
 * on EventBus. When the walk ends or fails, the view and the other scanners' flags are marked
 * complete.
 */
package com.elmemex.cleaning.presenter

import android.os.Environment

import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.MusicBean
import com.elmemex.cleaning.ui.activity.BigFileActivity
import com.elmemex.cleaning.ui.activity.DocActivity2
import com.elmemex.cleaning.ui.activity.HomeActivity2
import com.elmemex.cleaning.ui.activity.MusicActivity
import com.elmemex.cleaning.ui.fragment.CleanFragment2
import com.elmemex.cleaning.utils.Constant

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.greenrobot.eventbus.EventBus

class HomeActivity2P : BasePresenter<HomeActivity2>() {
    companion object {
        var isComplete = false
            private set  //最后扫描完成证明其他扫描也完成
    }

    fun scanFile(): Disposable {
        isComplete = false
        SoftwareManagerFragP.apkListPath.clear()
        CleanFragment2.garbageImg.clear()
        // Cleared up front so a repeated scan does not append to the previous results.
        listOf(BigFileActivity.bigFile, MusicActivity.musicList, DocActivity2.docList).forEach { it.clear() }
        SoftwareManagerFragP.isComplete = false
        return Observable.create<File> {
            emiterFile(Environment.getExternalStorageDirectory().absolutePath,it)
            it.onComplete()
        }.map {
            AllFileBean().apply {
                absolutePath = it.absolutePath
                isFile = it.isFile
                fileName = it.name
                fileLastModified = it.lastModified()
                fileSize = it.length()
                // Folds year and month into one number, so beans from the same month share a
                // group; for example, year 1 and month 2 give 14.
                group = year * 12 + month
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bean ->
                    if (Constant.PICTURE_FORMAT.contains(bean.format)) {
                        if (bean.absolutePath?.toLowerCase()?.contains("cache") == true) {
                            if (mMvpView?.get()?.cleanFragment is CleanFragment2) {
                                (mMvpView?.get()?.cleanFragment as CleanFragment2).pictureCount++
                            }
                            CleanFragment2.garbageImg.add(ImageBean().apply {
                                absolutePath = bean.absolutePath
                                fileLastModified = bean.fileLastModified
                                group = year * 12 + month
                            })
                        }
                    } else if (bean.format == "apk") {
                        // A null path returns from this lambda only, skipping just this file.
                        SoftwareManagerFragP.apkListPath.add(bean.absolutePath?:return@subscribe)
                    } else if ((bean.fileSize shr 20) / 15 > 0) {
                        BigFileActivity.bigFile.add(bean)
                        EventBus.getDefault().post(NextFileType.bigFile)
                    } else if (Constant.MUSIC_FORMAT.contains(bean.format)) {
                        MusicActivity.musicList.add(MusicBean().apply {
                            absolutePath = bean.absolutePath
                            size = bean.fileSize
                            title = bean.fileName
                            fileLastModified = bean.fileLastModified
                        })
                        EventBus.getDefault().post(NextFileType.music)
                    } else if (Constant.DOC_FORMAT.contains(bean.format)) {
                        DocActivity2.docList.add(bean)
                        EventBus.getDefault().post(NextFileType.doc)
                    }
                }, {
                    mMvpView?.get()?.onComplete()
                    CleanFragment2.garbageImg.setComplete(true)
                    SoftwareManagerFragP.isComplete = true
                }, {
                    mMvpView?.get()?.onComplete()
                    SoftwareManagerFragP.isComplete = true
                    CleanFragment2.garbageImg.setComplete(true)
                    // set on the main thread after the last file is sorted, so reading true means
                    // the file lists are filled
                    isComplete = true
                    // Posts every type once more, so each is posted at least once even when no
                    // file of that type was found.
                    NextFileType.values().forEach { type ->
                        EventBus.getDefault().post(type)
                    }
                })
    }
    enum class NextFileType{
        music,doc,bigFile
    }

    /**
     * 遍历文件
     * @param strPath 路径
     */
    private fun emiterFile(strPath: String, oe:ObservableEmitter<File>,taskNumber:Int = 0)  {
        // listFiles returns null for an unreadable path or a non-directory, which ends this
        // branch. Each subdirectory is walked fully before the next sibling is visited.
        val files = File(strPath).listFiles() ?: return
        var dirCount = taskNumber + files.size
        for (file in files) {
            if (file.isDirectory) {
                emiterFile(file.absolutePath, oe,dirCount)
                dirCount--
            } else { //若是文件
                oe.onNext(file)
                dirCount--
            }
        }
    }
}
