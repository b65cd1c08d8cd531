/*
 * Shows a full-screen guide image, loaded with Glide, under an immersive status bar, and closes
 * when first touched.
 */
package com.elmemex.cleaning.ui.activity

import android.view.MotionEvent
import android.view.WindowManager

import com.bumptech.glide.Glide
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.cleaning.R

import kotlinx.android.synthetic.main.act_guide_clean.*

class GuideActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.act_guide_clean
    }

    override fun initView() {
        StatusBarUtil.setImmersiveStatusBar(this, true)
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER)
        Glide.with(this).load(R.drawable.guide).into(imageView)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any touch that reaches the activity closes it, yet the event still goes to the base
        // handler.
        finish()
        return super.onTouchEvent(event)
    }
}
