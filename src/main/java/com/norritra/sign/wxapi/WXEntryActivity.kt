/*
 * Receives WeChat sign-in results: the lazily created API object parses the launching intent and
 * calls back onReq or onResp. onResp turns the error code into a ResponseBean, passes it to the
 * static sigCall and then closes the activity. sigCall must be set before the sign-in request is
 * sent, and if it is null the result is dropped.
 */
package com.norritra.sign.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norritra.sign.wechat.WeChatUtils
import com.elmemex.base.ResponseBean
import com.elmemex.base.util.iLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {


    init {
        iLog("微信回调成功")
    }

    private val wxapi by lazy {
        WXAPIFactory.createWXAPI(this, WeChatUtils.APP_ID, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxapi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // This handles a result delivered to an instance that is already running.
        wxapi.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
        iLog("微信回调onReq()方法")
    }

    override fun onResp(baseResp: BaseResp?) {
        // A null response returns before finish(), so the activity stays open.
        if (baseResp == null) return
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                iLog("用户同意授权")
                // Success passes the SendAuth.Resp itself, and every other code becomes an error
                // message.
                sigCall?.invoke(ResponseBean.okData(baseResp as SendAuth.Resp))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                iLog("用户取消授权")
                sigCall?.invoke(ResponseBean.error("用户取消授权"))
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                iLog("用户拒绝授权")
                sigCall?.invoke(ResponseBean.error("用户拒绝授权"))
            }
            else -> {
                sigCall?.invoke(ResponseBean.error("未知错误"))
            }
        }
        finish()
    }


    companion object {
        var sigCall: ((ResponseBean<SendAuth.Resp>) -> Unit)? = null
    }
}
