/*
 * Singleton receiver for both payment callbacks, which behave identically: each refreshes account
 * info through AccountManager, then publishes the paid order to payRMB.
 */
package com.norritra.pay

import androidx.lifecycle.MutableLiveData
import com.norritra.sign.AccountManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object PayManager : IPayNotify {
    override fun wxPaySuccess(payBean: PayBean) {
        GlobalScope.launch(Dispatchers.Main) {
            AccountManager.refreshInfo()
            payRMB.value = payBean
        }
    }

    override fun aliPaySuccess(payBean: PayBean) {
        GlobalScope.launch(Dispatchers.Main) {
            AccountManager.refreshInfo()
            payRMB.value = payBean
        }
    }
    /**
     * Holds the latest paid order; LiveData's value setter must run on the main thread, hence
     * Dispatchers.Main.
     */
    val payRMB = MutableLiveData<PayBean>()
}
