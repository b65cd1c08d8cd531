package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.elmemex.base.ResponseBean
import com.norritra.sign.bean.ThirdSignBean
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.SignViewModel
import com.norritra.sign.wechat.WeChatUtils
import com.norritra.sign.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * WeChat one-tap sign-in: WeChat authorises, WXEntryActivity relays its answer, and the WeChat
 * openid goes to the account server like QQ's.
 */
class WechatSignImpl : ISign {
    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        val auth = suspendCoroutine<ResponseBean<SendAuth.Resp>> { continuation ->
            val api = WXAPIFactory.createWXAPI(activity, WeChatUtils.APP_ID, false)
            api.registerApp(WeChatUtils.APP_ID)
            WXEntryActivity.sigCall = {
                WXEntryActivity.sigCall = null
                continuation.resume(it)
            }
            // Without WeChat, or when it refuses the request, no answer will come.
            if (!api.isWXAppInstalled || !api.sendReq(SendAuth.Req().apply { scope = "snsapi_userinfo"; state = "sign" })) {
                WXEntryActivity.sigCall = null
                continuation.resume(ResponseBean.error("请先安装微信"))
            }
        }
        val openId = auth.data?.openId
        if (!auth.isSuccess || openId.isNullOrEmpty()) {
            return ResponseBean.error(auth.msg ?: "未获得微信用户信息")
        }
        return ViewModelProvider(activity)[SignViewModel::class.java].thirdSign(ThirdSignBean(openId, null, null))
    }
}
