/*
 * Runs a QQ login through the Tencent SDK and turns the result into an app UserInfo. sign stores a
 * one-shot QQCall in qqCall and starts mTencent.login. iUiListener receives the login result, sets
 * the token and openid on mTencent, and then asks for the QQ profile. The first outcome, success
 * or error, goes to qqCall as a ResponseBean<QQSignBean>, and sign then hands a valid bean to
 * SignViewModel.thirdSign before resuming the suspended caller.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountManager
import com.norritra.sign.bean.QQSignBean
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.SignViewModel
import com.elmemex.base.ResponseBean
import com.elmemex.base.util.iLog
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class QQSignImpl : ISign {

    /**
     * Callback slot that carries the login outcome from the SDK listeners back to the coroutine
     * that sign suspended.
     */
    interface QQCall {
        operator fun invoke(response: ResponseBean<QQSignBean>)
    }

    /**
     * Holds the pending result callback; sign sets it, and it is null again once a result has been
     * delivered, so any later SDK callback does nothing.
     */
    var qqCall: QQCall? = null

    /**
     * Created only on first use, so AccountManager.application must already be set before sign or
     * iUiListener is touched.
     */
    private val mTencent: Tencent by lazy {
        Tencent.createInstance("YOUR_QQ_APP_ID", AccountManager.application)
    }

    val iUiListener: IUiListener by lazy {
        object : IUiListener {
            //登录成功回调
            override fun onComplete(response: Any?) {
                val bean = response as? JSONObject
                this.iLog(bean.toString(), "QQ登录")
                if (bean == null) {
                    qqCall?.invoke(ResponseBean.error("登录失败，未获得到登录信息"))
                    return
                }
                try {
                    // getString throws JSONException when a key is absent, and the catch below
                    // turns that into an error result that carries the exception message.
                    val accessToken: String = bean.getString("access_token")
                    val expires: String = bean.getString("expires_in")
                    val openid: String = bean.getString("openid")
                    // The token and openid must be on mTencent before mTencent.qqToken is read for
                    // the profile request below.
                    mTencent.setAccessToken(accessToken, expires)
                    mTencent.openId = openid

                    //获取qq简单用户信息
                    val info = com.tencent.connect.UserInfo(AccountManager.application, mTencent.qqToken)
                    // A second, nested request: its outcome, not the login's, is what reaches
                    // qqCall on this success path.
                    info.getUserInfo(object : IUiListener {
                        override fun onComplete(res: Any?) {
                            try {
                                val userInfoJsonObject = res as? JSONObject
                                if (userInfoJsonObject == null) {
                                    qqCall?.invoke(ResponseBean.error("获取用户信息失败"))
                                } else {
                                    val figureurl_qq_2 = userInfoJsonObject.getString("figureurl_qq_2")
                                    val nickname = userInfoJsonObject.getString("nickname")
                                    // openid comes from the login response, while nickname and
                                    // avatar URL come from the profile response.
                                    val qqSignBean = QQSignBean(openid, nickname, figureurl_qq_2)
                                    qqCall?.invoke(ResponseBean.okData(qqSignBean))
                                }
                            } catch (e: JSONException) {
                                qqCall?.invoke(ResponseBean.error("JSON格式异常"))
                                e.printStackTrace()
                            }
                        }

                        override fun onError(uiError: UiError) {
                            qqCall?.invoke(ResponseBean.error("错误:${uiError.errorMessage}"))
                            this.iLog(uiError.toString())
                        }

                        override fun onCancel() {
                            qqCall?.invoke(ResponseBean.error("用户取消"))
                            this.iLog("用户取消")
                        }

                        override fun onWarning(code: Int) {
                            qqCall?.invoke(ResponseBean.error("警告信息"))
                            this.iLog("警告信息")
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    qqCall?.invoke(ResponseBean.error(e.message))
                }
            }

            override fun onError(uiError: UiError?) {
                qqCall?.invoke(ResponseBean.error(uiError?.errorMessage))
                qqCall = null
                this.iLog("QQ登录失败:errorCode:${uiError?.errorCode},errorMessage:${uiError?.errorMessage}")
            }

            override fun onCancel() {
                qqCall?.invoke(ResponseBean.error("用户取消QQ登录"))
                qqCall = null
                this.iLog("用户取消QQ登录")
            }

            override fun onWarning(code: Int) {
                qqCall?.invoke(ResponseBean.error("QQ登录警告?"))
                qqCall = null
                this.iLog("QQ登录警告?")
            }
        }
    }

    /**
     * Suspends until qqCall is invoked once, then resumes with either the UserInfo from thirdSign
     * or an error carrying the SDK or server message.
     */
    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> =
        suspendCoroutine {
            qqCall = object : QQCall {
                override fun invoke(response: ResponseBean<QQSignBean>) {
                    // Cleared before resuming so that no second SDK callback can reach this
                    // continuation, because resuming it twice throws IllegalStateException.
                    qqCall = null
                    if (response.isSuccess) {
                        val data = response.data
                        if (data == null) {
                            it.resume(ResponseBean.error(response.msg))
                        } else {
                            val signViewModel = ViewModelProvider(activity)[SignViewModel::class.java]
                            // thirdSign is a suspend call, so it runs in the activity's lifecycle
                            // scope, and the continuation is resumed from inside that coroutine.
                            activity.lifecycleScope.launch {
                                val result = signViewModel.thirdSign(data)
                                if (result.isSuccess) {
                                    val userInfo = result.data
                                    if (userInfo != null) {
                                        it.resume(ResponseBean.okData(userInfo))
                                    } else {
                                        it.resume(ResponseBean.error("数据为空"))
                                    }
                                } else {
                                    it.resume(ResponseBean.error(result.msg))
                                }
                            }
                        }
                    } else {
                        it.resume(ResponseBean.error(response.msg))
                    }
                }
            }
            // Starts the SDK login with scope "all"; every result comes back through iUiListener,
            // which may run after this block has returned.
            mTencent.login(activity, "all", iUiListener)
        }

}
