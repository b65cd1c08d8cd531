/*
 * Loads VIP price tiers and runs a purchase through either Alipay or WeChat Pay, turning each
 * callback-based network or SDK outcome into a suspending ResponseBean result. getVipList fetches
 * the tiers. startPay builds a PayBean from a chosen tier and dispatches on PayType to sendAliPay
 * or sendWexinPay. The Alipay path asks the server for a signed order string and hands it to
 * startAliPay, which runs PayTask on a background thread and posts the outcome to the main looper.
 * The WeChat path asks the server for prepay parameters, sends a PayReq, then waits for
 * WXPayEntryActivity.payCall to report back.
 */
package com.norritra.pay.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.norritra.pay.PayBean
import com.norritra.pay.PayManager
import com.norritra.pay.PayType
import com.norritra.pay.bean.VipItemBean
import com.norritra.sign.wechat.WeChatUtils
import com.norritra.sign.wxapi.WXPayEntryActivity
import com.elmemex.base.BaseConstant
import com.elmemex.base.NetWorkListDataBean
import com.elmemex.base.NetworkUtil
import com.elmemex.base.ResponseBean
import com.elmemex.base.util.eLog
import com.elmemex.base.util.iLog
import com.elmemex.base.util.toast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.concurrent.thread
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.json.JSONObject

class PayViewModel : ViewModel() {

    /**
     * Suspends until sendPostSecret calls one of its two callbacks. Code 200 yields the parsed
     * tier list, and any other code yields the server's msg. A body that fails to parse yields an
     * error with the raw body appended, and a network failure yields the throwable's text.
     */
    suspend fun getVipList(): ResponseBean<List<VipItemBean>> = suspendCoroutine { continuation ->
        val map = mutableMapOf<String, String>()
        map["type_kind"] = "android"
        map["platform"] = BaseConstant.channel
        NetworkUtil.sendPostSecret("http://api.pay.example/manysmall/mobilemanager/vipList", map, {
            try {
                val jsonObject = JSONObject(it)
                if (jsonObject.getInt("code") == 200) {
                    val bean =
                        NetWorkListDataBean.toNetWorkBean(it, VipItemBean::class.java)
                    // A missing data field becomes an empty list, so callers get okData with no
                    // tiers rather than null.
                    val data = bean.data ?: listOf()
                    continuation.resumeWith(Result.success(ResponseBean.okData(data)))
                } else {
                    val msg = jsonObject.getString("msg")
                    continuation.resumeWith(Result.success(ResponseBean.error(msg)))
                }
            } catch (e: Exception) {
                continuation.resumeWith(Result.success(ResponseBean.error("格式异常,$it")))
            }
        }, {
            continuation.resumeWith(Result.success(ResponseBean.error(it.toString())))
        })

    }

    /**
     * The value of the when expression below is the method's result, so the caller receives
     * whatever the chosen payment path resumes with.
     */
    suspend fun startPay(
        context: ComponentActivity,
        id: Int,
        vipItem: VipItemBean,
        payType: PayType
    ): ResponseBean<Unit> = supervisorScope {
        // Worked example: vipItem.id 3, id 17, channel "_abc", type T and epoch seconds 1700001234
        // give "VIP_3_17_abc_T_1234_45". Only the last four digits of the seconds are kept, and
        // the leading underscore of the channel is removed.
        val buyNumber = "VIP_" + vipItem.id + "_" + id + "_" +
                (BaseConstant.channel.removePrefix("_")) + "_" + (payType.type) + "_" +
                (System.currentTimeMillis() / 1000).toString().takeLast(4) + "_" + "45"
        // A null describe falls back to "会员". The app's visible label is sent alongside its
        // package name.
        val payBean = PayBean(
            buyNumber,
            vipItem.now_price,
            vipItem.describe ?: "会员",
            context.packageName,
            context.applicationInfo.loadLabel(context.packageManager).toString(),
            1,
            payType
        )
        // Because this when is the result expression, it must cover every PayType, so adding a
        // type requires a new branch here.
        when (payType) {
            PayType.ali -> sendAliPay(
                context,
                payBean
            )
            PayType.wx -> sendWexinPay(
                context,
                payBean
            )
        }
    }


    /**
     * Posts the PayBean as a map and, on code 200, passes the returned order string to
     * startAliPay. Server errors, parse errors and network failures resume immediately with an
     * error.
     */
    private suspend fun sendAliPay(
        context: ComponentActivity,
        payBean: PayBean
    ) = suspendCoroutine<ResponseBean<Unit>> {
        NetworkUtil.sendPostSecret("http://api.pay.example/manysmall/mobilemanager/adrAliPayment", payBean.toMap(), { result ->
            try {
                val jsonObject = JSONObject(result)
                if (jsonObject.getInt("code") == 200) {
                    // The signed order string is read from data.str of the response.
                    val orderInfo = JSONObject(result).getJSONObject("data").getString("str")
                    // This network callback is not a coroutine, so the suspending startAliPay is
                    // launched in the activity's lifecycleScope, and its result is what resumes
                    // this function.
                    context.lifecycleScope.launch {
                        val b = startAliPay(context, orderInfo, payBean)
                        it.resumeWith(Result.success(b))
                    }
                } else {
                    val msg = jsonObject.getString("msg")
                    it.resumeWith(Result.success(ResponseBean.error(msg)))
                }
            } catch (e: Exception) {
                it.resumeWith(Result.success(ResponseBean.error("格式异常,$result")))
            }
        }, { throwable ->
            it.resumeWith(Result.success(ResponseBean.error(throwable.toString())))
        })
    }

    /**
     * Sends the order fields with user_system stringified, then resumes either with an error or,
     * after WeChat reports back, with OK.
     */
    private suspend fun sendWexinPay(
        context: ComponentActivity,
        payBean: PayBean
    ) = suspendCoroutine<ResponseBean<Unit>> {

        NetworkUtil.sendPostSecret(
            "http://api.pay.example/manysmall/mobilemanager/sendWexinPay",
            mapOf(
                "buy_order_number" to payBean.buy_order_number,
                "fee" to payBean.fee,
                "body" to payBean.body,
                "user_package" to payBean.user_package,
                "user_pkg_chn" to payBean.user_pkg_chn,
                "user_system" to payBean.user_system.toString()
            ),
            { result ->
                val obj = try {
                    JSONObject(result)
                } catch (e: Exception) {
                    it.resumeWith(Result.success(ResponseBean.error("格式异常,$result")))
                    return@sendPostSecret
                }
                // optInt returns 0 when errorCode is absent, so only an explicit nonzero code is
                // treated as a server failure here.
                if (obj.optInt("errorCode") != 0) {
                    val errorMsg = obj.optString("errorMsg")
                    it.resumeWith(Result.success(ResponseBean.error(errorMsg)))
                    return@sendPostSecret
                }
                try {
                    //服务器异常时这里会出现异常 返回服务器的统一错误格式
                    val jsonData = obj.getJSONObject("data")
                    val appId = jsonData.getString("appid")
                    val wxapi = WXAPIFactory.createWXAPI(context, appId, false)
                    // The app id comes from the server response and is also stored in
                    // WeChatUtils.APP_ID before the API is registered with it.
                    WeChatUtils.APP_ID = appId
                    wxapi.registerApp(appId)

                    val request = PayReq()
                    request.appId = appId
                    request.partnerId = jsonData.getString("partnerid")
                    request.prepayId = jsonData.getString("prepayid")
                    request.nonceStr = jsonData.getString("noncestr")
                    request.timeStamp = jsonData.getString("timeStamp")
                    request.packageValue = jsonData.getString("package")
                    request.sign = jsonData.getString("paySign")
                    // sendReq only launches WeChat, and the payment outcome arrives later through
                    // payCall.
                    wxapi.sendReq(request)

                    // The continuation stays suspended until WXPayEntryActivity invokes this
                    // callback. A null message means success, which runs PayManager.wxPaySuccess
                    // and then resumes with OK.
                    WXPayEntryActivity.payCall = { errorMsg: String? ->
                        if (errorMsg == null) {
                            PayManager.wxPaySuccess(payBean)
                            it.resumeWith(Result.success(ResponseBean.OK))
                        } else {
                            it.resumeWith(Result.success(ResponseBean.error(errorMsg)))
                        }
                    }

                    return@sendPostSecret
                } catch (e: Exception) {
                    try {
                        eLog(e.stackTraceToString())
                        // Shows and returns the server's errorMsg, which is empty when the field
                        // is absent.
                        val msg = try {
                            obj.optString("errorMsg")
                        } catch (e: Exception) {
                            "服务器异常"
                        }
                        context.toast(msg)
                        it.resumeWith(Result.success(ResponseBean.error(msg)))
                    } catch (e: Exception) {
                        it.resumeWith(Result.success(ResponseBean.error("格式异常,$result")))
                    }
                }
            },
            { throwable ->
                it.resumeWith(Result.success(ResponseBean.error(throwable.toString())))
            })

    }

    /**
     * Runs the Alipay SDK with the server-signed order string and maps its result map to a
     * ResponseBean.
     */
    private suspend fun startAliPay(
        context: ComponentActivity,
        orderInfo: String,
        payBean: PayBean
    ) = suspendCoroutine<ResponseBean<Unit>> {
        // payV2 blocks while the Alipay flow runs, so it is called on a new thread rather than the
        // caller's.
        thread {
            try {
                val aliPayTask = PayTask(context)
                val result = aliPayTask.payV2(orderInfo, true)
                iLog(result.toString(), "支付宝返回")
                // Results are interpreted on the main thread, where the continuation is resumed
                // and PayManager.aliPaySuccess runs.
                Handler(Looper.getMainLooper()).post {
                    val resultStatus = result["resultStatus"]
                    val errorMsg = result["memo"]
                    // 判断resultStatus 为9000则代表支付成功
                    if (resultStatus == "9000") {
                        // The caller is resumed before PayManager.aliPaySuccess is notified.
                        it.resumeWith(Result.success(ResponseBean.OK))
                        PayManager.aliPaySuccess(payBean)
                        return@post
                    }
                    // Listed non-success statuses map to local messages, and any other status,
                    // including a missing one, becomes "未知". For example, "6001" becomes "中途取消".
                    val errStatus = when (resultStatus) {
                        "8000" -> "正在处理中"
                        "4000" -> "订单支付失败"
                        "5000" -> "重复请求"
                        "6001" -> "中途取消"
                        "6004" -> "支付结果未知"
                        else -> "未知"
                    }
                    //错误状态优先显示服务器返回msg 其次显示本地
                    if (errorMsg.isNullOrEmpty()) {
                        it.resumeWith(Result.success(ResponseBean.error(errStatus)))
                    } else {
                        it.resumeWith(Result.success(ResponseBean.error(errorMsg)))
                    }
                }
            } catch (e: Exception) {
                iLog(e.stackTraceToString())
                // Covers failures in creating or running PayTask. This resume happens on the
                // background thread, not on the main looper.
                it.resumeWith(Result.success(ResponseBean.error("支付失败")))
            }
        }
    }


}
