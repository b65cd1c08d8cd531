package com.elmemex.base

import android.app.Activity

/**
 * The app's screens that the base layer opens, by class name.
 */
enum class ActivityList(val className: String) {
    HomeActivity("com.elmemex.cleaning.ui.activity.HomeActivity2");

    /**
     * Resolved by reflection on each read; a class name that does not exist throws
     * ClassNotFoundException.
     */
    val cls: Class<out Activity>
        get() = Class.forName(className).asSubclass(Activity::class.java)
}
