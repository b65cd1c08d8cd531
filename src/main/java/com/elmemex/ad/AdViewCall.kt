package com.elmemex.ad

import android.view.View

/**
 * Hands on the view of an ad that a network has made ready.
 */
interface AdViewCall {
    /**
     * Called with the network's ready ad view; the receiver decides where it goes.
     */
    fun onAdView(view: View)
}
