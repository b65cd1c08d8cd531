package com.elmemex.cleaning.view

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.elmemex.cleaning.R

/**
 * Offers to open the desktop float ball: open, or not now.
 */
class OpenDesktopViewTipDialog(activity: Activity) : Dialog(activity) {
    init {
        setContentView(R.layout.dialog_open_desktop_tip)
    }

    fun setOpenOnClick(listener: View.OnClickListener) = findViewById<View>(R.id.openDesktopView).setOnClickListener(listener)

    fun setNoOpenOnClick(listener: View.OnClickListener) = findViewById<View>(R.id.notOpen).setOnClickListener(listener)
}
