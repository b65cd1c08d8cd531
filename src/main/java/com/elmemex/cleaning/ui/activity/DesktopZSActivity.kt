/*
 * Shows the float-ball switch with its value from FloatBallManager.isOpen and saves each change
 * with setFloatBallSwitch. On API 23 and later, turning it on without the overlay permission is
 * refused: the switch goes back off and the system overlay screen for this package opens. When
 * that screen returns with the permission granted, onActivityResult turns the switch on, which
 * runs the listener again and saves the setting.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.manager.FloatBallManager
import com.elmemex.cleaning.ui.MANAGE_OVERLAY_PERMISSION_CODE

/**
 * The float-ball setting: its switch, asking for the overlay permission as the home screen does.
 */
class DesktopZSActivity : BaseActivity() {
    private val floatBallSwitch by lazy { findViewById<CompoundButton>(R.id.floatBallSwitch) }

    override fun getLayoutId() = R.layout.act_desktop_zs_clean

    override fun initView() {
        findViewById<ImageView>(R.id.barBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.barTitle).setText(R.string.floatBall)
        // The value is set before the listener is attached, so showing the stored state does not
        // write it back.
        floatBallSwitch.isChecked = FloatBallManager.getInstance().isOpen
        floatBallSwitch.setOnCheckedChangeListener { button, checked ->
            if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                // Setting the switch back to false runs this listener again with checked false,
                // which takes the else branch and stores the float ball as off.
                button.isChecked = false
                startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                        MANAGE_OVERLAY_PERMISSION_CODE)
            } else {
                FloatBallManager.getInstance().setFloatBallSwitch(checked)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MANAGE_OVERLAY_PERMISSION_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.canDrawOverlays(this)) {
            floatBallSwitch.isChecked = true
        }
    }
}
