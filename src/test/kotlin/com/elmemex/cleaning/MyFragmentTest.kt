/*
 * Tests MyFragment, hosted in a plain FragmentActivity, against routes of the test server
 * inherited from ServerTest. The fragment fills viewRoot with rows asynchronously, so tests first
 * wait for 11 rows. Rows 7 to 9 are the recommended entries: each opens a page, starts another
 * app, or downloads an APK after a confirm dialog, with progress read from fileState and file. The
 * other tests cover the guard on the default-apps entry and the rewarded-video timer. That timer
 * keeps its count and start time in SPUtil and posts HideAd on EventBus.
 */
package com.elmemex.cleaning

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.ui.activity.AboutActivity
import com.elmemex.cleaning.ui.activity.DesktopZSActivity
import com.elmemex.cleaning.ui.activity.WebViewActivity
import com.elmemex.cleaning.ui.fragment.MyFragment
import com.norritra.ServerTest
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyFragmentTest : ServerTest() {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Each call builds a new host and adds a fresh fragment with commitNow, so the view exists on
     * return.
     */
    private fun open(): MyFragment {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = MyFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun MyFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * The rows are the direct children of viewRoot, in layout order.
     */
    private fun MyFragment.rows() = requireView().findViewById<LinearLayout>(R.id.viewRoot).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }
    }

    @Test
    fun myTabOpensItsScreensAndTheRecommendedEntries() {
        val fragment = open()
        waitFor { fragment.rows().size == 11 }
        val entries = fragment.rows().subList(7, 10).map { it.findViewById<TextView>(R.id.describe).text.toString() }
        assertEquals(listOf("Cleaner mini program", "Phone booster", "Daily tips"), entries)
        assertEquals(R.id.frameLayoutBanner, fragment.rows().last().id)

        fragment.rows()[9].performClick()
        assertEquals("http://api.config.example/tips.html", app.nextStartedActivity.getStringExtra(WebViewActivity.URL_KEY))
        fragment.rows()[7].performClick()
        assertEquals("weixin://dl/business/?t=cleaner", app.nextStartedActivity.dataString)

        // The route answers with JSON that contains booster, so the file's text proves the
        // download came from this route.
        server.route("/apk/booster.apk") { mapOf("apk" to "booster") }
        fragment.rows()[8].performClick()
        confirmDialog()
        waitFor { fragment.fileState == MyFragment.FileState.downloadComplete }
        assertTrue(fragment.file!!.readText().contains("booster"))
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)

        fragment.click(R.id.rl_about_us)
        assertEquals(AboutActivity::class.java.name, app.nextStartedActivity.component!!.className)
        // The About screen is built on its own to check its version and app name.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.3", about.findViewById<TextView>(R.id.version).text.toString())
        assertEquals(about.getString(R.string.app_name), about.findViewById<TextView>(R.id.appName).text.toString())

        fragment.click(R.id.floatSwitch)
        assertEquals(DesktopZSActivity::class.java.name, app.nextStartedActivity.component!!.className)
        fragment.click(R.id.rl_mine_feedback)
        assertEquals(FeedbackAPI.FeedbackActivity::class.java.name, app.nextStartedActivity.component!!.className)
        fragment.click(R.id.rl_mine_update)
    }

    @Test
    fun apkEntriesAreListedOnceAndDownloadEachItsOwnFileOrSayItFailed() {
        // Three APK entries: two served by the test server, and a third at an address where
        // nothing listens, so its download fails.
        server.route("/ytkapplicaton/angetTuiJianList") {
            mapOf("data" to listOf("http://api.config.example/apk/a.apk", "http://api.config.example/apk/b.apk", "http://127.0.0.1:1/c.apk")
                .map { mapOf("status" to true, "name" to it, "url" to it, "linkType" to "APK") })
        }
        server.route("/apk/a.apk") { mapOf("apk" to "a") }
        server.route("/apk/b.apk") { mapOf("apk" to "b") }
        val fragment = open()
        // the view comes again before the entries do
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        waitFor { fragment.rows().size >= 11 }
        fun download(row: Int) = fragment.rows()[row].performClick().also { confirmDialog() }

        download(9) // no server there
        waitForToast("下载失败")
        download(7)
        waitFor { fragment.fileState == MyFragment.FileState.downloadComplete }
        download(8)
        // The file switches to b.apk, so each entry downloads its own file.
        waitFor { fragment.file!!.name == "b.apk" && fragment.fileState == MyFragment.FileState.downloadComplete }
        assertTrue(fragment.file!!.readText().contains("\"b\""))
        assertEquals(11, fragment.rows().size)
    }

    @Test
    fun aMiniProgramEntrySaysWhereWeChatIsMissing() {
        val fragment = open()
        waitFor { fragment.rows().size == 11 }
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the entry has to fall back to a toast.
        app.checkActivities(true)
        fragment.rows()[7].performClick()
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cleaningTheDefaultAppsIsGuardedForThreeSeconds() {
        val fragment = open()
        fragment.click(R.id.rl_clean)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, app.nextStartedActivity.action)
        assertEquals(fragment.getString(R.string.cleanSuccess), ShadowToast.getTextOfLatestToast())
        // An immediate second click starts nothing. nextStartedActivity is null because the first
        // intent was already used up.
        fragment.click(R.id.rl_clean)
        assertNull(app.nextStartedActivity)
    }

    /**
     * Filled by onHideAd while this test object is registered on EventBus.
     */
    private val hideEvents = mutableListOf<MyFragment.HideAd>()

    @Subscribe
    fun onHideAd(event: MyFragment.HideAd) {
        hideEvents += event
    }

    @Test
    fun rewardedVideosGrantAdFreeTime() {
        // Each pass opens another fragment, until the setting_page value has been stored.
        waitFor { open().let { SPUtil.getInstance().getString("setting_page") != null } }
        val fragment = open()
        waitFor { fragment.requireView().findViewById<FrameLayout>(R.id.frameLayout).childCount == 1 }
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.seeVideo).visibility)
        // Registered only around the click, so hideEvents holds just the events that click posts.
        EventBus.getDefault().register(this)
        fragment.click(R.id.seeVideo)
        EventBus.getDefault().unregister(this)
        assertEquals(listOf(MyFragment.HideAd.hide), hideEvents)
        assertEquals("恭喜获得免广告时长 1小时", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.frameLayout).visibility)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.frameLayoutBanner).visibility)
        // Just after a one-hour grant, the remaining time renders with the arguments 0 and 59.
        assertEquals(fragment.getString(R.string.haveNoAdTime, 0, 59), fragment.requireView().findViewById<TextView>(R.id.noAdTime).text.toString())

        // a second video within the time gives 3 hours from the first, a third a day
        fragment.click(R.id.seeVideo)
        assertEquals("恭喜获得免广告时长 3小时", ShadowToast.getTextOfLatestToast())
        fragment.click(R.id.seeVideo)
        assertEquals("恭喜获得免广告时长 24小时", ShadowToast.getTextOfLatestToast())
        assertEquals(3, SPUtil.getInstance().getInt("see_video_count_key", 0))

        // once the time has run out, the count starts again
        SPUtil.getInstance().putLong("see_video_time_key", System.currentTimeMillis() - 25 * 3600_000L)
        fragment.click(R.id.seeVideo)
        assertEquals("恭喜获得免广告时长 1小时", ShadowToast.getTextOfLatestToast())
        assertEquals(1, SPUtil.getInstance().getInt("see_video_count_key", 0))
    }
}
