package com.elmemex.cleaning.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import com.elmemex.cleaning.R

/**
 * Tells the user the membership was paid, and how much.
 */
class PaySuccessDialog(activity: Activity) : Dialog(activity) {
    init {
        setContentView(R.layout.dialog_pay_success)
        findViewById<TextView>(R.id.paySuccessOk).setOnClickListener { dismiss() }
    }

    fun show(amountInCents: Int) {
        findViewById<TextView>(R.id.paySuccessAmount).text =
            context.getString(R.string.pay_success_amount, amountInCents / 100f)
        show()
    }
}
