/*
 * Checks the storage scans against files made on the emulated external storage. ScanP.single is a
 * shared presenter: a view is attached first, requestData then starts a scan, and results reach
 * the view's onNext and onComplete through the main looper that waitFor runs. The Disposable that
 * requestData returns can stop the scan. FileManager is checked through its directory walks inside
 * runBlocking, and through its full storage scan reporting to a NextFileCallback.
 */
package com.elmemex.cleaning

import android.os.Environment
import android.os.Looper
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.file.FileType
import com.elmemex.cleaning.file.NextFileCallback
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.presenter.ScanP
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val root = Environment.getExternalStorageDirectory()

    private class Photos : ScanP.PhotoView, ScanP.ScanView {
        val images = ArrayList<ImageBean>()
        var complete = false
        override fun onNext(imageBeans: ArrayList<ImageBean>) { images.addAll(imageBeans) }
        override fun onComplete() { complete = true }
    }

    private class Files : ScanP.FileView {
        val files = ArrayList<AllFileBean>()
        var complete = false
        override fun onNext(fileBeans: MutableList<AllFileBean>) { files.addAll(fileBeans) }
        override fun onComplete() { complete = true }
    }

    @Test
    fun scanPHandsEachScreenItsFormatFolderAndMonth() {
        // a.JPG in upper case and b.png count as pictures, while the mp4, pdf and txt files do
        // not. Groups are year*12+month, for example 2020*12+2 = 24242.
        file("DCIM/Camera/a.JPG", 2020, 2)
        file("Pictures/b.png", 2021, 0)
        file("Movies/c.mp4")
        file("Tencent/QQfile_recv/d.pdf", 2019, 11)
        file("Download/e.txt")
        val photos = Photos()
        ScanP.single.attachView(photos)
        ScanP.single.requestData()
        waitFor { photos.complete }
        assertEquals(setOf("a.JPG" to 2020 * 12 + 2, "b.png" to 2021 * 12),
            photos.images.map { File(it.absolutePath!!).name to it.group }.toSet())

        val files = Files()
        ScanP.single.attachView(files)
        // Given a folder list, the scan covers only Tencent, so only d.pdf from December 2019
        // reaches the file view.
        ScanP.single.requestData(arrayListOf(File(root, "Tencent").absolutePath))
        waitFor { files.complete }
        assertEquals(listOf("d.pdf" to 2019 * 12 + 11), files.files.map { it.fileName to it.group })
    }

    @Test
    fun scanPStopsWhenDisposed() {
        // 200 pictures give the scan enough work that disposing at once must stop it before any
        // result or completion arrives.
        repeat(200) { file("many/$it.jpg") }
        val photos = Photos()
        ScanP.single.attachView(photos)
        ScanP.single.requestData().dispose()
        // Leaves time for stray background work to post, then idles the main looper to deliver it.
        // Nothing may arrive.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(photos.complete)
        assertTrue(photos.images.isEmpty())
    }

    @Test
    fun fileManagerScansByFormatAndDepthAndStops() = runBlocking {
        file("scan/a.mp4"); file("scan/b.jpg"); file("scan/sub/c.mp4"); file("scan/sub/deep/d.mp4")
        val dir = FileR(File(root, "scan").absolutePath)
        val videos = FileManager.scanDirFile(dir, { it.name }, { it.extension == "mp4" })
        assertEquals(setOf("a.mp4", "c.mp4", "d.mp4"), videos.toSet())
        // With depth = 1 the walk stops one level below scan, which leaves out sub/deep/d.mp4.
        assertEquals(setOf("a.mp4", "c.mp4"), FileManager.scanDirFile(listOf(dir), { it.name }, { it.extension == "mp4" }, depth = 1).toSet())
        repeat(100) { file("scan/stop/$it.jpg") }
        // A callback that returns false must end the walk early: between 1 and 10 of the 100 files
        // are seen.
        val seen = FileManager.scanDirFile2(FileR(File(root, "scan/stop").absolutePath)) { false }
        assertTrue(seen.size in 1..10)
    }

    @Test
    fun storageScanReportsCachePicturesAsGarbage() {
        // Only the picture inside a cache folder under Android/data counts as garbage. The DCIM
        // picture and the cache txt do not.
        file("Android/data/app/cache/a.jpg"); file("DCIM/b.jpg"); file("Android/data/app/cache/c.txt")
        val garbage = ArrayList<String>()
        var complete = false
        FileManager.addCallBack(object : NextFileCallback {
            // The list is guarded because results may arrive on scan threads while it is read
            // here.
            override fun onNextFile(type: FileType, fileBean: FileBean) { synchronized(garbage) { garbage.add(fileBean.file.name) } }
            override fun onNextFiles(type: FileType, fileBeans: List<FileBean>) {}
            override fun onComplete() { complete = true }
        })
        FileManager.start()
        waitFor { complete }
        assertEquals(listOf("a.jpg"), garbage)
    }
}
