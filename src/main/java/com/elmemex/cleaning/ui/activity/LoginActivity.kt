/*
 * Hosts both phone login and phone binding, picking the mode from an intent extra read once
 * through startType, which sets the title and decides whether the QQ and WeChat buttons are shown.
 * Every sign-in action runs its AccountManager call in lifecycleScope behind a shared loading
 * dialog. Every button except the code request first requires the agreement checkbox. Separately,
 * an observer on AccountManager.userInfoData closes the screen once a user with a mobile number is
 * present. Activity results are passed on to AccountManager.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.norritra.sign.AccountManager
import com.elmemex.base.feedback.ActionBar
import com.elmemex.base.util.toast
import com.elmemex.base.widget.loaddialog.LoadingDialog
import com.elmemex.cleaning.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity(R.layout.activity_log_in) {
    private val loadingDialog by lazy { LoadingDialog(this) }
    /**
     * Falls back to LOGIN when the extra is absent. It is lazy, so the intent is read on first use
     * in onCreate. A value other than 1 or 2 matches no when branch: no title is set, and the sign
     * button calls neither bindPhone nor phoneSign.
     */
    private val startType by lazy { intent.getIntExtra(START_TYPE, LOGIN) }

    companion object {
        private const val START_TYPE = "key"
        private const val BIND_PHONE = 1
        private const val LOGIN = 2

        /**
         * The public entry points go through start, so callers never see START_TYPE or the raw
         * mode numbers.
         */
        fun startBindPhone(context: Context) {
            start(context, BIND_PHONE)
        }

        fun startLogin(context: Context) {
            start(context, LOGIN)
        }

        private fun start(context: Context, type: Int) {
            context.startActivity(
                Intent(
                    context,
                    LoginActivity::class.java
                ).apply { putExtra(START_TYPE, type) })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (startType) {
            BIND_PHONE -> findViewById<ActionBar>(R.id.myActionBar).setTitle("绑定手机")
            LOGIN -> findViewById<ActionBar>(R.id.myActionBar).setTitle("登录")
        }
        val ua = SpannableString("《用户服务协议》")
        val pp = SpannableString("《隐私政策》")
        // The span runs from 0 to the string's length, so tapping any part of the bracketed title
        // opens its protocol page. SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended next to it
        // outside the span.
        ua.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(this@LoginActivity, WebViewActivity.ProtocolEnum.ua)
            }
        }, 0, ua.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        pp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(this@LoginActivity, WebViewActivity.ProtocolEnum.pp)
            }
        }, 0, pp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val spannableStringBuilder = SpannableStringBuilder()
            .append("请您在使用前仔细阅读")
            .append(ua)
            .append("和")
            .append(pp)
            .append(",开始使用代表您已阅读并同意。")
        findViewById<TextView>(R.id.yinsiTipText).text = spannableStringBuilder
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod. Without this
        // line the spans are drawn but ignore touches.
        findViewById<TextView>(R.id.yinsiTipText).movementMethod = LinkMovementMethod.getInstance()

        // The observer is bound to this activity's lifecycle. A null value or an empty user_mobile
        // keeps the screen open. A user whose mobile is set closes it, whichever path set it.
        AccountManager.userInfoData.observe(this) {
            if (it != null && !it.user_mobile.isNullOrEmpty()) {
                finish()
            }
        }

        initListener()
    }

    private fun initListener() {
        // In bind mode the third-party options are hidden. Their click listeners are still
        // attached below, but the views cannot be tapped while GONE.
        if (startType == BIND_PHONE) {
            findViewById<LinearLayout>(R.id.other_sign_line).visibility = View.GONE
            findViewById<ImageView>(R.id.qq_sign).visibility = View.GONE
            findViewById<ImageView>(R.id.wechat_sign).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.qq_sign).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.isAgree).isChecked) {
                toast(this, "请先同意《隐私政策》和《用户协议》")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show()
                val res = AccountManager.qqOneKeySign(this@LoginActivity)
                loadingDialog.dismiss()
                if (res.isSuccess){
                    toast(this@LoginActivity, "登录成功")
                    finish()
                }else{
                    // When res.msg is null, the coroutine returns without showing a toast.
                    toast(this@LoginActivity, res.msg?:return@launch)
                }
            }
        }
        findViewById<ImageView>(R.id.wechat_sign).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.isAgree).isChecked) {
                toast(this, "请先同意《隐私政策》和《用户协议》")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show()
                val res = AccountManager.wechatOneKeySign(this@LoginActivity)
                loadingDialog.dismiss()
                if (res.isSuccess){
                    toast(this@LoginActivity, "登录成功")
                    finish()
                }else{
                    toast(this@LoginActivity, res.msg?:return@launch)
                }
            }
        }
        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val mobile = findViewById<EditText>(R.id.userNameEdit).text.toString()
            // Only the length is checked: exactly 11 characters, with no digit check. The code
            // request does not need the agreement checkbox.
            if (mobile.length != 11) {
                toast(this, "手机号长度不对")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show()
                // Disabled before the request so repeated taps cannot send several codes. It is
                // re-enabled at once on failure, or after the countdown on success.
                findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
                val res = AccountManager.getCode(this@LoginActivity, mobile)
                loadingDialog.dismiss()
                if (!res.isSuccess) {
                    findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                    return@launch
                }

                toast(this@LoginActivity, "验证码已成功发送到你的手机上")
                // it runs from 0 to 59, so the label shows 60s first and 1s last, with one second
                // between updates. After that the button text is restored and the button becomes
                // clickable again.
                repeat(60){
                    val time = 60 - it
                    findViewById<TextView>(R.id.getVerifyCode).text = "${time}s后重新获取"
                    delay(1000)
                }
                findViewById<TextView>(R.id.getVerifyCode).text = "获取验证码"
                findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
            }
        }
        // Watchers fire only on later edits, so the starting state is computed here once. The rule
        // is a phone field of exactly 11 characters and a non-empty code, so "13800000000" with
        // code "1" enables the button.
        findViewById<TextView>(R.id.sign).isEnabled =
            findViewById<EditText>(R.id.userNameEdit).text.length == 11 && findViewById<EditText>(R.id.userPasswordEdit).text.length > 0
        findViewById<EditText>(R.id.userNameEdit).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Both watchers recompute the same rule from both fields, so editing either field
            // keeps the sign button in step.
            override fun afterTextChanged(p0: Editable?) {
                findViewById<TextView>(R.id.sign).isEnabled =
                    findViewById<EditText>(R.id.userNameEdit).text.length == 11 && findViewById<EditText>(
                        R.id.userPasswordEdit
                    ).text.length > 0
            }
        })
        findViewById<EditText>(R.id.userPasswordEdit).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                findViewById<TextView>(R.id.sign).isEnabled =
                    findViewById<EditText>(R.id.userNameEdit).text.length == 11 && findViewById<EditText>(
                        R.id.userPasswordEdit
                    ).text.length > 0
            }
        })
        findViewById<TextView>(R.id.sign).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.isAgree).isChecked) {
                toast(this, "请先同意《隐私政策》和《用户协议》")
                return@setOnClickListener
            }
            // The field values are taken at tap time, before the coroutine starts, so edits made
            // during the request do not change what is sent.
            val mobile = findViewById<EditText>(R.id.userNameEdit).text.toString()
            val code = findViewById<EditText>(R.id.userPasswordEdit).text.toString()
            lifecycleScope.launch {
                loadingDialog.show()
                // This blocks a second submission while the request runs. The button is re-enabled
                // after either mode's branch, whether the call succeeded or failed.
                findViewById<TextView>(R.id.sign).isEnabled = false
                when (startType) {
                    BIND_PHONE -> {
                        val res = AccountManager.bindPhone(this@LoginActivity, mobile, code)
                        if (res.isSuccess) {
                            toast(this@LoginActivity, "绑定成功")
                            finish()
                        } else {
                            // A failure with a null msg shows nothing and leaves the entered
                            // values in place.
                            res.msg?.let { toast(this@LoginActivity, it) }
                        }
                    }

                    LOGIN -> {
                        val res = AccountManager.phoneSign(this@LoginActivity, mobile, code)
                        if (res.isSuccess) {
                            toast(this@LoginActivity, "登录成功")
                            finish()
                        } else {
                            res.msg?.let { toast(this@LoginActivity, it) }
                        }
                    }
                }
                findViewById<TextView>(R.id.sign).isEnabled = true
                loadingDialog.dismiss()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on, whatever its request code, to
        // AccountManager.qqOnActivityResultData.
        AccountManager.qqOnActivityResultData(requestCode, resultCode, data)
    }

}
