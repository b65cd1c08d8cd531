package com.elmemex.cleaning.ui.activity

import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.WeAndQQPicFragment

/**
 * The other version's host of a picture category's WeAndQQPicFragment (extra KEY).
 */
class WeAndQQManagerActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.act_we_and_qq_manager_clean

    override fun initView() {
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, WeAndQQPicFragment().apply {
            arguments = intent.extras
        }).commit()
    }

    override fun initListener() {}

    /** The fragment has deleted count pictures of category key. */
    fun setCount(key: Int, count: Int) {
        setContentText(getString(R.string.deletedC, count.toString()))
    }
}
