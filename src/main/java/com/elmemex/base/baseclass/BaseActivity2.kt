/*
 * Abstract activity shell that inflates a shared base layout with a title bar, puts the subclass
 * layout inside its content container, and offers helpers for the bar icons, title text, a loading
 * dialog and a yes/no alert. In onCreate the hooks run in a fixed order: getLayoutId during
 * inflation, then status bar setup, then initView and initListener. This order means views from
 * both layouts exist before subclass setup runs.
 */
package com.elmemex.base.baseclass

import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.elmemex.base.R
import com.elmemex.base.widget.loaddialog.LoadingDialog
import com.gyf.immersionbar.ImmersionBar

import kotlinx.android.synthetic.main.base_activity.*

abstract class BaseActivity2 : AppCompatActivity() {

    protected lateinit var mImmersionBar: ImmersionBar
    protected var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity)
        contentView.apply {
            // Clears anything the base layout put in the container, so only the subclass layout
            // remains; attachToRoot true adds the inflated layout straight into it.
            removeAllViews()
            LayoutInflater.from(this@BaseActivity2).inflate(getLayoutId(), this, true)
        }
        initImmersionBar(R.color.theme_base)

        // The default back action just finishes the activity until a subclass calls setLeftIcon.
        leftIcon.setOnClickListener { finish() }

        initView()
        initListener()
    }

    // The status bar font setting comes from here; as written it returns false.
    protected fun isStatusBarDarkFont(): Boolean {
        return false
    }

    protected fun requestHideBar(hide: Boolean) {
        if (hide) {
            baseBar.visibility = View.GONE
        } else {
            baseBar.visibility = View.VISIBLE
        }
    }

    // Replaces the default finish() handler, so the back action becomes whatever onClick does.
    protected fun setLeftIcon(@DrawableRes resId: Int = R.drawable.ic_arrow_back_white_24dp, onClick: () -> Unit) {
        leftIcon.setImageResource(resId)
        leftIcon.setOnClickListener { onClick() }
    }

    protected fun getLeftIcon(): ImageView {
        return leftIcon
    }

    protected fun setContentText(@StringRes resId: Int) {
        contentText.setText(resId)
    }

    protected fun setContentText(text: String) {
        contentText.text = text
    }

    protected fun setRightIcon(@DrawableRes resId: Int = R.drawable.ic_settings_black_24dp, onClick: () -> Unit) {
        rightIcon.setImageResource(resId)
        rightIcon.setOnClickListener { onClick() }
    }

    protected fun getRightIcon(): ImageView {
        return rightIcon
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initListener()

    // A color of 0 skips setting the status bar color; init then applies whatever settings were
    // chained before it.
    private fun initImmersionBar(color: Int) {
        mImmersionBar = ImmersionBar.with(this)
                .statusBarDarkFont(isStatusBarDarkFont())
        if (color != 0) {
            mImmersionBar.statusBarColor(color)
        }
        mImmersionBar.init()
    }

    protected fun showLoadingDialog(): LoadingDialog? {
        // Each call builds and shows a new dialog and stores it as the one dismissLoadingDialog
        // will close.
        loadingDialog = LoadingDialog(this).apply { show() }
        return loadingDialog
    }

    protected fun dismissLoadingDialog() {
        // Dismisses only while the dialog is showing, and clears the reference either way so the
        // next show starts fresh.
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        loadingDialog = null
    }

    protected fun showAlertDialog(
            cancelable: Boolean = true,
            @StringRes message: Int,
            @StringRes negative: Int = R.string.no,
            negativeExe: () -> Unit,
            @StringRes positive: Int = R.string.yes,
            positiveExe: () -> Unit
    ) {
        // Each button runs its callback on click; the dialog is not stored, so this class cannot
        // dismiss it later.
        AlertDialog.Builder(this)
                .setCancelable(cancelable)
                .setMessage(message)
                .setNegativeButton(negative) { _, _ -> negativeExe() }
                .setPositiveButton(positive) { _, _ -> positiveExe() }
                .show()
    }
}
