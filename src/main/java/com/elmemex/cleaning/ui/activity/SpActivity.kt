package com.elmemex.cleaning.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.os.HandlerCompat

import com.elmemex.base.AgreementActivity
import com.elmemex.base.BaseApplication
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.R
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission

class SpActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sp_clean)
        // asked once: the permission screen pauses and resumes this one
        sendRequest()
    }

    private fun gotoHome() {
        // Waits one second before leaving so the splash layout stays on screen; finish() removes
        // it from the back stack.
        // Posted with this screen as its token, so onDestroy can take it back.
        HandlerCompat.postDelayed(BaseApplication.handler, {
            // Users who have not yet accepted the agreement go to AgreementActivity first.
            if (SPUtil.getInstance().getBoolean("agreement")) {
                startActivity(Intent(this, HomeActivity2::class.java))
            }else{
                startActivity(Intent(this, AgreementActivity::class.java))
            }
            finish()
        }, this, 1000)
    }

    override fun onDestroy() {
        // a screen left before the delay opens nothing
        BaseApplication.handler.removeCallbacksAndMessages(this)
        super.onDestroy()
    }

    private fun sendRequest() {
        AndPermission.with(this)
            .runtime()
            .permission("android.permission.WRITE_EXTERNAL_STORAGE")
            .onGranted(object : Action<List<String>> {
                override fun onAction(permissions: List<String>) {
                    gotoHome()
                }
            })
            .onDenied(object : Action<List<String>> {
                override fun onAction(permissions: List<String>) {
                    gotoHome()
                }
            })
            .start()
    }
}
