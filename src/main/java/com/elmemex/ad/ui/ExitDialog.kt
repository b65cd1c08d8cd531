/*
 * Inflates the exit layout and fills its exitAd frame through an AdController for the "exit_page"
 * entry. Cancel only closes the dialog, while the other button also finishes the activity that
 * opened it.
 */
package com.elmemex.ad.ui

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.elmemex.ad.R
import com.elmemex.ad.manager.AdController

/**
 * Asks before leaving the app, with the exit page's ad.
 */
class ExitDialog(private val activity: Activity) : Dialog(activity) {
    private var adController: AdController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_exit)
        adController = AdController.Builder(activity, "exit_page").setContainer(findViewById(R.id.exitAd)).create()
        adController?.show()
        // Every dismissal runs destroy, whether from a button or from back, so an ad view that
        // arrives afterwards is not added.
        setOnDismissListener { adController?.destroy() }
        findViewById<View>(R.id.exitCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.exitSure).setOnClickListener {
            dismiss()
            activity.finish()
        }
    }
}
