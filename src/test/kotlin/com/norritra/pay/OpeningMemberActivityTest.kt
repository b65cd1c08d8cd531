/*
 * Drives the membership purchase page under Robolectric against the local server that ServerTest
 * starts. It checks how the plans are shown and selected, that paying needs a signed-in user, the
 * Alipay and WeChat Pay order flows, the one-time trial and the dialog shown on leaving. Every
 * test first calls open(), and the paying tests then call signIn so that orders carry a real user
 * id. Outcomes are read from the server's order list, the log, AccountManager.isVip and whether
 * the latest dialog is a PaySuccessDialog.
 */
package com.norritra.pay

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.elmemex.base.ActivityList
import com.elmemex.cleaning.R
import com.elmemex.cleaning.dialog.PaySuccessDialog
import com.elmemex.cleaning.ui.activity.LoginActivity
import com.elmemex.cleaning.ui.activity.OpeningMemberActivity
import com.elmemex.cleaning.waitFor
import com.norritra.ServerTest
import com.norritra.sign.AccountManager
import com.norritra.sign.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OpeningMemberActivityTest : ServerTest() {

    private fun open(): OpeningMemberActivity {
        val activity = Robolectric.buildActivity(OpeningMemberActivity::class.java).setup().get()
        // setup() can return before the plan titles are filled, so this waits until the second
        // title has text; reads made after that see the loaded plans.
        waitFor { activity.text(R.id.vipItemTitle2).isNotEmpty() }
        return activity
    }

    private fun OpeningMemberActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun OpeningMemberActivity.click(id: Int) = requireViewById<View>(id).performClick()

    private fun signIn(activity: OpeningMemberActivity) {
        // Stores a fixed device id under ANDROID_ID so that deviceSign has an id to sign in with;
        // the assert fails the test at once if that sign-in does not succeed.
        Settings.System.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-2")
        assertTrue(runBlocking { AccountManager.deviceSign(activity) }.isSuccess)
    }

    /** The page only logs the payment's outcome. */
    private fun waitForPayFailure() = waitFor { ShadowLog.getLogs().any { it.msg == "支付失败" } }

    @Test
    fun plansComeFromThePayServerAndPayingNeedsASignedInUser() {
        val activity = open()
        // The page starts with the second plan (vipItem2) selected, so the headline shows its
        // price of 68 and the WeChat option is hidden.
        assertEquals(3, activity.requireViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals("年度会员", activity.text(R.id.vipItemTitle2))
        assertTrue(activity.requireViewById<View>(R.id.vipItem2).isSelected)
        assertEquals("VIP会员仅需68元", activity.text(R.id.vip_price_title))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.wxWay).visibility)

        // Choosing the third plan moves the selection, changes the headline to 98 and reveals the
        // WeChat option, so the WeChat test must pick this plan before it can pick that way of
        // paying.
        activity.click(R.id.vipItem3)
        assertTrue(activity.requireViewById<View>(R.id.vipItem3).isSelected)
        assertFalse(activity.requireViewById<View>(R.id.vipItem2).isSelected)
        assertEquals("VIP会员仅需98元", activity.text(R.id.vip_price_title))
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.wxWay).visibility)

        // ServerTest logs out before each test, so tapping buy starts LoginActivity instead of
        // paying, and no order reaches the server.
        activity.click(R.id.goto_open)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(server.orderNumbers().isEmpty())
    }

    @Test
    fun alipayThatDoesNotSucceedLeavesTheUserUnpaid() {
        val activity = open()
        signIn(activity)
        // No way is chosen, so the order goes out as Alipay (its number carries ali); the page
        // only logs the result, so the test waits for the failure log line.
        activity.click(R.id.goto_open)
        waitForPayFailure()
        val order = server.orderNumbers().single()
        // The number is the form the server's takeOrder parses: VIP, plan 2, the user's id, then
        // xiaomi, ali, four digits and 45, e.g. VIP_2_1000_xiaomi_ali_0427_45; the order itself is
        // the assert message, so a mismatch shows it.
        assertTrue(order, order.matches(Regex("VIP_2_${AccountManager.userId}_xiaomi_ali_\\d{4}_45")))
        assertFalse(AccountManager.isVip())
        assertFalse(ShadowDialog.getLatestDialog() is PaySuccessDialog)
    }

    @Test
    fun weChatPayIsPaidOnlyWhenTheServerSays() {
        // payCall is static and outlives a test, so it is cleared first; otherwise the wait below
        // could pass on a value left over from an earlier test.
        WXPayEntryActivity.payCall = null
        val activity = open()
        signIn(activity)
        activity.click(R.id.vipItem3)
        activity.click(R.id.wxWay)
        activity.click(R.id.goto_open)
        // The page has handed its request to WXPayEntryActivity once payCall is set, and only then
        // is the single order read from the server.
        waitFor { WXPayEntryActivity.payCall != null }
        val order = server.orderNumbers().single()
        assertTrue(order.contains("_wx_"))

        // WeChat's answer, at <package>.wxapi.WXPayEntryActivity: the user cancelled.
        val answer = Intent().setClassName(activity, "com.elmemex.cleaning.wxapi.WXPayEntryActivity")
        // The answer is addressed to the wxapi path under the app's package; it must resolve
        // through an activity alias whose targetActivity is the shared WXPayEntryActivity.
        assertEquals(WXPayEntryActivity::class.java.name, activity.packageManager.resolveActivity(answer, 0)!!.activityInfo.targetActivity)
        // Only create() is run and onResp is called directly; after handling the cancel, the entry
        // must finish itself and must leave the user unpaid.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        entry.onResp(PayResp().apply { errCode = -2 })
        waitForPayFailure()
        assertTrue(entry.isFinishing)
        assertFalse(AccountManager.isVip())
        assertFalse(ShadowDialog.getLatestDialog() is PaySuccessDialog)

        // markPaid succeeds only for a known order whose user and plan exist. Refreshing then
        // fetches the paid user, and the success dialog follows from that account data, not from
        // any WeChat answer.
        assertTrue(server.markPaid(order))
        activity.lifecycleScope.launch { AccountManager.refreshInfo() }
        waitFor { ShadowDialog.getLatestDialog() is PaySuccessDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(AccountManager.isVip())
    }

    @Test
    fun trialGivesTheSignedInUserThreeMinutesOnce() {
        val activity = open()
        signIn(activity)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.tryUse).visibility)
        assertFalse(AccountManager.isVip())
        // Tapping try shows the three-minute toast, makes isVip true at once and closes the page.
        activity.click(R.id.tryUse)
        assertEquals("恭喜您，成功试用3分钟", ShadowToast.getTextOfLatestToast())
        assertTrue(AccountManager.isVip())
        assertTrue(activity.isFinishing)

        // A second page for the same signed-in user refuses another trial with the once-per-user
        // toast.
        open().click(R.id.tryUse)
        assertEquals("每个用户只能申请试用一次", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingShowsTheStayDialogOnce() {
        val activity = open()
        // The first back press keeps the page open and shows the stay dialog, whose text mentions
        // the 19.9-per-month offer.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        val stay = ShadowDialog.getLatestDialog()
        assertTrue(stay.isShowing)
        assertTrue(stay.requireViewById<TextView>(R.id.dialogText).text.contains("每月19.9元"))

        // Once that dialog is dismissed, the second back press finishes the page and starts
        // HomeActivity, so the dialog is shown only once per page.
        stay.dismiss()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(ActivityList.HomeActivity.className, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
