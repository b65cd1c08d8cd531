/*
 * Watches notification changes and turns each post or removal into a local broadcast with
 * NotificationCleanActivity's action, so an open screen can refresh. Other code queues
 * StartCommand objects in the shared companion list. Every onStartCommand runs each queued command
 * against this service. When the listener disconnects, it asks the system to bind it again.
 */
package com.elmemex.cleaning.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elmemex.cleaning.ui.activity.NotificationCleanActivity

class MyNotificationListenerService : NotificationListenerService(){

    companion object {
        /**
         * Shared by every instance through the companion and created on first access. A command
         * stays here until its startCommand removes it.
         */
        val pendingCommands: ArrayList<StartCommand> by lazy {
            arrayListOf<StartCommand>()
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Iterate over a copy: commands remove themselves from the list when run
        pendingCommands.toList().forEach { command ->
            command.startCommand(this)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // The broadcast carries no notification data, so receivers must query the current state
        // themselves.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(NotificationCleanActivity.NOTIFICATION_BROADCAST_ACTION))
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(NotificationCleanActivity.NOTIFICATION_BROADCAST_ACTION))
    }

    interface StartCommand {
        fun startCommand(notificationListenerService: MyNotificationListenerService) {
            // The default implementation only dequeues the command. An override that skips calling
            // super stays queued and runs again on every onStartCommand.
            pendingCommands.remove(this)
        }
    }

    override fun onListenerDisconnected() {
        // Notification listener disconnected - requesting rebind
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // requestRebind exists only from API 24, so on older devices the listener stays
            // unbound after a disconnect.
            NotificationListenerService.requestRebind(
                ComponentName(
                    this,
                    MyNotificationListenerService::class.java
                )
            )
        }
    }
}
