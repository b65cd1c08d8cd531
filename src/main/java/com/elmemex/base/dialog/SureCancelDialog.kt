/*
 * Question dialog whose fluent setters fill the message and wire the two buttons. A click only
 * runs the given action with the dialog, so the action has to dismiss it when needed.
 */
package com.elmemex.base.dialog

import android.app.Dialog
import android.content.Context
import com.elmemex.base.R
import android.widget.TextView

/**
 * A question with a negative and a positive button; each click hands the dialog to its action.
 */
class SureCancelDialog(context: Context) : Dialog(context) {

    /**
     * This must stay above the view fields, because initializers run in order and requireViewById
     * throws before the layout is set.
     */
    init {
        setContentView(R.layout.base_dialog_sure_cancel)
    }

    private val dialogContent = requireViewById<TextView>(R.id.dialogContent)
    private val dialogNegative = requireViewById<TextView>(R.id.dialogNegative)
    private val dialogPositive = requireViewById<TextView>(R.id.dialogPositive)

    fun setContent(content: String) = apply { dialogContent.text = content }

    fun setOnNegativeClick(action: (SureCancelDialog) -> Unit, text: String) = apply {
        dialogNegative.text = text
        dialogNegative.setOnClickListener { action(this) }
    }

    fun setOnPositiveClick(action: (SureCancelDialog) -> Unit, text: String) = apply {
        dialogPositive.text = text
        dialogPositive.setOnClickListener { action(this) }
    }
}
