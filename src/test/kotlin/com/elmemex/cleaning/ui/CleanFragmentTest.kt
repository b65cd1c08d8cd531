/*
 * Exercises the junk-scan tab CleanFragment and its detail screen CleanActivity over files placed
 * in Robolectric's external storage, plus the app-sort screen AppActivity2 and the news tab host
 * CpuAdViewFragment. Scan results are kept in the static CleanFragment.adapterData, which outlives
 * any fragment, so the tests read it directly or fill it by hand. Cleaning depends on the account:
 * a click by a non-member starts OpeningMemberActivity and deletes nothing, while after signInVip
 * the checked files are deleted and the next activity gets the freed size under size_key. clear()
 * resets the static list and the account after each test.
 */
package com.elmemex.cleaning.ui

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.confirmDialog
import com.elmemex.cleaning.file
import com.elmemex.cleaning.row
import com.elmemex.cleaning.signInVip
import com.elmemex.cleaning.waitFor
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.bean.GarbageItemBean
import com.elmemex.cleaning.bean.GarbageSectionData
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.file.FileContainer
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.activity.CleanActivity
import com.elmemex.cleaning.ui.activity.CompleteActivity
import com.elmemex.cleaning.ui.activity.OpeningMemberActivity
import com.elmemex.cleaning.ui.activity.AppActivity2
import com.elmemex.cleaning.ui.fragment.CleanFragment
import com.elmemex.cleaning.ui.fragment.CpuAdViewFragment
import com.elmemex.cleaning.ui.fragment.NameSortAppFragment
import com.elmemex.cleaning.ui.fragment.UseSpaceSortAppFragment
import com.google.android.material.tabs.TabLayout
import com.elmemex.cleaning.utils.getSizeString
import com.norritra.ServerTest
import com.norritra.sign.AccountManager
import kotlinx.android.synthetic.main.act_clean_detail_clean.section_layout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CleanFragmentTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()
    @After
    fun clear() {
        CleanFragment.adapterData.clear()
        AccountManager.userInfoData.value = null
    }

    @Test
    fun scanGroupsTheCatalogueFoldersAndApksCleanDeletesTheCheckedForVipsOnlyAndANewViewScansAgain() {
        // Installing com.tencent.mm makes its folder count as cache of an installed app, while
        // weibo's folders, with no installed package, give residue and ad entries.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"; applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
        val cache = file("tencent/MicroMsg/xlog/a.log")
        val residue = file("sina/weibo/.log/b.log") // weibo is not installed
        val ad = file("sina/weibo/.ad/c.jpg")
        // the build's own resource APK: package com.elmemex.cleaning, installed
        val apk = File("target/android/resources.ap_").copyTo(File(Environment.getExternalStorageDirectory(), "Download/app.apk"))
        // MANAGE_EXTERNAL_STORAGE lets the scans read the whole shared storage.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // the storage scan runs beside the fragment's; here it has found the APK first
        FileManager.start()
        // Polls until the storage scan's static APK list holds the copy, so the fragment's
        // grouping can see it.
        waitFor { FileContainer.apkFileList.any { it.absolutePath == apk.path } }

        val host = Robolectric.buildActivity(AppHost::class.java).setup().get()
        val tab = CleanFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val clean = tab.requireView().requireViewById<TextView>(R.id.clean)
        // The button text turning to startClean marks the end of the fragment's scan.
        waitFor { clean.text == app.getString(R.string.startClean) }
        // Five groups in this order, each listing its items' packages; the installed-APK group
        // names this app because the copied resource APK carries its package, and the
        // uninstalled-APK group is present though empty.
        assertEquals(listOf(R.string.cacheGarbage to listOf("com.tencent.mm"), R.string.adGarbage to listOf("com.sina.weibo"),
            R.string.unloadingResidue to listOf("com.sina.weibo"), R.string.installedApk to listOf(app.packageName),
            R.string.unInstalledApk to listOf()).map { app.getString(it.first) to it.second },
            CleanFragment.adapterData.map { it.groupData!!.title to it.items.map { bean -> bean.packageName } })
        // getSizeString with a separator returns number and unit in one string; splitting lets
        // each part be compared with its own view.
        val size = getSizeString(12, ",").split(",") // the APKs' sections are unchecked
        assertEquals(size, listOf(R.id.sizeNumber, R.id.sizeUnit).map { tab.requireView().requireViewById<TextView>(it).text })

        clean.performClick()
        confirmDialog()
        // Idles the main looper so work queued by the confirmed click runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(OpeningMemberActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // Without membership every file is still there.
        assertTrue(listOf(cache, residue, ad, apk).all { it.exists() })

        signInVip()
        clean.performClick()
        confirmDialog()
        waitFor { clean.text == app.getString(R.string.cleaned) }
        // 12 is the size of the checked entries; the APK stays because its sections are unchecked.
        assertEquals(12L, shadowOf(host).nextStartedActivity.getLongExtra("size_key", 0))
        assertEquals(listOf(false, false, false, true), listOf(cache, residue, ad, apk).map { it.exists() })

        // the view goes (a tab switch) and comes again: the new one scans again
        host.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        host.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        val again = tab.requireView().requireViewById<TextView>(R.id.clean)
        // The click on the new view's button, once confirmed, is expected to end on startClean
        // again rather than stay on cleaned.
        again.performClick()
        confirmDialog()
        waitFor { again.text == app.getString(R.string.startClean) }
    }

    @Test
    fun detailsDeleteTheCheckedEntriesForVipUsersOnly() {
        val checked = file("a/x.log")
        val kept = file("b/y.log")
        // Two groups built by hand, each with one app whose single item is the file's folder
        // holding that one file.
        CleanFragment.adapterData += listOf(checked, kept).mapIndexed { i, f ->
            GarbageSectionData<TitleBean_Group>().apply {
                groupData = TitleBean_Group().apply { title = "group$i" }
                addItem(GarbageBean("p$i", "app$i").apply { addItem(GarbageItemBean(f.parent, "").apply { addFile(FileR(f.path)) }) })
            }
        }
        val details = Robolectric.buildActivity(CleanActivity::class.java).setup().get()
        val group = (details.section_layout.recyclerView as RecyclerView).row(0)
        assertEquals(4L.getSizeString(), group.requireViewById<TextView>(R.id.size).text) // its folders' files
        // Ticks only group 0, the one holding checked.
        group.requireViewById<View>(R.id.imageSelect).performClick()
        val cleanButton = details.requireViewById<TextView>(R.id.clean)
        // The button text is cleanVar formatted with the ticked size.
        assertEquals(app.getString(R.string.cleanVar, 4L.getSizeString()), cleanButton.text.toString())

        cleanButton.performClick()
        // A non-member click opens the membership screen and deletes nothing.
        assertEquals(OpeningMemberActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
        assertTrue(checked.exists())

        signInVip()
        cleanButton.performClick()
        assertEquals(4L, shadowOf(details).nextStartedActivity.apply {
            assertEquals(CompleteActivity::class.java.name, component!!.className)
        }.getLongExtra("size_key", 0))
        // Deletion is polled rather than asserted at once, since the file may still exist when the
        // click returns.
        waitFor { !checked.exists() }
        // The unticked group's file stays.
        assertTrue(kept.exists())
    }

    @Test
    fun softwareScreenHostsTheAppPagesByNameAndBySpace() {
        val screen = Robolectric.buildActivity(AppActivity2::class.java).setup().get()
        val tabs = screen.requireViewById<TabLayout>(R.id.tabTabLayout)
        // The two tab titles come from each tab's custom view, in name-then-space order.
        assertEquals(listOf(R.string.sortByName, R.string.sortBySpace).map { app.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.requireViewById<TextView>(R.id.tabTitle).text })
        // Only fragments that have a view are counted, and both pages are expected among them.
        assertEquals(listOf(NameSortAppFragment::class.java, UseSpaceSortAppFragment::class.java),
            screen.supportFragmentManager.fragments.filter { it.view != null }.map { it.javaClass })
    }

    @Test
    fun newsTabsLoadTheirChannelsPages() {
        val controller = Robolectric.buildActivity(AppHost::class.java).setup()
        val host = controller.get()
        val news = CpuAdViewFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, news).commitNow()
        val tabs = news.requireView().requireViewById<TabLayout>(R.id.tabLayoutCpu)
        // Ten channel tabs; index 9 is the last.
        assertEquals(10, tabs.tabCount)
        tabs.getTabAt(9)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        // the pages made: the last tab's and its neighbour's
        assertEquals(listOf("1025", "1068"), news.childFragmentManager.fragments.map {
            shadowOf(it.requireView().requireViewById<WebView>(R.id.webView)).lastLoadedUrl.substringAfterLast("/channel/")
        })

        // rotated: back goes through the history of the page shown, a restored one
        controller.recreate()
        // After recreation the host holds one fragment, the restored CpuAdViewFragment.
        val restored = controller.get().supportFragmentManager.fragments.single() as CpuAdViewFragment
        shadowOf(Looper.getMainLooper()).idle()
        // Only the resumed child page is made able to go back, so tryBack returning true shows
        // back is routed to the page shown.
        shadowOf(restored.childFragmentManager.fragments.single { it.isResumed }.requireView().requireViewById<WebView>(R.id.webView)).setCanGoBack(true)
        assertTrue(restored.tryBack())
    }
}
