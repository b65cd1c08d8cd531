package com.elmemex.base.baseclass

import android.app.Activity
import java.util.Stack

/**
 * The activities that are open, the newest on top; BaseApplication keeps it.
 */
class UserActivityManager private constructor() {

    /**
     * BaseApplication pushes on create and removes on destroy, from lifecycle callbacks on the
     * main thread.
     */
    val mActivityStack = Stack<Activity>()

    companion object {
        // Lazy and synchronized by default, so there is one instance.
        private val manager by lazy { UserActivityManager() }
        fun getInstance() = manager
    }
}
