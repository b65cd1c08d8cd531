/*
 * Turns each account request (sending a verification code, SMS login, device login, phone binding,
 * third-party login, logout and info refresh) into a suspend function that returns one
 * ResponseBean. Every function builds a map of string form fields and posts it with
 * NetworkUtil.sendPostSecret. The function stays suspended until the success or failure callback
 * resumes it. On success the body is parsed as JSON, and a "code" of 200 means the request worked.
 * The calls that return a user also map the body through NetWorkDataBean into a UserInfo. No state
 * is kept between calls, and device and app details are read from BaseConstant each time a request
 * is built.
 */
package com.norritra.sign.viewmodel

import android.provider.Settings
import androidx.lifecycle.ViewModel
import com.norritra.sign.bean.ThirdSignBean
import com.norritra.sign.bean.UserInfo
import com.elmemex.base.BaseConstant
import com.elmemex.base.NetWorkDataBean
import com.elmemex.base.NetworkUtil
import com.elmemex.base.ResponseBean
import com.elmemex.base.util.iLog
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Declares no fields, so calls share nothing. Each result depends only on the arguments,
 * BaseConstant and the server's reply.
 */
class SignViewModel : ViewModel() {

    /**
     * Sends only the mobile number, and resolves to ResponseBean.OK on code 200 without reading
     * any payload.
     */
    suspend fun getCode(mobile: String) : ResponseBean<Unit> = suspendCoroutine {continuation ->
        val map = mutableMapOf("mobile" to mobile)
        // suspendCoroutine has no timeout, so the caller stays suspended until one of the two
        // callbacks below calls resume.
        NetworkUtil.sendPostSecret("http://api.example/manysmall/mobilemanager/sendCode", map, {
            try {
                val jsonObject = JSONObject(it)
                // getInt throws when "code" is missing or not numeric, and that path ends in the
                // catch block below. For example, the body {"msg":"x"} becomes a format error.
                if (jsonObject.getInt("code") == 200) {
                    continuation.resume(ResponseBean.OK)
                } else {
                    // optString does not throw on a missing "msg", unlike the getString calls in
                    // the other methods. A non-200 reply here always takes this branch and never
                    // reaches the catch.
                    continuation.resume(ResponseBean.error(jsonObject.optString("msg")))
                }
            } catch (e: Exception) {
                iLog(e.message + '\n' + e.stackTraceToString())
                // The raw response body follows the fixed prefix, so the caller can see exactly
                // what could not be parsed.
                continuation.resume(ResponseBean.error("格式异常,$it"))
            }
        }, {
            // Transport failures reach the caller as the failure object's toString text.
            continuation.resume(ResponseBean.error(it.toString()))
        })
    }

    /**
     * Sends device and app identity together with the mobile number and code_key. user_pkg_chn
     * joins appName and channel directly, so appName "A" with channel "b" gives "Ab". user_system
     * is always "1".
     */
    suspend fun phoneSign(mobile: String, code_key: String) : ResponseBean<UserInfo> = suspendCoroutine {continuation ->
        val map = mutableMapOf(
            "user_unique" to Settings.System.getString(BaseConstant.application.contentResolver, Settings.Secure.ANDROID_ID),
            "user_version" to BaseConstant.versionName,
            "user_platform" to BaseConstant.channel,
            "user_package" to BaseConstant.application.packageName,
            "user_pkg_chn" to BaseConstant.appName + BaseConstant.channel,
            "user_system" to "1",
            "mobile" to mobile,
            "code_key" to code_key,
        )
        NetworkUtil.sendPostSecret("http://api.example/manysmall/mobilemanager/smsLogin", map, {
            try {
                val jsonObject = JSONObject(it)
                if (jsonObject.getInt("code") == 200) {
                    // The body is parsed a second time, now into a typed wrapper. A 200 reply
                    // whose data is absent or does not map to UserInfo gives an error instead of a
                    // success without data.
                    val bean = NetWorkDataBean.toNetWorkBean(it, UserInfo::class.java).data
                    if (bean != null) {
                        continuation.resume(ResponseBean.okData(bean))
                    } else {
                        continuation.resume(ResponseBean.error("格式错误"))
                    }
                } else {
                    // getString throws if "msg" is absent. A non-200 reply without a message is
                    // therefore reported through the catch block, with the raw body attached.
                    continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                }
            } catch (e: Exception) {
                iLog(e.message + '\n' + e.stackTraceToString())
                continuation.resume(ResponseBean.error("格式异常,$it"))
            }
        }, {
            continuation.resume(ResponseBean.error(it.toString()))
        })
    }

    /**
     * Sends the same identity fields as phoneSign but no mobile number or code_key, so the only
     * per-user value sent is the device identifier.
     */
    suspend fun deviceSign(): ResponseBean<UserInfo> = suspendCoroutine {continuation ->
        val map = mutableMapOf(
            "user_unique" to Settings.System.getString(BaseConstant.application.contentResolver, Settings.Secure.ANDROID_ID),
            "user_version" to BaseConstant.versionName,
            "user_platform" to BaseConstant.channel,
            "user_package" to BaseConstant.application.packageName,
            "user_pkg_chn" to BaseConstant.appName + BaseConstant.channel,
            "user_system" to "1",
        )
        NetworkUtil.sendPostSecret("http://api.example/manysmall/mobilemanager/touristLogin", map, {
            try {
                val jsonObject = JSONObject(it)
                if (jsonObject.getInt("code") == 200) {
                    val bean = NetWorkDataBean.toNetWorkBean(it, UserInfo::class.java).data
                    if (bean != null) {
                        continuation.resume(ResponseBean.okData(bean))
                    } else {
                        continuation.resume(ResponseBean.error("格式错误"))
                    }
                } else {
                    continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                }
            } catch (e: Exception) {
                iLog(e.message + '\n' + e.stackTraceToString())
                continuation.resume(ResponseBean.error("格式异常,$it"))
            }
        }, {
            continuation.resume(ResponseBean.error(it.toString()))
        })
    }

    /**
     * Sends only mobile, code_key and user_id, with no device or app fields. On success it returns
     * no data.
     */
    suspend fun bindPhone(mobile: String, code_key: String, user_id: String) : ResponseBean<Unit> = suspendCoroutine {continuation ->
        val map = mutableMapOf(
            "mobile" to mobile,
            "code_key" to code_key,
            "user_id" to user_id
        )
        NetworkUtil.sendPostSecret("http://api.example/manysmall/mobilemanager/bindPhone", map, {
            try {
                val jsonObject = JSONObject(it)
                if (jsonObject.getInt("code") == 200) {
                    continuation.resume(ResponseBean.OK)
                } else {
                    continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                }
            } catch (e: Exception) {
                iLog(e.message + '\n' + e.stackTraceToString())
                continuation.resume(ResponseBean.error("格式异常,$it"))
            }
        }, {
            continuation.resume(ResponseBean.error(it.toString()))
        })
    }

    /**
     * Sends no user_unique field. The user is identified by openId, along with the app fields that
     * phoneSign also sends.
     */
    suspend fun thirdSign(thirdSignBean: ThirdSignBean) : ResponseBean<UserInfo> = suspendCoroutine {continuation ->
        val map = mutableMapOf(
            "user_version" to BaseConstant.versionName,
            "user_platform" to BaseConstant.channel,
            "user_package" to BaseConstant.application.packageName,
            "user_pkg_chn" to BaseConstant.appName + BaseConstant.channel,
            "user_system" to "1",
            "user_avatar" to (thirdSignBean.avatar ?: ""),
            "user_nick" to (thirdSignBean.nick ?: ""),
            "user_openid" to thirdSignBean.openId
        )
        NetworkUtil.sendPostSecret("http://api.example/manysmall/mobilemanager/loginTencet", map, {
            try {
                val jsonObject = JSONObject(it)
                if (jsonObject.getInt("code") == 200) {
                    val bean = NetWorkDataBean.toNetWorkBean(it, UserInfo::class.java).data
                    if (bean != null) {
                        continuation.resume(ResponseBean.okData(bean))
                    } else {
                        continuation.resume(ResponseBean.error("格式错误"))
                    }
                } else {
                    continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                }
            } catch (e: Exception) {
                iLog(e.message + '\n' + e.stackTraceToString())
                continuation.resume(ResponseBean.error("格式异常,$it"))
            }
        }, {
            continuation.resume(ResponseBean.error(it.toString()))
        })
    }

    /**
     * user_id arrives as an Int and is converted to a string because every form value in this map
     * is a string.
     */
    suspend fun logout(user_id: Int): ResponseBean<Unit> = suspendCoroutine { continuation ->
        val map = mapOf("user_id" to user_id.toString())
        NetworkUtil.sendPostSecret("http://api.example/manysmall/mobilemanager/logout", map, {
            try {
                val jsonObject = JSONObject(it)
                if (jsonObject.getInt("code") == 200) {
                    continuation.resume(ResponseBean.OK)
                } else {
                    continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                }
            } catch (e: Exception) {
                iLog(e.message + '\n' + e.stackTraceToString())
                continuation.resume(ResponseBean.error("格式异常,$it"))
            }
        }, {
            continuation.resume(ResponseBean.error(it.toString()))
        })
    }

    /**
     * Because refreshInfo sits in the companion object, code outside the view model can call it as
     * SignViewModel.refreshInfo(id) without creating an instance.
     */
    companion object {
        /**
         * Follows the same parse path as the login calls: code 200, then a non-null UserInfo from
         * NetWorkDataBean. The refreshed user comes back inside the ResponseBean, and nothing is
         * cached here.
         */
        suspend fun refreshInfo(user_id: Int) : ResponseBean<UserInfo> = suspendCoroutine { continuation ->
            val map = mutableMapOf("user_id" to user_id.toString())
            NetworkUtil.sendPostSecret("http://api.example/manysmall/mobilemanager/refreshInfo", map, {
                try {
                    val jsonObject = JSONObject(it)
                    if (jsonObject.getInt("code") == 200) {
                        val bean = NetWorkDataBean.toNetWorkBean(it, UserInfo::class.java).data
                        if (bean != null) {
                            continuation.resume(ResponseBean.okData(bean))
                        } else {
                            continuation.resume(ResponseBean.error("格式错误"))
                        }
                    } else {
                        continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                    }
                } catch (e: Exception) {
                    iLog(e.message + '\n' + e.stackTraceToString())
                    continuation.resume(ResponseBean.error("格式异常,$it"))
                }
            }, {
                continuation.resume(ResponseBean.error(it.toString()))
            })
        }
    }
}
