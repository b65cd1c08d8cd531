package com.elmemex.cleaning.file

import android.os.Environment
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.filevisit.MultithreadingScan
import com.elmemex.cleaning.utils.Constant
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The file scans of the screens, on MultithreadingScan, and the one storage scan that reports
 * what it finds to the callbacks added.
 */
object FileManager {
    private val callbacks = CopyOnWriteArraySet<NextFileCallback>(listOf(FileContainer))
    private var job: Job? = null

    fun addCallBack(cb: NextFileCallback) {
        callbacks.add(cb)
    }

    fun removeCallBack(cb: NextFileCallback) {
        callbacks.remove(cb)
    }

    /**
     * Scans the external storage once (again only after the last scan ended): every picture
     * in a cache folder is a garbage image, and the APK files are reported too. FileContainer
     * keeps what it reports.
     */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = GlobalScope.launch {
            val root = FileR(Environment.getExternalStorageDirectory().absolutePath)
            MultithreadingScan.scanFile(listOf(root), { file ->
                if (file.absolutePath.removePrefix(root.absolutePath).lowercase().contains("cache") && file.extension.lowercase() in Constant.PICTURE_FORMAT) {
                    val bean = ImageBean(file)
                    callbacks.forEach { it.onNextFile(FileType.garbageImage, bean) }
                } else if (file.extension.lowercase() == "apk") {
                    val bean = FileBean().apply { absolutePath = file.absolutePath }
                    callbacks.forEach { it.onNextFile(FileType.apk, bean) }
                }
            })
            callbacks.forEach { it.onComplete() }
        }
    }

    suspend fun <T> scanDirFile(dir: FileR, convert: (FileR) -> T, filter: (FileR) -> Boolean, next: DirNextFileCallback<T>? = null): List<T> =
        MultithreadingScan.scanDirFile(dir, convert, filter, next)

    /**
     * The files in the folders and in their sub-folders down to depth levels below.
     */
    fun <T> scanDirFile(dirs: List<FileR>, convert: (FileR) -> T, filter: (FileR) -> Boolean, depth: Int): List<T> {
        fun walk(dir: FileR, depth: Int): List<FileR> = dir.listFiles()?.flatMap {
            if (it.isDirectory) (if (depth > 0) walk(it, depth - 1) else emptyList()) else listOf(it)
        } ?: emptyList()
        return dirs.flatMap { walk(it, depth) }.filter(filter).map(convert)
    }

    /** The files below dir; onNext returning false stops the scan. */
    suspend fun scanDirFile2(dir: FileR, onNext: (FileR) -> Boolean): List<FileR> =
        MultithreadingScan.scanDirFile2(dir, null, onNext)
}
