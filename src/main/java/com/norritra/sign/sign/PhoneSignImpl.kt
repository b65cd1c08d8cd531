/*
 * Signs in with a phone number and verification code that must be set through setPhone and setCode
 * before sign runs. Otherwise sign returns an error without calling SignViewModel. The values stay
 * set after sign, so a retry reuses them.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.SignViewModel
import com.elmemex.base.ResponseBean

class PhoneSignImpl : ISign {
    private var phone: String? = null
    private var code: String? = null


    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        val model = ViewModelProvider(activity).get(SignViewModel::class.java)
        // Local copies let the null check smart-cast the mutable properties for the phoneSign
        // call.
        val phone = phone
        val code = code
        if (phone == null || code == null) {
            return ResponseBean.error("手机号和验证码不能为空")
        }
        val res = model.phoneSign(phone, code)
        return if (res.isSuccess) {
            res.data?.run {
                ResponseBean.okData(this)
            } ?: ResponseBean.error("数据为空")
        } else {
            ResponseBean.error(res.msg)
        }
    }

    fun setPhone(phone: String) {
        this.phone = phone
    }

    fun setCode(code: String) {
        this.code = code
    }
}
