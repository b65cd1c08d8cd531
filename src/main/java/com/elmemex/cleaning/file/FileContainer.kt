package com.elmemex.cleaning.file

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmemex.base.BaseConstant
import com.elmemex.cleaning.bean.FileBean
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * What FileManager's storage scan found, for the screens: the cache pictures (their count) and the
 * APK files. A later scan adds what is new; a file is kept once, by its path.
 */
object FileContainer : NextFileCallback {
    class ApkFile(val absolutePath: String, val fileSize: Long, val packageName: String?, val label: String?, val isInstall: Boolean)

    private val cachePhotos = ConcurrentHashMap.newKeySet<String>()
    private val apkFiles = ConcurrentHashMap<String, ApkFile>()

    private val count = MutableLiveData<Int>()
    val cachePhotoCount: LiveData<Int> get() = count

    /** The APK files found that are still there. */
    val apkFileList get() = apkFiles.values.filter { File(it.absolutePath).exists() }

    override fun onNextFile(type: FileType, fileBean: FileBean) {
        val path = fileBean.absolutePath ?: return
        when (type) {
            FileType.garbageImage -> if (cachePhotos.add(path)) count.postValue(cachePhotos.size)
            FileType.apk -> {
                // An APK that can't be read is listed without package or label, as not installed.
                val meta = try {
                    net.dongliu.apk.parser.ApkFile(File(path)).use { it.apkMeta }
                } catch (e: Exception) {
                    null
                }
                val isInstall = meta != null && try {
                    BaseConstant.application.packageManager.getPackageInfo(meta.packageName, 0) != null
                } catch (e: Exception) {
                    false
                }
                apkFiles[path] = ApkFile(path, File(path).length(), meta?.packageName, meta?.label, isInstall)
            }
        }
    }

    override fun onNextFiles(type: FileType, fileBeans: List<FileBean>) = fileBeans.forEach { onNextFile(type, it) }

    override fun onComplete() {}
}
