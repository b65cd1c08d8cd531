package com.elmemex.ad

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.ui.ExitDialog
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.R
import com.elmemex.cleaning.manager.FloatBallManager
import com.elmemex.cleaning.ui.activity.DesktopZSActivity
import com.elmemex.cleaning.ui.activity.GuideActivity
import com.elmemex.cleaning.ui.activity.OpenAndroidRPermissionActivity
import com.elmemex.cleaning.view.OpenDesktopViewTipDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AdLayerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun pick(origins: String, percents: String, times: Int): Map<Any?, Int> {
        val picked = mutableListOf<Any?>()
        repeat(times) {
            CompleteAdActivity.initAdView(activity, """{"status":true,"ad_origin":"$origins","ad_percent":"$percents"}""",
                    object : AdViewCall {
                        override fun onAdView(view: View) { picked += view.tag }
                    })
        }
        return picked.groupingBy { it }.eachCount()
    }

    @Test
    fun weightedChoiceOfTheAdNetwork() {
        assertEquals(mapOf("toutiao" to 200), pick("gdt_toutiao", "0_100", 200))
        assertEquals(mapOf("gdt" to 200), pick("gdt_toutiao", "100_0", 200))
        assertEquals(mapOf("gdt" to 50), pick("gdt", "1", 50))
        val shares = pick("gdt_toutiao", "30_70", 4000)
        assertTrue(shares.toString(), shares["gdt"]!! in 1000..1400)
    }

    private fun show(page: String): FrameLayout {
        val frame = FrameLayout(activity)
        AdController.Builder(activity).setPage(page).setContainer(frame).create().show()
        return frame
    }

    @Test
    fun pagesShowAdsOnlyWhenTheirEntryIsOnAndNoAdTimeIsOver() {
        SPUtil.getInstance().putString("my_page", """{"native_ad":{"status":true,"ad_origin":"gdt","ad_percent":"100"}}""")
        SPUtil.getInstance().putString("home_page", """{"native_ad":{"status":false,"ad_origin":"gdt","ad_percent":"100"}}""")
        assertEquals("gdt", show("my_page").getChildAt(0).tag)
        assertEquals(0, show("home_page").childCount)
        assertEquals(0, show("video_management").childCount)

        assertEquals(listOf(0L, 3600_000L, 3 * 3600_000L, 24 * 3600_000L, 24 * 3600_000L), (0..4).map { AdController.getNoAdTime(it) })
        SPUtil.getInstance().putInt("see_video_count_key", 2)
        SPUtil.getInstance().putLong("see_video_time_key", System.currentTimeMillis() - 3 * 3600_000L + 60_000)
        assertEquals(0, show("my_page").childCount)
        SPUtil.getInstance().putLong("see_video_time_key", System.currentTimeMillis() - 3 * 3600_000L - 1)
        assertEquals(1, show("my_page").childCount)
    }

    @Test
    fun exitDialogAsksBeforeLeaving() {
        SPUtil.getInstance().putString("exit_page", """{"native_ad":{"status":true,"ad_origin":"toutiao","ad_percent":"100"}}""")
        ExitDialog(activity).show()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("toutiao", dialog.findViewById<FrameLayout>(R.id.exitAd).getChildAt(0).tag)
        dialog.findViewById<View>(R.id.exitCancel).performClick()
        assertFalse(dialog.isShowing || activity.isFinishing)
        ExitDialog(activity).show()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.exitSure).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun floatBallOpensTheAppOnItsCleanTab() {
        var opened = false
        OpenDesktopViewTipDialog(activity).apply {
            setOpenOnClick(View.OnClickListener { opened = true })
            show()
            findViewById<View>(R.id.openDesktopView).performClick()
        }
        assertTrue(opened)

        // without the overlay permission the switch asks for it
        ShadowSettings.setCanDrawOverlays(false)
        val settings = Robolectric.buildActivity(DesktopZSActivity::class.java).setup().get()
        val switch = settings.findViewById<CompoundButton>(R.id.floatBallSwitch)
        switch.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).nextStartedActivity.action)
        assertFalse(switch.isChecked || FloatBallManager.getInstance().isOpen)

        ShadowSettings.setCanDrawOverlays(true)
        switch.performClick()
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        assertTrue(FloatBallManager.getInstance().isOpen)
        windowManager.views.single { it is ImageView }.performClick()
        assertEquals("com.elmemex.cleaning.ui.activity.HomeActivity2", shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(FloatBallManager.getFromFloatBall())
        assertFalse(FloatBallManager.getFromFloatBall())
        switch.performClick()
        assertTrue(windowManager.views.none { it is ImageView })
    }

    @Test
    fun hintScreensCloseOnAnyTouch() {
        val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        for (type in listOf(GuideActivity::class.java, OpenAndroidRPermissionActivity::class.java)) {
            val hint = Robolectric.buildActivity(type).setup().get()
            hint.onTouchEvent(down)
            assertTrue(hint.isFinishing)
        }
    }
}
