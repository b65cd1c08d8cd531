/*
 * Reads the notifications now posted on the device through MyNotificationListenerService and can
 * cancel them all. Each read or clean is queued as a StartCommand on the service's
 * pendingCommands, then ensureServiceIsRunning is called. The command's startCommand gets the
 * service, rebuilds listData from activeNotifications and refreshes the adapter. A read happens on
 * each resume while this package is an enabled notification listener, and again on each local
 * broadcast with NOTIFICATION_BROADCAST_ACTION.
 */
package com.elmemex.cleaning.ui.activity

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.NotificationAdapter
import com.elmemex.cleaning.bean.NotificationBean
import com.elmemex.cleaning.service.MyNotificationListenerService
import com.elmemex.cleaning.service.ensureServiceIsRunning
import kotlinx.android.synthetic.main.act_notification_clean.*

/**
 * Lists the notifications that MyNotificationListenerService sees and cleans them.
 */
class NotificationCleanActivity : BaseActivity2() {

    val listData = ArrayList<NotificationBean>()
    private val adapter by lazy { NotificationAdapter(this, listData) }

    // Registered with the local broadcast manager in initView and unregistered in onDestroy. Each
    // matching broadcast only re-reads the list and never cancels anything.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = runOnService(false)
    }

    override fun getLayoutId() = R.layout.act_notification_clean

    override fun initView() {
        setContentText(R.string.notificationClean)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter(NOTIFICATION_BROADCAST_ACTION))
    }

    override fun initListener() {
        clean.setOnClickListener { runOnService(true) }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the authorization screen resumes this activity, so the listener check
        // runs again and the list loads once access is granted.
        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)) {
            runOnService(false)
        } else {
            startActivity(Intent(this, NotificationAuthorizationActivity::class.java))
        }
    }

    /** Has the listener (optionally after cancelling all) hand back its active notifications. */
    private fun runOnService(cleanAll: Boolean) {
        MyNotificationListenerService.pendingCommands.add(object :
            MyNotificationListenerService.StartCommand {
            override fun startCommand(notificationListenerService: MyNotificationListenerService) {
                super.startCommand(notificationListenerService)
                // Cancelling comes before the read, so after a clean the list shows only the
                // notifications that are still active.
                if (cleanAll) notificationListenerService.cancelAllNotifications()
                // A null array is read as no notifications, which leaves the list empty.
                val active = notificationListenerService.activeNotifications ?: emptyArray()
                // The list is rebuilt from scratch on each command, so notifications that are gone
                // since the last read drop out.
                listData.clear()
                active.forEach { sbn ->
                    listData.add(NotificationBean().apply {
                        packageName = sbn.packageName
                        time = sbn.postTime
                        // Title and text come from the notification extras; either stays null when
                        // the notification sets none.
                        title = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
                        content = sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
                        pendingIntent = sbn.notification.contentIntent
                    })
                }
                adapter.notifyDataSetChanged()
            }
        })
        ensureServiceIsRunning(this)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_BROADCAST_ACTION = "com.elmemex.cleaning.NOTIFICATION_BROADCAST_ACTION"
    }
}
