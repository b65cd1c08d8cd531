/*
 * Signs in by device through the activity-scoped SignViewModel and turns its result into a
 * ResponseBean<UserInfo>.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.SignViewModel
import com.elmemex.base.ResponseBean

class DeviceSignImpl : ISign {
    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        val model = ViewModelProvider(activity).get(SignViewModel::class.java)
        val res = model.deviceSign()
        return if (res.isSuccess) {
            // A success without data is still reported as an error, so an ok result always carries
            // a non-null UserInfo.
            res.data?.run {
                ResponseBean.okData(this)
            } ?: ResponseBean.error("数据为空")
        } else {
            ResponseBean.error(res.msg)
        }
    }
}
