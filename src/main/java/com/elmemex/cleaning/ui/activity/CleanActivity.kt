package com.elmemex.cleaning.ui.activity

import android.content.Intent
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.ui.fragment.CleanFragment
import com.norritra.sign.AccountManager

/**
 * The details of CleanFragment's scan (its adapterData): the checked entries' files are deleted,
 * for VIP users only, as on CleanFragment itself; others are sent to the membership screen.
 */
class CleanActivity : CleanDetailsActivity() {
    override val sections: List<Pair<String, List<GarbageBean>>>
        get() = CleanFragment.adapterData.map { (it.groupData?.title ?: "") to it.items }

    override val finishState: Any get() = CleanFragment.ScanState.finishClean

    override fun mayClean() = AccountManager.isVip().also {
        if (!it) startActivity(Intent(this, OpeningMemberActivity::class.java))
    }

    override fun clearScan() = CleanFragment.adapterData.clear()
}
