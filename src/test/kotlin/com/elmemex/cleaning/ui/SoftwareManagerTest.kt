/*
 * Tests SoftwareManagerActivity's view pager. It has an app page listing installed non-system apps
 * and an APK page listing APK files found by a scan whose state is held in SoftwareManagerFragP's
 * static fields. The APK page stays empty until isComplete is set. It then reads each listed
 * file's package name, label and install state, and deletes the checked files on clean. The APKs
 * are built from the build's resource archive, one with a renamed package, so that one matches the
 * installed app and the other does not. A channel value of "_oppo" leaves only the APK page.
 */
package com.elmemex.cleaning.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import com.elmemex.cleaning.R
import com.elmemex.cleaning.install
import com.elmemex.cleaning.waitFor
import com.elmemex.base.BaseConstant
import com.elmemex.cleaning.presenter.SoftwareManagerFragP
import com.elmemex.cleaning.ui.activity.SoftwareManagerActivity
import com.elmemex.cleaning.ui.fragment.SoftwareManagerFragment
import kotlinx.android.synthetic.main.act_software_manager_clean.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SoftwareManagerTest {
    private val root = Environment.getExternalStorageDirectory()

    @After
    fun reset() {
        // The scan state is static and shared across tests, so it is reset to an empty, unfinished
        // scan after each one.
        SoftwareManagerFragP.apkListPath.clear()
        SoftwareManagerFragP.isComplete = false
        SoftwareManagerFragP.softwareP = null
    }

    /** The build's own resource APK (package com.elmemex.cleaning), its package renamed when [pkgEnd] is given. */
    private fun apk(name: String, pkgEnd: String? = null): File {
        val out = File(root, "Download/$name").apply { parentFile!!.mkdirs() }
        // The path is relative to the test run's working directory, and every entry is copied into
        // the new file.
        ZipFile("target/android/resources.ap_").use { zip ->
            ZipOutputStream(out.outputStream()).use { zos ->
                for (e in zip.entries()) {
                    var bytes = zip.getInputStream(e).readBytes()
                    // Only the manifest is changed, and only when a new name is given.
                    if (pkgEnd != null && e.name == "AndroidManifest.xml") {
                        // The binary manifest stores its strings as UTF-16LE, so the search text
                        // is encoded the same way.
                        val from = "cleaning".toByteArray(Charsets.UTF_16LE)
                        // ISO_8859_1 maps every byte to one char and back, so the replace works on
                        // raw bytes and changes every UTF-16 occurrence of "cleaning". With
                        // "cleanin2", both names are 8 chars (16 bytes), so the manifest keeps its
                        // length.
                        val text = String(bytes, Charsets.ISO_8859_1)
                        bytes = text.replace(String(from, Charsets.ISO_8859_1),
                            String(pkgEnd.toByteArray(Charsets.UTF_16LE), Charsets.ISO_8859_1)).toByteArray(Charsets.ISO_8859_1)
                    }
                    zos.putNextEntry(ZipEntry(e.name)); zos.write(bytes); zos.closeEntry()
                }
            }
        }
        return out
    }

    /**
     * Returns fragment i of the pager, taken from its adapter.
     */
    private fun page(activity: SoftwareManagerActivity, i: Int) =
        (activity.viewPage.adapter as SoftwareManagerActivity.MyAdapter).fragments[i] as SoftwareManagerFragment

    @Test
    fun appPageListsUserAppsAndUninstalls() {
        install("com.example.user")
        // This app is flagged as a system app, so it must be left out of the list.
        install("com.example.system", flags = ApplicationInfo.FLAG_SYSTEM)
        val activity = Robolectric.buildActivity(SoftwareManagerActivity::class.java).setup().get()
        assertEquals(0, activity.viewPage.currentItem)
        val apps = page(activity, 0)
        // The list loads asynchronously, and the loading text is hidden once it is ready.
        waitFor { apps.view?.findViewById<View>(R.id.loadingText)?.visibility == View.GONE }
        val names = apps.listData.map { it.packageName }
        assertTrue("com.example.user" in names)
        assertFalse("com.example.system" in names)
        assertEquals("2.0", apps.listData.first { it.packageName == "com.example.user" }.versionName)

        apps.listData.first { it.packageName == "com.example.user" }.isCheck = true
        // Uninstalling a checked app goes through the system's ACTION_DELETE intent for its
        // package: URI.
        apps.requireView().findViewById<View>(R.id.clean)!!.performClick()
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.user", uninstall.dataString)
    }

    @Test
    fun apkPageWaitsForTheScanThenShowsAndDeletesApks() {
        val own = apk("own.apk")
        val other = apk("other.apk", "cleanin2")
        // This file is not a zip, so its package cannot be read, but it is still listed and can be
        // deleted.
        val unreadable = File(root, "Download/unreadable.apk").apply { writeText("no zip") }
        // The "key" extra opens the pager on the APK page.
        val activity = Robolectric.buildActivity(SoftwareManagerActivity::class.java,
            Intent().putExtra("key", "key")).setup().get()
        assertEquals(1, activity.viewPage.currentItem)
        val apks = page(activity, 1)
        // Idling lets the page start loading, which sets the static softwareP.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SoftwareManagerFragP.softwareP != null)
        // asked again while the scan runs, it still waits
        assertEquals(null, SoftwareManagerFragP.softwareP!!.loadData())
        assertTrue(apks.listData.isEmpty())

        // what HomeActivity2P does when its scan ends
        SoftwareManagerFragP.apkListPath.addAll(listOf(own.path, other.path, unreadable.path))
        SoftwareManagerFragP.isComplete = true
        waitFor { apks.listData.size == 3 }
        val byPath = apks.listData.associateBy { it.absolutePath }
        // The unchanged APK carries this app's own package and label, and counts as installed.
        assertEquals("com.elmemex.cleaning", byPath[own.path]!!.packageName)
        assertEquals(activity.getString(R.string.app_name), byPath[own.path]!!.label)
        assertTrue(byPath[own.path]!!.isInstall)
        assertEquals("com.elmemex.cleanin2", byPath[other.path]!!.packageName)
        assertFalse(byPath[other.path]!!.isInstall)
        // isApp is false for entries on the APK page.
        assertFalse(byPath[own.path]!!.isApp!!)

        byPath[other.path]!!.isCheck = true
        byPath[unreadable.path]!!.isCheck = true
        apks.requireView().findViewById<View>(R.id.clean)!!.performClick()
        // The checked files, the unreadable one included, are deleted right away, and the list
        // keeps only the rest.
        assertFalse(other.exists() || unreadable.exists())
        assertTrue(own.exists())
        assertEquals(listOf(own.path), apks.listData.map { it.absolutePath })
    }

    @Test
    fun oppoChannelLeavesOnlyTheApkPage() {
        val channel = BaseConstant.channel
        // channel is global state, so it is restored in finally even if an assertion fails.
        BaseConstant.channel = "_oppo"
        try {
            val activity = Robolectric.buildActivity(SoftwareManagerActivity::class.java).setup().get()
            assertEquals(1, activity.viewPage.adapter!!.count)
            // The one page left is the APK page, as its SOFTWARE_KEY argument shows.
            assertEquals(SoftwareManagerFragment.APK, page(activity, 0).requireArguments().getInt(SoftwareManagerFragment.SOFTWARE_KEY))
        } finally {
            BaseConstant.channel = channel
        }
    }
}
