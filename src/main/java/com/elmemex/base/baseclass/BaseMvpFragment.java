package com.elmemex.base.baseclass;

import android.os.Bundle;

/**
 * A BaseFragment with a presenter, made and attached on create, detached on destroy.
 */
public abstract class BaseMvpFragment<V, P extends BasePresenter<? super V>> extends BaseFragment {

    protected P mPresenter;

    public abstract P createPresenter();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made after super.onCreate and before the view exists, so initView can use the presenter.
        mPresenter = createPresenter();
        // The cast is unchecked, so the subclass must implement V.
        mPresenter.attachView((V) this);
    }

    @Override
    public void onDestroy() {
        mPresenter.detachView();
        super.onDestroy();
    }
}
