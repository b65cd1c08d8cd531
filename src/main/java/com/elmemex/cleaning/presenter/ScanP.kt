package com.elmemex.cleaning.presenter

import android.os.Environment
import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.bean.FileType
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.MusicBean
import com.elmemex.cleaning.utils.Constant
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.TimeZone

/**
 * The one scan of the photo, video, document, QQ/WeChat file and recent-file screens: it walks
 * the storage (or the given folders) off the main thread and hands the attached screen, on the
 * main thread, the files it shows, by the ScanView kind the screen is.
 */
class ScanP : BasePresenter<Any>() {
    companion object {
        val single by lazy { ScanP() }
        private const val DAY = 24 * 3600 * 1000L
        /** The recent-file screen shows the files of this many days. */
        private const val RECENT_DAYS = 7
    }

    interface ScanView {
        fun onComplete() {}
    }

    /** Pictures, each with its month group. */
    interface PhotoView : ScanView {
        fun onNext(imageBeans: ArrayList<ImageBean>)
        /** The extensions the screen shows: pictures unless it says otherwise. */
        val formats: List<String> get() = Constant.PICTURE_FORMAT
    }

    interface PhotoVideoView : ScanView {
        fun onNextDataPhoto(imageBean: ImageBean)
        fun onNextDataVideo(imageBean: ImageBean)
    }

    /** Videos, each with its month group. */
    interface VideoView : ScanView {
        fun onNext(fileBeans: List<AllFileBean>)
    }

    /** Every file of the folders asked for, with its month group. */
    interface FileView : ScanView {
        fun onNext(fileBeans: MutableList<AllFileBean>)
    }

    interface DocView : ScanView {
        fun addData(fileBean: AllFileBean)
    }

    /** The files of the last days by day (larger is more recent) and by source and kind. */
    interface LatelyView : ScanView {
        fun onNext(day: Int, fileType: FileType, file: Any, time: Long)
    }

    fun requestData(): Disposable = requestData(null)

    /** Scans the folders, or the whole external storage when there are none. */
    fun requestData(path: ArrayList<String>?): Disposable {
        val dirs = path ?: listOf(Environment.getExternalStorageDirectory().absolutePath)
        // the screen that asks, though another one attaches while this scan runs
        val view = mMvpView
        return Observable.create<File> { e ->
            dirs.forEach { walk(File(it), e) }
            e.onComplete()
        }.buffer(50)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ deliver(view?.get(), it) }, {}, { (view?.get() as? ScanView)?.onComplete() })
    }

    private fun walk(dir: File, e: ObservableEmitter<File>) {
        dir.listFiles()?.forEach {
            if (e.isDisposed) return
            if (it.isDirectory) walk(it, e) else e.onNext(it)
        }
    }

    private fun deliver(view: Any?, files: List<File>) {
        when (view) {
            is PhotoView -> view.onNext(ArrayList(files.filter { it.format() in view.formats }.map { ImageBean(it) }))
            is PhotoVideoView -> files.forEach {
                if (it.format() in Constant.PICTURE_FORMAT) view.onNextDataPhoto(ImageBean(it))
                else if (it.format() in Constant.VIDEO_FORMAT) view.onNextDataVideo(ImageBean(it))
            }
            is VideoView -> view.onNext(files.filter { it.format() in Constant.VIDEO_FORMAT }.map { it.toAllFileBean() })
            is FileView -> view.onNext(files.map { it.toAllFileBean() }.toMutableList())
            is DocView -> files.filter { it.format() in Constant.DOC_FORMAT }.forEach { view.addData(it.toAllFileBean()) }
            is LatelyView -> files.forEach { lately(view, it) }
        }
    }

    private fun lately(view: LatelyView, file: File) {
        val time = file.lastModified()
        val day = ((time + TimeZone.getDefault().getOffset(time)) / DAY).toInt()
        val today = ((System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / DAY).toInt()
        if (today - day >= RECENT_DAYS) return
        val path = file.absolutePath
        val source = when {
            path.startsWith(Constant.CAMERA) -> "Album"
            path.startsWith(Constant.SCREENSHOTS_PHOTO) -> "Screenshots"
            path.startsWith(Constant.DOWNLOAD) -> "Down"
            path.contains("/MicroMsg/", true) || path.contains("/WeiXin/", true) -> "We"
            path.contains("/Tencent/", true) -> "QQ"
            else -> return
        }
        val format = file.format()
        val (kind, bean) = when (format) {
            in Constant.PICTURE_FORMAT -> "pic" to ImageBean(file)
            in Constant.VIDEO_FORMAT -> "video" to ImageBean(file)
            in Constant.MUSIC_FORMAT -> "music" to MusicBean().apply { title = file.name; size = file.length() }
            "apk" -> "apk" to AppBean().apply { label = file.name }
            else -> "file" to file.toAllFileBean()
        }
        val type = FileType.values().firstOrNull { it.name == kind + source } ?: return
        bean.fill(file)
        view.onNext(day, type, bean, time)
    }

    private fun File.format() = extension.lowercase()

    private fun FileBean.fill(file: File) {
        absolutePath = file.absolutePath
        fileSize = file.length()
        fileLastModified = file.lastModified()
    }

    private fun File.toAllFileBean() = AllFileBean().also {
        it.fill(this)
        it.fileName = name
        it.group = it.year * 12 + it.month
    }
}
