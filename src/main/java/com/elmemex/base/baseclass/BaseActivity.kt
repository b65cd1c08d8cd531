/*
 * Base screen whose onCreate sets the subclass's layout and then calls initView before initData,
 * with a loading dialog that can be shown and hidden on request.
 */
package com.elmemex.base.baseclass

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base.widget.loaddialog.LoadingDialog

/**
 * A screen of the layout getLayoutId; initView then initData run once it is set.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Built on first access, and dismissLoading also counts as an access.
     */
    val loadingDialog by lazy { LoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView()
        initData()
    }

    abstract fun getLayoutId(): Int

    open fun initView() {}

    open fun initData() {}

    fun showLoading() = loadingDialog.show()

    fun dismissLoading() {
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }
}
