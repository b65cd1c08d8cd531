package com.elmemex.cleaning.bean

import android.app.PendingIntent

class NotificationBean {
    var packageName: String? = null
    var time: Long? = null
    var title: String? = null
    var content: String? = null
    var pendingIntent: PendingIntent? = null
}
