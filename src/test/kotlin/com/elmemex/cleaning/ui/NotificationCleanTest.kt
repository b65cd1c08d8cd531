/*
 * Drives the notification-clean screen under Robolectric in two flows. With listener access
 * granted, the activity starts MyNotificationListenerService. The test then calls the service's
 * callbacks and onStartCommand by hand, and each onStartCommand call is what refreshes the
 * activity's listData from the shadow's active notifications. Without access, the activity opens
 * the authorization screen. That screen leads the user to the system listener settings and
 * finishes only once a resume finds that the setting names the service.
 */
package com.elmemex.cleaning.ui

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.confirmDialog
import com.elmemex.cleaning.service.MyNotificationListenerService
import com.elmemex.cleaning.ui.activity.GuideActivity
import com.elmemex.cleaning.ui.activity.NotificationAuthorizationActivity
import com.elmemex.cleaning.ui.activity.NotificationCleanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCleanTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Access is granted by writing the secure setting as "package/fully.qualified.ServiceClass".
     * With on = false the setting no longer names the service, which is what sends the second test
     * to authorization.
     */
    private fun enableListener(on: Boolean = true) = Settings.Secure.putString(app.contentResolver,
        "enabled_notification_listeners", if (on) "${app.packageName}/${MyNotificationListenerService::class.java.name}" else "")

    /**
     * Each notification carries an immutable PendingIntent to GuideActivity, so a row click can be
     * checked through the next started activity. Its text is "text " plus the title, which is
     * checked against the row's content.
     */
    private fun notification(title: String) = Notification.Builder(app, "c")
        .setContentTitle(title).setContentText("text $title").setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentIntent(PendingIntent.getActivity(app, 0, Intent(app, GuideActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
        .build()

    @Test
    fun listsPostedNotificationsFollowsChangesAndCleans() {
        enableListener()
        // The service is built directly because Robolectric only records the activity's start
        // request and does not run it, so the test plays the system's part.
        val service = Robolectric.buildService(MyNotificationListenerService::class.java).create().get()
        val listener = shadowOf(service)
        // The notification is added before the activity is built, so the first query already finds
        // one notification.
        listener.addActiveNotification(app.packageName, 1, notification("first"))
        val activity = Robolectric.buildActivity(NotificationCleanActivity::class.java).setup().get()
        // the activity starts the service (ensureServiceIsRunning); its onStartCommand runs the query
        assertEquals(MyNotificationListenerService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
        // The startId only counts up across the four calls (1 to 4), and each call reruns the
        // query.
        service.onStartCommand(null, 0, 1)
        // Results reach the activity through the main looper, so the looper must be idled before
        // listData is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("first"), activity.listData.map { it.title })
        assertEquals("text first", activity.listData[0].content)
        val row = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)!!.getChildAt(0)
        assertEquals("first", row.findViewById<TextView>(R.id.title)!!.text)
        row.performClick()
        assertEquals(GuideActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // one whose intent its app has cancelled opens nothing
        activity.listData[0].pendingIntent!!.cancel()
        row.performClick()
        assertEquals(null, shadowOf(app).nextStartedActivity)

        // a posted notification reaches the list through the service's broadcast
        val key = listener.addActiveNotification(app.packageName, 2, notification("second"))
        // The callback is given null, and the list only changes after the following onStartCommand
        // query.
        service.onNotificationPosted(null)
        shadowOf(Looper.getMainLooper()).idle()
        service.onStartCommand(null, 0, 2)
        // The titles are sorted because the query does not fix the order of the two entries.
        assertEquals(listOf("first", "second"), activity.listData.map { it.title!! }.sorted())
        // and a removed one leaves it
        service.cancelNotification(key)
        service.onNotificationRemoved(null)
        shadowOf(Looper.getMainLooper()).idle()
        service.onStartCommand(null, 0, 3)
        assertEquals(listOf("first"), activity.listData.map { it.title })

        // Clean cancels every active notification, so the next query leaves the list empty.
        activity.findViewById<View>(R.id.clean)!!.performClick()
        service.onStartCommand(null, 0, 4)
        assertTrue(activity.listData.isEmpty())
        assertEquals(0, service.activeNotifications.size)
    }

    @Test
    fun withoutListenerAccessTheUserIsSentToAuthorizationUntilItIsOn() {
        enableListener(false)
        val activity = Robolectric.buildActivity(NotificationCleanActivity::class.java).setup().get()
        val auth = shadowOf(activity).nextStartedActivity
        assertEquals(NotificationAuthorizationActivity::class.java.name, auth.component!!.className)

        val authorization = Robolectric.buildActivity(NotificationAuthorizationActivity::class.java, auth).setup()
        authorization.get().findViewById<View>(R.id.open)!!.performClick()
        // confirmDialog answers the prompt raised by the open button before anything is started.
        confirmDialog()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity returns the most recently started activity first, so the guide is
        // read before the settings screen.
        val shadow = shadowOf(authorization.get())
        // the guide opens over the system settings (the latest comes first)
        assertEquals(GuideActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadow.nextStartedActivity.action)
        // Sending the user to settings does not close the screen while access is still off.
        assertFalse(authorization.get().isFinishing)

        enableListener()
        // The access check runs on resume, and with the listener now enabled it finishes the
        // screen.
        authorization.pause().resume()
        assertTrue(authorization.get().isFinishing)
    }
}
