/*
 * Base page that inflates layoutResID and then, in onViewCreated, calls initView before
 * initListener, so listeners are set on views that initView has already prepared.
 */
package com.elmemex.base.baseclass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A page of the layout layoutResID; initView then initListener run once its view exists.
 */
abstract class BaseFragment2 : Fragment() {

    abstract fun layoutResID(): Int

    abstract fun initView()

    abstract fun initListener()

    /**
     * attachToRoot is false because the fragment manager adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutResID(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListener()
    }
}
