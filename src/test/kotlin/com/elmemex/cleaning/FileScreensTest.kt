/*
 * Drives the file-cleaning screens under Robolectric against real files made on the emulated
 * external storage, checking how each lists, sorts, groups, selects, deletes and opens them. Most
 * tests fill a screen's shared static list or let the screen scan, build the activity, and then
 * call scanComplete() to mark the scan as ended. Deletes go through confirmDialog() and then
 * waitFor(), because they finish off the main thread. Opening a row is checked through the
 * ACTION_VIEW intent the application recorded. reset() runs before every test because the lists,
 * the FileProvider cache and the completion flag are static and outlive a test.
 */
package com.elmemex.cleaning

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.cleaning.adapter.FileAdapter
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.FileType
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.MusicBean
import com.elmemex.cleaning.presenter.HomeActivity2P
import com.elmemex.cleaning.ui.activity.AllFileActivity
import com.elmemex.cleaning.ui.activity.BigFileActivity
import com.elmemex.cleaning.ui.activity.DocActivity2
import com.elmemex.cleaning.ui.activity.LatelyActivity
import com.elmemex.cleaning.ui.activity.MusicActivity
import com.elmemex.cleaning.ui.activity.QQAndWeFileActivity
import com.elmemex.cleaning.ui.activity.QQFileActivity
import com.elmemex.cleaning.ui.activity.WeChatFileActivity
import com.elmemex.cleaning.ui.fragment.DocFragment
import com.elmemex.cleaning.ui.fragment.QQAndWeFileFragment
import com.elmemex.cleaning.utils.getSizeString
import com.google.android.material.tabs.TabLayout
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FileScreensTest {
    private val root = Environment.getExternalStorageDirectory()
    /**
     * One day in milliseconds, 86,400,000, used to back-date files and to turn a timestamp into a
     * local day index.
     */
    private val day = 24 * 3600 * 1000L

    /**
     * Sets the length through RandomAccessFile, so a size such as 20L shl 20 (20,971,520 bytes)
     * needs no written data. The default time is 5 January 2021 local time, because Calendar
     * months start at 0.
     */
    private fun file(path: String, size: Long = 4, time: Long = Calendar.getInstance().apply { set(2021, 0, 5) }.timeInMillis) =
        File(root, path).apply {
            parentFile!!.mkdirs()
            RandomAccessFile(this, "rw").use { it.setLength(size) }
            setLastModified(time)
        }

    /**
     * Builds the bean a scan would produce for f. group = year*12+month gives one key per month,
     * the form ScanTest expects from the scan: year 2021 with month 0 gives 24252.
     */
    private fun bean(f: File) = AllFileBean().apply {
        absolutePath = f.absolutePath
        fileName = f.name
        fileSize = f.length()
        fileLastModified = f.lastModified()
        group = year * 12 + month
    }

    // HomeActivity2P ends its scan so: complete, then one post of every type
    private fun scanComplete(complete: Boolean = true) {
        // The field is private and is read with a null receiver, so it is static and has to be set
        // through reflection. reset() sets it to false, so a screen built before scanComplete()
        // sees a scan still running.
        HomeActivity2P::class.java.getDeclaredField("isComplete").apply { isAccessible = true }.setBoolean(null, complete)
        if (complete) HomeActivity2P.NextFileType.values().forEach { EventBus.getDefault().post(it) }
    }

    /**
     * Runs the tasks queued on the main thread so far, such as the fragment switch that a tab
     * change posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Removes and returns the next activity start the application recorded, so each call uses up
     * one intent.
     */
    private fun opened(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun <T : View> android.app.Activity.v(id: Int): T = findViewById<T>(id)!!

    @Before
    fun reset() {
        clearFileProviderCache()
        scanComplete(false)
        BigFileActivity.bigFile.clear()
        DocActivity2.docList.clear()
        MusicActivity.musicList.clear()
    }

    @Test
    fun bigFilesSortSelectDeleteAndOpen() {
        // 20 MiB and 40 MiB files, added smallest first, so any reordering later on comes from the
        // screen.
        val small = file("Movies/a.mkv", 20L shl 20)
        val large = file("Download/b.zip", 40L shl 20)
        BigFileActivity.bigFile.addAll(listOf(bean(small), bean(large)))
        val activity = Robolectric.buildActivity(BigFileActivity::class.java).setup().get()
        val list = activity.v<RecyclerView>(R.id.recyclerView)
        // Once the scan is marked done, the screen is expected to reorder the shared list largest
        // first.
        scanComplete()
        assertEquals(listOf("b.zip", "a.mkv"), BigFileActivity.bigFile.map { it.fileName })
        activity.v<View>(R.id.order).performClick()
        (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView).performItemClick(null, 1, 1)
        assertEquals(listOf("a.mkv", "b.zip"), BigFileActivity.bigFile.map { it.fileName })

        // The header checkbox selects both rows. A second press clears the selection and hides the
        // bottom bar.
        activity.v<View>(R.id.checkbox).performClick()
        assertEquals("删除(2)", activity.v<TextView>(R.id.clean).text)
        activity.v<View>(R.id.checkbox).performClick()
        assertEquals(View.GONE, activity.v<View>(R.id.bottomButton).visibility)

        // After the ascending sort, row 0 is a.mkv.
        list.row(0).click(R.id.fileCheck)
        assertEquals("删除(1)", activity.v<TextView>(R.id.clean).text)
        activity.v<TextView>(R.id.clean).performClick()
        confirmDialog()
        waitFor { !small.exists() && activity.v<View>(R.id.bottomButton).visibility == View.GONE }
        assertTrue(large.exists())
        // The delete also removes a.mkv from the shared list, and the list built below confirms
        // this.
        assertEquals(1, list.adapter!!.itemCount)

        list.row(0).performClick()
        assertEquals(Intent.ACTION_VIEW, opened().action)
        // opened after the scan has ended: largest first at once
        BigFileActivity.bigFile.add(0, bean(file("Movies/c.mkv", 16L shl 20)))
        Robolectric.buildActivity(BigFileActivity::class.java).setup()
        assertEquals(listOf("b.zip", "c.mkv"), BigFileActivity.bigFile.map { it.fileName })
    }

    @Test
    fun documentsByTypeDeleteAndOpen() {
        // b.DOCX checks that extensions match regardless of case, and ppt and pptx share one tab.
        // The expected doc tab keeps docList order, with b.DOCX before a.doc.
        val names = listOf("b.DOCX", "c.pdf", "d.ppt", "e.pptx", "f.xlsx", "g.txt", "a.doc")
        DocActivity2.docList.addAll(names.map { bean(file("Documents/$it")) })
        val controller = Robolectric.buildActivity(DocActivity2::class.java).setup()
        val activity = controller.get()
        scanComplete()
        // single() fails unless exactly one DocFragment is visible, so this also checks that a tab
        // switch hides the previous page.
        fun shown() = activity.supportFragmentManager.fragments.filterIsInstance<DocFragment>().single { !it.isHidden }
        // Each tab is checked in turn, and idle() lets the switch take effect before that page's
        // list is read.
        val tabs = listOf(R.id.doc, R.id.pdf, R.id.ppt, R.id.xls, R.id.txt).map { tab ->
            activity.v<RadioGroup>(R.id.titleGroup).check(tab)
            idle()
            shown().listData.map { it.fileName }
        }
        assertEquals(listOf(listOf("b.DOCX", "a.doc"), listOf("c.pdf"), listOf("d.ppt", "e.pptx"), listOf("f.xlsx"), listOf("g.txt")), tabs)

        activity.v<RadioGroup>(R.id.titleGroup).check(R.id.pdf)
        idle()
        val list = shown().requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
        list.row(0).click(R.id.fileCheck)
        shown().requireView().click(R.id.clean)
        confirmDialog()
        // The page empties only once the delete finishes, and the shared list drops from 7 to 6.
        waitFor { shown().listData.isEmpty() }
        assertFalse(File(root, "Documents/c.pdf").exists())
        assertEquals(6, DocActivity2.docList.size)

        activity.v<RadioGroup>(R.id.titleGroup).check(R.id.doc)
        idle()
        // On the doc tab, row 1 is a.doc and row 0 is b.DOCX.
        shown().requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.row(1).performClick()
        assertEquals(Intent.ACTION_VIEW, opened().action)
        // the screen is left before the delete ends
        val doc = shown()
        doc.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.row(0).click(R.id.fileCheck)
        doc.requireView().click(R.id.clean)
        confirmDialog()
        // The host is destroyed right after the confirm. The delete must still finish, and the
        // kept fragment's list must drop from 2 to 1.
        controller.pause().stop().destroy()
        waitFor { doc.listData.size == 1 }
        assertFalse(File(root, "Documents/b.DOCX").exists())
    }

    @Test
    fun musicTotalOnTheButtonDeleteAndOpen() {
        // Files 0.mp3, 1.mp3 and 2.mp3 hold 1000, 2000 and 4000 bytes, so selecting rows 0 and 1
        // should total 3000.
        val files = listOf(1000L, 2000L, 4000L).mapIndexed { i, n -> file("Music/$i.mp3", n) }
        MusicActivity.musicList.addAll(files.map { f ->
            MusicBean().apply { absolutePath = f.absolutePath; size = f.length(); title = f.name; fileLastModified = f.lastModified() }
        })
        val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        val list = activity.v<RecyclerView>(R.id.recyclerView)
        scanComplete()
        assertEquals(3, list.adapter!!.itemCount)
        list.row(0).click(R.id.fileSelectRoot)
        list.row(1).click(R.id.fileSelectRoot)
        assertEquals(activity.getString(R.string.cleanVar, getSizeString(3000)), activity.v<TextView>(R.id.buttonClean).text)
        // No confirmDialog() follows, so this button is expected to delete straight away.
        activity.v<TextView>(R.id.buttonClean).performClick()
        waitFor { !files[0].exists() && !files[1].exists() }
        assertEquals(View.GONE, activity.v<View>(R.id.relative).visibility)
        assertEquals(1, list.adapter!!.itemCount)

        // Only 2.mp3 remains, so selecting it shows 4000 bytes.
        list.row(0).click(R.id.fileSelectRoot)
        assertEquals(activity.getString(R.string.cleanVar, getSizeString(4000)), activity.v<TextView>(R.id.buttonClean).text)
        list.row(0).performClick()
        assertEquals(Intent.ACTION_VIEW, opened().action)
    }

    @Test
    fun qqFilesByMonthSelectDeleteAndOpen() {
        // 5 March 2020. The other files keep the default of 5 January 2021.
        val march = Calendar.getInstance().apply { set(2020, 2, 5) }.timeInMillis
        // The pictures come from two folders, and the page merges them: p2 and p3 in January 2021,
        // p1 in March 2020.
        val pictures = listOf(file("Tencent/QQ_Images/p1.jpg", time = march), file("Tencent/QQ_Images/p2.png"),
            file("Tencent/MobileQQ/chatpic/p3.jpg"))
        val recv = file("Tencent/QQfile_recv/f.txt")
        val activity = Robolectric.buildActivity(QQAndWeFileActivity::class.java, Intent().putExtra("key", "qq")).setup().get()
        // Finds a page by its label argument. It returns null until that fragment has been added.
        fun page(label: Int) = activity.supportFragmentManager.fragments.filterIsInstance<QQAndWeFileFragment>()
            .firstOrNull { it.arguments!!.getString("label") == activity.getString(label) }
        // Comparing with false holds only when the page exists and has a loading dialog that is
        // hidden. A null page or a null dialog keeps the loop waiting.
        waitFor { listOf(R.string.picture, R.string.video, R.string.file).all { page(it)?.loadingDialog?.isShowing == false } }

        val photos = page(R.string.picture)!!
        val grid = photos.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
        assertTrue(grid.layoutManager is GridLayoutManager)
        // Keys are year*12+month: 24252 for January 2021 and 24242 for March 2020. Each list holds
        // one entry more than its pictures, so two pictures give 3 and one gives 2.
        assertEquals(mapOf(2021 * 12 to 3, 2020 * 12 + 2 to 2), photos.map.mapValues { it.value.size })
        // January 2021 heads the grid, although March 2020 holds the older file.
        assertEquals("January 2021", grid.row(0).findViewById<TextView>(R.id.title)!!.text)
        // Rows 1 and 2 are January's pictures. allChoose on row 3 adds the March group, which
        // makes 3 in stack.
        grid.row(1).click(R.id.imageSelect)
        grid.row(2).click(R.id.imageSelect)
        grid.row(3).click(R.id.allChoose)
        assertEquals(3, photos.stack.size)
        assertTrue(photos.requireView().findViewById<View>(R.id.allChoose)!!.isSelected)
        photos.requireView().click(R.id.clean)
        confirmDialog()
        waitFor { photos.map.isEmpty() }
        // Only the pictures are deleted. The received file on the file page survives.
        assertTrue(pictures.none { it.exists() } && recv.exists())

        val files = page(R.string.file)!!
        // allChoose toggles: the first press selects recv alone, and the second empties stack.
        files.requireView().click(R.id.allChoose)
        assertEquals(setOf(recv.absolutePath), files.stack.map { it.absolutePath }.toSet())
        files.requireView().click(R.id.allChoose)
        assertTrue(files.stack.isEmpty())
        files.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.row(1).performClick()
        assertEquals(Intent.ACTION_VIEW, opened().action)
    }

    @Test
    fun otherVersionsOfTheQQAndWeChatScreensShowTheirTabs() {
        val qq = Robolectric.buildActivity(QQFileActivity::class.java).setup().get()
        assertEquals(listOf("图片", "视频", "文件"), (0 until qq.v<TabLayout>(R.id.tabTabLayout).tabCount).map {
            qq.v<TabLayout>(R.id.tabTabLayout).getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.title)!!.text
        })
        val weChat = Robolectric.buildActivity(WeChatFileActivity::class.java).setup().get()
        assertEquals(7, weChat.v<TabLayout>(R.id.tabTabLayout).tabCount)
        // The fragments, in FragmentManager order, carry stly 1 five times and then 0 twice.
        assertEquals(listOf(1, 1, 1, 1, 1, 0, 0), weChat.supportFragmentManager.fragments
            .filterIsInstance<QQAndWeFileFragment>().map { it.arguments!!.getInt("stly") })
    }

    @Test
    fun recentFilesByDayRefusedUntilTheScanCompletes() {
        // The files are dated now, a minute ago, a day ago and ten days ago. Only the first three
        // form groups on the screen.
        val now = System.currentTimeMillis()
        val photo = file("DCIM/Camera/new.jpg", time = now)
        file("Tencent/QQfile_recv/q.txt", time = now - 60000)
        val pdf = file("Download/y.pdf", time = now - day)
        file("Download/old.txt", time = now - 10 * day)
        val io = TestScheduler()
        // io work goes to a TestScheduler, so the screen's scan runs only at triggerActions().
        // That leaves a window in which the scan is unfinished.
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            val activity = Robolectric.buildActivity(LatelyActivity::class.java).setup().get()
            // A delete pressed before the scan has run is refused with the runScan toast.
            activity.v<TextView>(R.id.clean).performClick()
            assertEquals(activity.getString(R.string.runScan), ShadowToast.getTextOfLatestToast())
            io.triggerActions()
            // Delivers to the main thread the results that the io work posted.
            idle()
            val list = activity.v<RecyclerView>(R.id.recyclerView)
            // Three groups of one file each take nine rows, and each group's title row sits at 0,
            // 3 and 6.
            assertEquals(9, list.adapter!!.itemCount)
            assertEquals(listOf("相册照片 今天", "QQ保存的文件 今天", "下载的文件 昨天"), listOf(0, 3, 6).map {
                val row = list.row(it)
                "${row.findViewById<TextView>(R.id.title)!!.text} ${row.findViewById<TextView>(R.id.describe)!!.text}"
            })
            list.row(0).click(R.id.allChoose)
            assertEquals("删除(1)", activity.v<TextView>(R.id.clean).text)
            activity.v<TextView>(R.id.clean).performClick()
            confirmDialog()
            waitFor { !photo.exists() && activity.v<View>(R.id.bottomButton).visibility == View.GONE }
            // Only the selected group's file is deleted.
            assertTrue(pdf.exists() && File(root, "Tencent/QQfile_recv/q.txt").exists())
        } finally {
            // Restores the default schedulers, so later tests run io work normally.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun recentFilesAddedToACheckedGroupKeepItsTitleAndCountOnce() {
        val now = System.currentTimeMillis()
        val photos = listOf("a", "b").map { file("DCIM/Camera/$it.jpg", time = now) }
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            val activity = Robolectric.buildActivity(LatelyActivity::class.java).setup().get()
            io.triggerActions()
            idle()
            // the scan goes on: a picture of the same day joins the group
            fun scanned(name: String) = activity.onNext(((now + TimeZone.getDefault().getOffset(now)) / day).toInt(),
                FileType.picAlbum, ImageBean(file("DCIM/Camera/$name.jpg", time = now)), now)
            val list = activity.v<RecyclerView>(R.id.recyclerView)
            // The group is checked before c.jpg joins it. After the delete, the album title must
            // still be at row 0.
            list.row(0).click(R.id.allChoose)
            scanned("c")
            activity.v<TextView>(R.id.clean).performClick()
            confirmDialog()
            waitFor { photos.none { it.exists() } && activity.v<View>(R.id.bottomButton).visibility == View.GONE }
            assertEquals("相册照片", list.row(0).findViewById<TextView>(R.id.title)!!.text)

            list.row(1).click(R.id.imageSelect)
            scanned("d")
            // Two single picks across a newly added picture must count 2.
            list.row(2).click(R.id.imageSelect)
            assertEquals("删除(2)", activity.v<TextView>(R.id.clean).text)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun allFilesBrowseFoldersAndOpenFiles() {
        file("Docs/a.txt")
        file("Docs/b.txt")
        file("z.txt")
        val activity = Robolectric.buildActivity(AllFileActivity::class.java).setup().get()
        val list = activity.v<RecyclerView>(R.id.recyclerView)
        // This is the adapter's own list object, so the checks below expect the screen to refill
        // it in place.
        val entries = (list.adapter as FileAdapter).list
        val names = entries.map { it.fileName }
        // indexOf gives -1 for a missing name, so this fails if Docs is absent or comes after
        // z.txt.
        assertTrue(names.indexOf("Docs") in 0 until names.indexOf("z.txt"))
        assertEquals(2, entries.first { it.fileName == "Docs" }.dirCount)

        // Opening a folder shows its children and sets the bar title. Back returns to the parent
        // listing in the same order.
        list.row(names.indexOf("Docs")).performClick()
        assertEquals(listOf("a.txt", "b.txt"), entries.map { it.fileName })
        assertEquals("Docs", activity.v<TextView>(R.id.barTitle).text)
        activity.onBackPressed()
        assertEquals(names, entries.map { it.fileName })
        list.row(names.indexOf("z.txt")).performClick()
        assertEquals(Intent.ACTION_VIEW, opened().action)
        // Back at the root finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
