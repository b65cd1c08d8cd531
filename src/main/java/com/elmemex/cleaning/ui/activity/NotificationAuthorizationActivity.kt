/*
 * Asks the user to grant this app notification-listener access. The open button shows a dialog.
 * Yes opens the system listener settings with GuideActivity on top of them, and no only shows a
 * toast. onResume closes the screen once the package appears among the enabled listener packages.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.appcompat.app.AlertDialog
import android.widget.Toast

import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R

import kotlinx.android.synthetic.main.act_notification_authorization_clean.*

class NotificationAuthorizationActivity : BaseActivity2() {

    override fun getLayoutId() = R.layout.act_notification_authorization_clean

    override fun initView() {
    }

    override fun initListener() {
        open.setOnClickListener {
            buildNotificationServiceAlertDialog().show()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first. If access was already granted, the
        // screen closes at once, and returning from settings after granting closes it too.
        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)) {
            finish()
        }
    }

    /**
     * 跳转去打开消息权限
     */
    private fun buildNotificationServiceAlertDialog(): AlertDialog {

        return AlertDialog.Builder(this).apply {
            setTitle(R.string.ApplicationAuthority)
            setMessage(R.string.authorityDes)
            setPositiveButton(R.string.yes) { dialog, which ->
                startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                // It starts after the settings screen, so it is shown on top of it.
                startActivity(Intent(this@NotificationAuthorizationActivity, GuideActivity::class.java))
            }
            // Declining leaves this screen open, so the user can press open again.
            setNegativeButton(R.string.no) { dialog, which ->
                Toast.makeText(this@NotificationAuthorizationActivity, R.string.noDes, Toast.LENGTH_SHORT).show()
            }
        }.create()
    }
}
