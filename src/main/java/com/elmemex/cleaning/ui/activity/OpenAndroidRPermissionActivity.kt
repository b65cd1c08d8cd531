/*
 * Shows a full-screen guide image under a transparent status bar with dark status icons, and
 * closes as soon as a touch event reaches the activity itself.
 */
package com.elmemex.cleaning.ui.activity

import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.elmemex.cleaning.R
import com.gyf.immersionbar.ImmersionBar

class OpenAndroidRPermissionActivity:AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_open_android_r_permission)

        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()


        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER)

        // Glide.with(this) ties the image load to this activity's lifecycle, so the request ends
        // when the screen finishes.
        Glide.with(this).load(R.drawable.open_android_r_permission).into(findViewById<ImageView>(R.id.openFinger))

    }


    // Any touch closes the guide screen
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // finish only schedules the close, so the event still goes on to the default handling
        // below.
        finish()


        return super.onTouchEvent(event)
    }

}
