/*
 * Inflates the bar into itself and finishes the host activity when the back arrow is tapped.
 * setTitle changes the title text.
 */
package com.elmemex.base.feedback

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.elmemex.base.R
import kotlinx.android.synthetic.main.base_action_bar.view.*

/**
 * A title bar with a back arrow that closes its screen.
 */
class ActionBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.base_action_bar, this, true)
        // Does nothing when the context is not itself an Activity, for example a wrapping context.
        actionBarBack.setOnClickListener { (context as? Activity)?.finish() }
    }

    fun setTitle(title: String) {
        actionBarTitle.text = title
    }
}
