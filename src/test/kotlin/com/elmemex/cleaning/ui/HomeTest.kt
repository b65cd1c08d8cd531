/*
 * Runs the home screen HomeActivity2 end to end under Robolectric: the splash and agreement
 * start-up, the storage request through AndPermission's bridge, the background file scan that
 * fills static lists and posts EventBus completion events, the junk scan and clean on the
 * CleanFragment2 tab, its details screen, the floating ball, the tab pages and the exit dialog.
 * Files are made with an exact length inside a private sdcard folder set before each test. Many
 * results sit in statics, including the tab fragments held by HomeActivity2.FragmentView, so
 * startHome resets the clean tab's scan state and closeHome tears down any home left running.
 */
package com.elmemex.cleaning.ui

import android.Manifest
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.ad.ui.ExitDialog
import com.elmemex.base.AgreementActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.R
import com.elmemex.cleaning.manager.FloatBallManager
import com.elmemex.cleaning.presenter.HomeActivity2P
import com.elmemex.cleaning.presenter.SoftwareManagerFragP
import com.elmemex.cleaning.ui.activity.*
import com.elmemex.cleaning.ui.fragment.CleanFragment2
import com.elmemex.cleaning.ui.fragment.CleanFragment2.ScanState
import com.elmemex.cleaning.ui.fragment.MyFragment
import com.elmemex.cleaning.utils.getSizeString
import com.elmemex.cleaning.view.OpenDesktopViewTipDialog
import com.elmemex.cleaning.waitFor
import com.norritra.ServerTest
import com.yanzhenjie.permission.bridge.BridgeActivity
import kotlinx.android.synthetic.main.act_clean_detail_clean.bottomButton
import kotlinx.android.synthetic.main.act_clean_detail_clean.section_layout
import kotlinx.android.synthetic.main.act_home_clean2.*
import kotlinx.android.synthetic.main.frag_clean2_clean.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest : ServerTest() {
    /**
     * Getters read the current values on each use, so root follows the folder set in storage().
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val root get() = Environment.getExternalStorageDirectory()
    /**
     * Null when a test has not started home or has torn it down itself; closeHome then does
     * nothing.
     */
    private var home: ActivityController<HomeActivity2>? = null
    /**
     * The clean tab of the running home, read from the activity on each use.
     */
    private val tab get() = home!!.get().cleanFragment as CleanFragment2

    /**
     * setLength gives the file exactly size bytes without writing content; the default is 10, and
     * parent folders are made first.
     */
    private fun file(path: String, size: Long = 10) = File(root, path).apply {
        parentFile!!.mkdirs()
        RandomAccessFile(this, "rw").use { it.setLength(size) }
    }

    private fun startHome(): HomeActivity2 {
        // the tab fragments live as long as the process; a test starts as a new process would
        (HomeActivity2.FragmentView.cleanFragment.fragment as CleanFragment2).scanState = ScanState.noClean
        home = Robolectric.buildActivity(HomeActivity2::class.java).setup()
        return home!!.get()
    }

    @Before
    fun storage() {
        // Robolectric's own storage folder is named external-cache: the scans would take it all for cache
        ShadowEnvironment.setExternalStorageDirectory(File(app.dataDir, "sdcard").toPath())
    }

    @After
    fun closeHome() {
        // Pause, stop and destroy in lifecycle order; the safe call skips this when home is null.
        home?.pause()?.stop()?.destroy()
    }

    /**
     * Takes the oldest activity start recorded by the shadow application and removes it, giving
     * null once none are left, so each call checks one start.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun launcherOpensTheAgreementOnceThenHome() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher intent points at the splash screen.
        assertEquals(SpActivity::class.java.name, launcher.component!!.className)
        // With storage already granted, the splash has no permission request to make.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Builds the splash, pauses and resumes it, and idles 200 ms at a time until it is
        // finishing; after 2 more seconds it returns the one activity started and asserts nothing
        // else was started.
        fun start(): String {
            val sp = Robolectric.buildActivity(SpActivity::class.java, launcher).setup()
            // the permission screen pauses and resumes the splash: still one start
            sp.pause().resume()
            waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); sp.get().isFinishing }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            return next().component!!.className.also { assertNull(next()) }
        }
        assertEquals(AgreementActivity::class.java.name, start())
        // Once the agreement flag is stored, the same start goes straight to home.
        SPUtil.getInstance().putBoolean("agreement", true)
        assertEquals(HomeActivity2::class.java.name, start())
    }

    @Test
    fun firstStartWithoutStorageAsksThroughTheBridgeThenGoesOn() {
        // the host's part: the bridge service the manifest declares, bound, and its permission screen
        val action = Intent("${app.packageName}.andpermission.bridge").setPackage(app.packageName)
        val info = app.packageManager.resolveService(action, 0)!!.serviceInfo
        // Creates the declared service class by its manifest name so its binder can be handed out.
        val service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service::class.java), action).create().get()
        // Any bindService to that component now gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(info.packageName, info.name), service.onBind(action))
        val sp = Robolectric.buildActivity(SpActivity::class.java).setup()
        var asked: Intent? = null
        // Polls until the splash has started something; the lambda stores it in asked.
        waitFor { asked = next(); asked != null }
        assertEquals(BridgeActivity::class.java.name, asked!!.component!!.className)
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, asked).setup().get()
        val request = shadowOf(bridge).lastRequestedPermission
        // Only WRITE_EXTERNAL_STORAGE is requested.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The request is denied; the splash is still expected to finish and open the agreement.
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); sp.get().isFinishing }
        assertEquals(AgreementActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun homeScanSortsFilesIntoTheListsThenSignalsCompletion() {
        val cachePicture = file("app/cache/a.jpg")
        file("DCIM/b.jpg")
        val apk = file("Download/x.apk")
        // 15L shl 20 is 15 × 1,048,576 = 15,728,640 bytes; the file one byte smaller is expected
        // to be left out, so the big-file cut is at 15 MiB inclusive.
        val big = file("Movies/big.mkv", 15L shl 20)
        file("Movies/small.mkv", (15L shl 20) - 1)
        val song = file("Music/s.mp3")
        val doc = file("Documents/d.pdf")
        // each completion event comes once its list is filled
        val atCompletion = mutableMapOf<HomeActivity2P.NextFileType, Int>()
        // Records an event only if HomeActivity2P.isComplete is already set, with the size of its
        // static list at that moment; the exhaustive when shows the enum has exactly these three
        // values.
        val listener = object {
            @Subscribe
            fun on(type: HomeActivity2P.NextFileType) {
                if (HomeActivity2P.isComplete) atCompletion[type] = when (type) {
                    HomeActivity2P.NextFileType.bigFile -> BigFileActivity.bigFile.size
                    HomeActivity2P.NextFileType.music -> MusicActivity.musicList.size
                    HomeActivity2P.NextFileType.doc -> DocActivity2.docList.size
                }
            }
        }
        // EventBus.getDefault() is shared by the whole process, so the listener must be removed
        // even if the wait fails.
        EventBus.getDefault().register(listener)
        val activity = startHome()
        // The three home tabs in order, by their texts.
        assertEquals(listOf("清理", "常用", "我的"), (0 until 3).map { activity.tableLayout.getTabAt(it)!!.text.toString() })
        try {
            waitFor { HomeActivity2P.isComplete }
        } finally {
            EventBus.getDefault().unregister(listener)
        }
        // Each of the three types is recorded with 1, so every event came after the flag and once
        // its list held its file.
        assertEquals(HomeActivity2P.NextFileType.values().associateWith { 1 }, atCompletion)
        // Only the picture under a cache folder is garbage; the DCIM one is not.
        assertEquals(listOf(cachePicture.absolutePath), CleanFragment2.garbageImg.map { it.absolutePath })
        assertTrue(CleanFragment2.garbageImg.isComplete())
        assertEquals(listOf(apk.absolutePath), SoftwareManagerFragP.apkListPath.toList())
        assertTrue(SoftwareManagerFragP.isComplete)
        assertEquals(listOf(big.absolutePath), BigFileActivity.bigFile.map { it.absolutePath })
        assertEquals(listOf(song.absolutePath), MusicActivity.musicList.map { it.absolutePath })
        assertEquals(listOf(doc.absolutePath), DocActivity2.docList.map { it.absolutePath })
        // The picture count shown on the tab is 1.
        assertEquals(app.getString(R.string.picDes, "1"), tab.pictureDes.text.toString())
    }

    @Test
    fun aSecondStartListsEachFileOnce() {
        file("Movies/big.mkv", 15L shl 20)
        file("Music/s.mp3")
        file("Documents/d.pdf")
        file("app/cache/a.jpg")
        // Two full starts and exits in a row; the counts after the second show the static lists
        // are not filled twice.
        repeat(2) {
            // Back opens the exit dialog, confirmed through exitSure below.
            startHome().onBackPressed()
            waitFor { HomeActivity2P.isComplete }
            assertEquals(app.getString(R.string.picDes, "1"), tab.pictureDes.text.toString())
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.exitSure).performClick()
            home!!.pause().stop().destroy()
            // Cleared so closeHome does not tear the same activity down again.
            home = null
        }
        assertEquals(listOf(1, 1, 1), listOf(BigFileActivity.bigFile, MusicActivity.musicList, DocActivity2.docList).map { it.size })
    }

    @Test
    fun floatBallLeftOnComesBackOnTheNextStart() {
        ShadowSettings.setCanDrawOverlays(true)
        // Overlay permission plus a stored switch lets home add the ball on start.
        SPUtil.getInstance().putBoolean("float_ball_switch", true) // as the last run's DesktopZSActivity left it
        startHome()
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        // The ball is the one ImageView among the views added to the window manager.
        assertEquals(1, windowManager.views.count { it is ImageView })
        // Turns the ball off through the singleton so its state is not left on.
        FloatBallManager.getInstance().setFloatBallSwitch(false)
    }

    /**
     * A click on the button starts the junk scan; scanCommonly is the state after which listData
     * and garbageSize are read.
     */
    private fun scan() {
        tab.cleanButtonBg.performClick()
        waitFor { tab.scanState == ScanState.scanCommonly }
    }

    @Test
    fun junkScanGroupsConstantsGarbageWithItsSizeAndCleanDeletesExactlyIt() {
        // The app's own folder under Android/data.
        val data = "Android/data/${app.packageName}"
        // Sizes 100 to 800 differ per file, so each group's and the total sizes can be checked
        // exactly.
        val cacheOrLog = listOf(file("$data/cache/c.dat", 100), file("$data/files/logs/y.txt", 200),
            file("$data/files/x.log", 300), file("Tencent/MobileQQ/log/q.txt", 400))
        val garbage = listOf(file("log/l.txt", 500), file(".tmp/t", 600))
        val ad = listOf(file(".ad/a.bin", 700), file("Download/.ad/b.bin", 800))
        // Each kept file looks like a matching one, a .log at the top, .tmp inside a name, a plain
        // file in the files folder, and must survive, so matching depends on place as well as
        // name.
        val kept = listOf(file("$data/files/keep.dat"), file("keep.log"), file("Download/c.tmp.txt"))
        startHome()
        scan()
        assertEquals(listOf(R.string.cacheOrLog, R.string.garbageFile, R.string.adGarbage).map { app.getString(it) },
            CleanFragment2.listData.map { it.first })
        assertEquals(listOf(cacheOrLog, garbage, ad).map { it.toSet() },
            CleanFragment2.listData.map { group -> group.second.flatMap { it.garbageFile!! }.toSet() })
        // The cache-or-log group has two apps: this one and com.tencent.mobileqq for the
        // Tencent/MobileQQ folder.
        assertEquals(listOf(app.packageName, "com.tencent.mobileqq"), CleanFragment2.listData[0].second.map { it.packageName })
        // 100 + 200 + … + 800 = 36 × 100 = 3600 bytes.
        val total = (1..8).sumOf { it * 100L }
        assertEquals(total, tab.garbageSize)
        // Idles so the size text posted to the main thread is applied.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the number part of the split size string is on sizeNumber.
        assertEquals(getSizeString(total, separator = ",").split(",")[0], tab.sizeNumber.text.toString())
        assertEquals(app.getString(R.string.startClean), tab.clean.text.toString())

        // A second click, after a finished scan, starts the clean.
        tab.cleanButtonBg.performClick()
        waitFor { tab.scanState == ScanState.finishClean }
        shadowOf(Looper.getMainLooper()).idle()
        val complete = next()
        assertEquals(CompleteActivity::class.java.name, complete.component!!.className)
        // The completion screen gets the whole 3600 under size_key.
        assertEquals(total, complete.getLongExtra("size_key", 0))
        // distinct() leaves [false] only when every listed file is gone, and [true] below only
        // when every kept one remains.
        assertEquals(listOf(false), (cacheOrLog + garbage + ad).map { it.exists() }.distinct())
        assertEquals(listOf(true), kept.map { it.exists() }.distinct())
        // the worker posts the text just after it sets the state the wait above saw
        waitFor { tab.clean.text.toString() == app.getString(R.string.cleaned) }
    }

    /**
     * Clicking the description starts the details screen; it is built from that intent and the
     * looper idled so its rows are laid out.
     */
    private fun openDetails(): CleanDetailsActivity {
        tab.description.performClick()
        val details = Robolectric.buildActivity(CleanDetailsActivity::class.java, next()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return details
    }

    /**
     * Searches only the rows attached to the RecyclerView, so the wanted header must be on screen.
     */
    private fun header(details: CleanDetailsActivity, title: Int): View {
        val list = details.section_layout.recyclerView as RecyclerView
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title)?.text == app.getString(title) }
    }

    @Test
    fun detailsDeleteOnlyTheCheckedGroupsAndKeepTheirChecksWhenReopened() {
        val ad = file(".ad/a.bin", 700)
        val log = file("log/l.txt", 500)
        startHome()
        scan()
        var details = openDetails()
        // With nothing checked after the scan, the bottom button is hidden.
        assertEquals(View.GONE, details.bottomButton.visibility)
        header(details, R.string.adGarbage).findViewById<View>(R.id.imageSelect).performClick()
        details.finish()

        // A new details screen must show the ad group still ticked, so the check is kept beyond
        // the first screen.
        details = openDetails()
        assertEquals(View.VISIBLE, details.bottomButton.visibility)
        assertTrue(header(details, R.string.adGarbage).findViewById<View>(R.id.imageSelect).isSelected)
        // Only the ad group, 700 bytes, is to be cleaned.
        assertEquals(app.getString(R.string.cleanVar, 700L.getSizeString()), details.findViewById<TextView>(R.id.clean).text.toString())
        details.findViewById<TextView>(R.id.clean).performClick()
        assertEquals(700L, next().getLongExtra("size_key", 0))
        waitFor { !ad.exists() }
        // The unticked log group's file stays.
        assertTrue(log.exists())
        // A clean from details also sets the tab's text to cleaned.
        assertEquals(app.getString(R.string.cleaned), tab.clean.text.toString())
    }

    @Test
    fun aDetailsGroupUnfoldsSoOneItemCanBeUnticked() {
        file("log/l.txt", 500)
        file(".tmp/t", 600)
        startHome()
        scan()
        val details = openDetails()
        // Ticks the whole garbage group, 500 + 600 bytes, then taps its content to unfold it.
        header(details, R.string.garbageFile).findViewById<View>(R.id.imageSelect).performClick()
        header(details, R.string.garbageFile).findViewById<View>(R.id.content).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = details.section_layout.recyclerView as RecyclerView
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.size)?.text == 500L.getSizeString() }
            .findViewById<View>(R.id.imageSelect).performClick()
        assertEquals(app.getString(R.string.cleanVar, 600L.getSizeString()), details.findViewById<TextView>(R.id.clean).text.toString())
    }

    @Test
    fun afterARecreationTheShownMyPageIsRefreshedWhenSelected() {
        startHome()
        // The recreated activity holds a restored MyFragment, not the one first made.
        home!!.recreate()
        // Written after the recreation and before the page is selected, so the expected text can
        // only appear if selection refreshes the page.
        SPUtil.getInstance().putInt("see_video_count_key", 1)
        SPUtil.getInstance().putLong("see_video_time_key", System.currentTimeMillis())
        home!!.get().viewPage.currentItem = 2
        val my = home!!.get().supportFragmentManager.fragments.filterIsInstance<MyFragment>().single()
        // The expected text is haveNoAdTime formatted with 0 and 59.
        assertEquals(app.getString(R.string.haveNoAdTime, 0, 59), my.requireView().findViewById<TextView>(R.id.noAdTime).text.toString())
    }

    @Test
    fun textsPostedToACleanTabWhoseViewIsGoneAreDropped() {
        val host = Robolectric.buildActivity(AppHost::class.java).setup().get()
        val clean = CleanFragment2()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, clean).commitNow()
        // Setting garbageSize posts a text update to the view.
        clean.garbageSize = 5
        Thread.sleep(100) // the video count, on resume, walks the folders and posts too
        host.supportFragmentManager.beginTransaction().remove(clean).commitNow()
        // Runs the posted texts now that the view is gone.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tilesOpenTheirScreensAndBackAsksToExit() {
        val activity = startHome()
        // The first start shows the desktop-view tip dialog.
        assertTrue(ShadowDialog.getLatestDialog() is OpenDesktopViewTipDialog)
        val commonly = HomeActivity2.FragmentView.commonlyFragment.fragment.requireView()
        // The clean tab's tiles first, then the common page's views found by id, each paired with
        // the screen it should start.
        val tiles = listOf(tab.weChat to WeChatAndQQCleanActivity::class.java, tab.qq to WeChatAndQQCleanActivity::class.java,
            tab.shortVideo to ShortVideoDesActivity::class.java, tab.tzl to NotificationCleanActivity::class.java,
            tab.software to SoftwareManagerActivity::class.java, tab.picture to PhotoCleanActivity::class.java) + mapOf(
            R.id.video to PhotoAndVideoManagerActivity2::class.java, R.id.doc to DocActivity2::class.java,
            R.id.pic to PhotoAndVideoManagerActivity2::class.java, R.id.music to MusicActivity::class.java,
            R.id.apk to SoftwareManagerActivity::class.java, R.id.app to SoftwareManagerActivity::class.java,
            R.id.qq to QQAndWeFileActivity::class.java, R.id.weChat to QQAndWeFileActivity::class.java,
            R.id.phone to AllFileActivity::class.java, R.id.bigFile to BigFileActivity::class.java,
            R.id.latelyBg to LatelyActivity::class.java, R.id.tzl to NotificationCleanActivity::class.java,
            R.id.picBottom to PhotoCleanActivity::class.java).map { commonly.findViewById<View>(it.key) to it.value }
        // next() takes one start per click, so each tile is checked against its own click.
        tiles.forEach { (tile, screen) ->
            tile.performClick()
            assertEquals(screen.name, next().component!!.className)
        }
        activity.onBackPressed()
        // Back on home shows ExitDialog rather than closing.
        assertTrue(ShadowDialog.getLatestDialog() is ExitDialog)
    }
}
