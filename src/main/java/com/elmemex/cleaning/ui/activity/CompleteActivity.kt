package com.elmemex.cleaning.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.utils.getSizeString
import kotlinx.android.synthetic.main.act_complete_clean.*

/**
 * The "cleaned" screen: shows the size the clean freed, given under "size_key".
 */
class CompleteActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.act_complete_clean

    override fun initView() {
        barBack.setOnClickListener { finish() }
        completeSize.text = getString(R.string.home_complete_size, intent.getLongExtra("size_key", 0L).getSizeString())
    }
}
