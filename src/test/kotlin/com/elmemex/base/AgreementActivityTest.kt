package com.elmemex.base

import android.os.Looper
import android.webkit.WebView
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.ui.activity.WebViewActivity
import kotlinx.android.synthetic.main.base_activity_agreement.*
import kotlinx.android.synthetic.main.act_webview_clean.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest {

    @Test
    fun linksOpenTheirPagesAndAcceptingGoesHome() {
        // Each test builds its own activity; the asserts below depend on no earlier click having
        // saved consent.
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        val shadow = shadowOf(activity)

        activity.privacyPolicy.performClick()
        val page = shadow.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra(WebViewActivity.URL_KEY)!!.contains("privacy_policy.html"))
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
        // Runs what the page posted to the main looper, so the load has happened before
        // lastLoadedUrl is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The WebView is read as the first child of view, so this breaks if the layout puts
        // anything before it.
        val webView = web.view.getChildAt(0) as WebView
        assertEquals(page.getStringExtra(WebViewActivity.URL_KEY), shadowOf(webView).lastLoadedUrl)

        activity.userAgreement.performClick()
        assertTrue(shadow.nextStartedActivity.getStringExtra(WebViewActivity.URL_KEY)!!.contains("user_agreement.html"))

        // Consent must be absent before the click, or the next assert would prove nothing.
        assertFalse(SPUtil.getInstance().getBoolean("agreement"))
        activity.agree.performClick()
        assertTrue(SPUtil.getInstance().getBoolean("agreement"))
        assertEquals(ActivityList.HomeActivity.className, shadow.nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun decliningLeavesWithoutConsent() {
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        activity.disagree.performClick()
        assertTrue(activity.isFinishing)
        // Declining starts no screen at all, not even home.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertFalse(SPUtil.getInstance().getBoolean("agreement"))
    }
}
