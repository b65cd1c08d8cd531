/*
 * Base page that inflates the subclass's layout without attaching it to the container and calls
 * initView once the view exists.
 */
package com.elmemex.base.baseclass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elmemex.base.widget.loaddialog.LoadingDialog

/**
 * A page of the layout getLayoutId; initView runs once its view exists.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Lazy and built from requireContext, so touching it for the first time before the fragment is
     * attached throws IllegalStateException.
     */
    val loadingDialog by lazy { LoadingDialog(requireContext()) }

    abstract fun getLayoutId(): Int

    open fun initView() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }
}
