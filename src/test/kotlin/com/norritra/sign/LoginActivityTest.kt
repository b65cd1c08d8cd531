/*
 * Drives LoginActivity under Robolectric against the local server. It covers phone sign-in with
 * SMS codes, the agreement links, binding a phone to a device account and then removing that
 * account, and QQ and WeChat sign-in. askCode types a number, taps get-code, waits for the sent
 * toast and then reads the stored code back from the server, so tests can type the real code.
 * ServerTest signs out before each test, so AccountManager.user stays null until a sign-in
 * succeeds.
 */
package com.norritra.sign

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.activity.LoginActivity
import com.elmemex.cleaning.ui.activity.WebViewActivity
import com.norritra.ServerTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : ServerTest() {
    /**
     * Eleven digits starting with 1, the only form the server's sendCode accepts.
     */
    private val mobile = "13800000000"

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun LoginActivity.fill(phone: String, code: String) {
        requireViewById<EditText>(R.id.userNameEdit).setText(phone)
        requireViewById<EditText>(R.id.userPasswordEdit).setText(code)
    }

    private fun LoginActivity.askCode(phone: String): String {
        requireViewById<EditText>(R.id.userNameEdit).setText(phone)
        requireViewById<View>(R.id.getVerifyCode).performClick()
        waitForToast("验证码已成功发送到你的手机上")
        // Codes are read from the server, not the UI; the server removes a code only when a check
        // matches it, so each code works once.
        return server.sentCode(phone)
    }

    @Test
    fun phoneSignInKeepsTheUser() {
        val activity = open()
        val getCode = activity.requireViewById<TextView>(R.id.getVerifyCode)
        // With the number still empty, the tap is answered with the length toast.
        getCode.performClick()
        waitForToast("手机号长度不对")

        val code = activity.askCode(mobile)
        // After a code is sent, the button counts down from 60 seconds and stays disabled.
        assertEquals("60s后重新获取", getCode.text.toString())
        assertFalse(getCode.isEnabled)

        // The x prefix makes the code wrong. The unchecked agreement blocks the first tap, and the
        // server then rejects the code without removing it, so the real code still works below.
        activity.fill(mobile, "x$code")
        activity.requireViewById<View>(R.id.sign).performClick()
        waitForToast("请先同意《隐私政策》和《用户协议》")
        activity.requireViewById<CheckBox>(R.id.isAgree).isChecked = true
        activity.requireViewById<View>(R.id.sign).performClick()
        waitForToast("验证码错误")
        assertNull(AccountManager.user)

        activity.fill(mobile, code)
        activity.requireViewById<View>(R.id.sign).performClick()
        waitForToast("登录成功")
        assertEquals(mobile, AccountManager.user!!.user_mobile)
        // The signed-in user is also saved under user_info_k, in a form that contains the number.
        assertTrue(SPUtil.getInstance().getString("user_info_k")!!.contains(mobile))
        assertTrue(activity.isFinishing)

        // Moves the main looper's clock past the 60-second countdown; the button resets even
        // though the page is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码", getCode.text.toString())
        assertTrue(getCode.isEnabled)
    }

    @Test
    fun agreementLinksOpenTheirPages() {
        val activity = open()
        val text = activity.requireViewById<TextView>(R.id.yinsiTipText)
        // The test relies on span order: the clickable span at index 1 must open WebViewActivity
        // on a privacy_policy URL.
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        spans[1].onClick(text)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra(WebViewActivity.URL_KEY)!!.contains("privacy_policy"))
    }

    @Test
    fun bindPhoneThenSignOut() {
        val login = open()
        // Reopening LoginActivity with the intent that startBindPhone started puts it in bind
        // mode, where the QQ button is hidden.
        LoginActivity.startBindPhone(login)
        val activity = open(shadowOf(login).nextStartedActivity)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.qq_sign).visibility)
        // What the platform answers for the moved-to-secure key the code reads through Settings.System
        Settings.System.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Device sign-in gives an account with an empty mobile, which the bind fills in;
        // device.msg is the assert message, so a failure shows the server's reason.
        val device = runBlocking { AccountManager.deviceSign(activity) }
        assertTrue(device.msg, device.isSuccess)
        assertEquals("", AccountManager.user!!.user_mobile)

        // In bind mode the same sign button binds the number to the signed-in account and toasts
        // 绑定成功 instead of signing in.
        activity.fill(mobile, activity.askCode(mobile))
        activity.requireViewById<CheckBox>(R.id.isAgree).isChecked = true
        activity.requireViewById<View>(R.id.sign).performClick()
        waitForToast("绑定成功")
        assertEquals(mobile, AccountManager.user!!.user_mobile)
        assertTrue(activity.isFinishing)

        // logOff removes the user on the server, so refreshInfo then gets 用户不存在; logout clears the
        // local user and leaves an empty string under user_info_k.
        assertTrue(runBlocking { AccountManager.logOff(activity) }.isSuccess)
        assertEquals("用户不存在", runBlocking { AccountManager.refreshInfo() }.msg)
        AccountManager.logout()
        assertNull(AccountManager.user)
        assertEquals("", SPUtil.getInstance().getString("user_info_k"))
    }

    @Test
    fun qqSignInSendsTheProfileToTheAccountServer() {
        val activity = open()
        activity.requireViewById<CheckBox>(R.id.isAgree).isChecked = true
        // QQ sign-in sends an openid and a nickname starting QQ用户, and the server overwrites the
        // nick and avatar on each such sign-in.
        activity.requireViewById<View>(R.id.qq_sign).performClick()
        waitForToast("登录成功")
        val user = AccountManager.user!!
        assertTrue(user.user_openid.isNotEmpty())
        assertTrue(user.user_nick.startsWith("QQ用户"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun weChatSignInWithoutWeChatSaysSo() {
        val activity = open()
        activity.requireViewById<CheckBox>(R.id.isAgree).isChecked = true
        // Because the device has no WeChat, the tap only shows the install toast: no user is
        // signed in and the page stays open.
        activity.requireViewById<View>(R.id.wechat_sign).performClick()
        waitForToast("请先安装微信")
        assertNull(AccountManager.user)
        assertFalse(activity.isFinishing)
    }
}
