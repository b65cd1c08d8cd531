package com.elmemex.cleaning.service

import android.content.Context
import android.content.Intent

/**
 * Starts the notification listener, so that its onStartCommand runs the queued StartCommands.
 */
fun ensureServiceIsRunning(context: Context) {
    context.startService(Intent(context, MyNotificationListenerService::class.java))
}
