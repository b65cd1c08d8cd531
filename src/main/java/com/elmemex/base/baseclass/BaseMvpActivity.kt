package com.elmemex.base.baseclass

import android.os.Bundle

/**
 * A BaseActivity with a presenter, made and attached before initView, detached on destroy.
 */
abstract class BaseMvpActivity<V, P : BasePresenter<in V>> : BaseActivity() {

    lateinit var mPresenter: P

    abstract fun createPresenter(): P

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Attached before super.onCreate so that initView and initData can use the presenter.
        mPresenter = createPresenter()
        // The cast is unchecked, so a subclass that does not implement V fails only when the
        // presenter uses it.
        mPresenter.attachView(this as V)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        mPresenter.detachView()
        super.onDestroy()
    }
}
