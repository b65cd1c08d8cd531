/*
 * Checks the membership rules without the server. A user is VIP only while vip_close_time, in
 * yyyy-MM-dd HH:mm:ss form, lies in the future; a signed-in user can start one three-minute trial.
 */
package com.norritra.sign

import com.elmemex.base.util.SPUtil
import com.google.gson.Gson
import com.norritra.sign.bean.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VipRulesTest {
    private val now = System.currentTimeMillis()

    private fun user(closeTime: String) =
        Gson().fromJson("""{"user_id":7,"vip_close_time":"$closeTime"}""", UserInfo::class.java)

    private fun time(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(millis)

    @Test
    fun vipIsTheServersExpiryOrTheRunningTrial() {
        assertTrue(user(time(now + 60_000)).isVip())
        assertFalse(user(time(now - 60_000)).isVip())
        assertFalse(user("").isVip())
        // A close time that is empty or cannot be parsed counts as not VIP rather than throwing.
        assertFalse(user("forever").isVip())

        AccountManager.logout()
        AccountManager.tryTrial { _, _ -> }
        assertFalse("no user, no VIP", AccountManager.isVip())

        AccountManager.userInfoData.value = user("")
        var started = false
        AccountManager.tryTrial { ok, _ -> started = ok }
        assertTrue(started)
        assertTrue(AccountManager.isVip())
        // The trial ends about 180,000 ms after now, with 2 s allowed for the time the test takes.
        assertEquals(180_000.0, (AccountManager.trialExpireTime() - now).toDouble(), 2_000.0)

        // Backdating the per-user key (7 is the user_id) ends the trial; a second try is refused.
        SPUtil.getInstance().putLong("try_trial_time7", System.currentTimeMillis() - 1)
        assertFalse(AccountManager.isVip())
        AccountManager.tryTrial { ok, msg -> started = ok; assertEquals("每个用户只能申请试用一次", msg) }
        assertFalse(started)
        // AccountManager's state is shared between tests, so it is cleared on the way out.
        AccountManager.logout()
    }
}
