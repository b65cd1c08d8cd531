package com.elmemex.cleaning.presenter

import android.os.Environment
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.cleaning.ui.activity.ShortVideoDesActivity
import com.elmemex.cleaning.utils.getDirFile
import java.io.File

/**
 * Finds the files of each short-video app off the main thread and hands them, app by app, to
 * the screen on the main thread.
 */
class ShortVideoActivityP : BasePresenter<ShortVideoDesActivity>() {

    /** A short-video app: its package and the folder, below the external storage, of its videos. */
    enum class ShortVideoType(val packageName: String, private val folder: String) {
        DOUYIN("com.ss.android.ugc.aweme", "Android/data/com.ss.android.ugc.aweme/cache"),
        KUAISHOU("com.smile.gifmaker", "Android/data/com.smile.gifmaker/cache"),
        XIGUA("com.ss.android.article.video", "Android/data/com.ss.android.article.video/cache");

        fun getPath(): String = File(Environment.getExternalStorageDirectory(), folder).absolutePath
    }

    fun requestData() {
        Thread {
            for (type in ShortVideoType.values()) {
                val files = ArrayList<File>()
                File(type.getPath()).getDirFile(files)
                BaseConstant.mainHandler.post { mMvpView?.get()?.onNext(files, type) }
            }
        }.start()
    }
}
