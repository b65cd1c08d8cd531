/*
 * Receives WeChat payment results and reports them through the static payCall, where null means
 * success and a string is a failure message. Both onCreate and onNewIntent hand the intent to the
 * lazily created API, which calls onReq or onResp. onResp finishes the activity after each result.
 */
package com.norritra.sign.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norritra.sign.wechat.WeChatUtils
import com.elmemex.base.util.iLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private val api by lazy { WXAPIFactory.createWXAPI(this, WeChatUtils.APP_ID) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api.handleIntent(intent, this)
        iLog("微信支付处理")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the latest result intent.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
        // A null request logs an empty openId instead of failing.
        iLog(baseReq?.openId ?: "", "微信支付，openId")
    }

    // 0	成功
    //-1	错误	可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。
    //-2	用户取消
    override fun onResp(baseResp: BaseResp?) {
        iLog(baseResp?.errStr ?: "", "微信支付,错误信息")

        val errCode = baseResp?.errCode
        iLog("错误码：$errCode", "微信支付")
        // A null baseResp gives a null errCode, which falls to the else branch and is reported as
        // an unknown failure.
        when (errCode) {
            0 -> {
                payCall?.invoke(null)
            }
            -1 -> {
                iLog("可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。", "微信支付")
                payCall?.invoke("支付失败，可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。")
            }
            -2 -> {
                iLog("用户取消", "微信支付")
                payCall?.invoke("取消支付")
            }
            else -> {
                iLog("未知原因", "微信支付")
                payCall?.invoke("支付失败，未知原因")
            }
        }

        finish()
    }

    companion object {
        var payCall: ((String?) -> Unit)? = null
    }


}
