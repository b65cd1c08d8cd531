package com.elmemex.base.baseclass

import java.lang.ref.WeakReference

/**
 * Holds its view weakly, from attachView until detachView.
 */
open class BasePresenter<V> {
    /**
     * Held weakly so that a presenter outliving its screen does not keep it; get() may return
     * null.
     */
    var mMvpView: WeakReference<V>? = null

    fun attachView(view: V) {
        mMvpView = WeakReference(view)
    }

    fun detachView() {
        mMvpView?.clear()
        mMvpView = null
    }
}
