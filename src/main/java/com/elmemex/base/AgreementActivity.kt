/*
 * Lets the user read the user agreement and privacy policy in WebViewActivity before going on.
 * Agreeing stores the "agreement" flag, opens the home screen and closes this one, and disagreeing
 * only closes it.
 */
package com.elmemex.base

import android.content.Intent
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.ui.activity.WebViewActivity
import kotlinx.android.synthetic.main.base_activity_agreement.*

/**
 * First run: the user agreement and privacy policy, accepted once before the app goes on.
 */
class AgreementActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.base_activity_agreement

    override fun initView() {
        userAgreement.setOnClickListener {
            WebViewActivity.gotoProtocolText(this, WebViewActivity.ProtocolEnum.ua)
        }
        privacyPolicy.setOnClickListener {
            WebViewActivity.gotoProtocolText(this, WebViewActivity.ProtocolEnum.pp)
        }
        agree.setOnClickListener {
            SPUtil.getInstance().putBoolean("agreement", true)
            // The home screen is started from the class name string in ActivityList rather than
            // from a class reference.
            startActivity(Intent().setClassName(this, ActivityList.HomeActivity.className))
            finish()
        }
        disagree.setOnClickListener { finish() }
    }
}
