/*
 * Keeps the signed-in user as a singleton: the current UserInfo lives in a LiveData and is
 * mirrored as JSON in shared preferences under one key. init must run before anything else,
 * because it stores the Application and restores the saved user. Each sign-in path hands the work
 * to its own sign implementation and, on success, publishes and saves the returned user. Per-user
 * trial state is kept in preferences under keys that end with the user id.
 */
package com.norritra.sign

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.sign.DeviceSignImpl
import com.norritra.sign.sign.PhoneSignImpl
import com.norritra.sign.sign.QQSignImpl
import com.norritra.sign.sign.WechatSignImpl
import com.norritra.sign.viewmodel.SignViewModel
import com.elmemex.base.ResponseBean
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.iLog
import com.google.gson.Gson
import com.tencent.tauth.Tencent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

object AccountManager {
    private const val USER_INFO_KEY = "user_info_k"
    private const val TRY_TRIAL_KEY = "try_trial_k"
    private const val TRY_TRIAL_TIME = "try_trial_time"
    /**
     * Set by init; reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var application: Application

    /**
     * Null means signed out. Writes go through value, which LiveData allows only on the main
     * thread, so the suspend functions below must be called from the main thread.
     */
    val userInfoData by lazy {
        MutableLiveData<UserInfo?>()
    }

    private val qqSignImpl by lazy {
        QQSignImpl()
    }

    private val wechatSignImpl by lazy {
        WechatSignImpl()
    }

    private val phoneSignImpl by lazy {
        PhoneSignImpl()
    }

    private val deviceSignImpl by lazy {
        DeviceSignImpl()
    }

    val user: UserInfo?
        get() {
            return userInfoData.value
        }

    val userId: Int?
        get() {
            return user?.user_id
        }

    fun isVip(): Boolean {
        return user?.isVip() ?: false
    }

    /**
     * An empty or missing saved string means no user. A server refresh is started only when a user
     * was restored.
     */
    fun init(application: Application) {
        AccountManager.application = application
        val userInfoString: String? = SPUtil.getInstance().getString(USER_INFO_KEY)
        if (userInfoString.isNullOrEmpty()) {
            userInfoData.value = null
        } else {
            userInfoData.value = Gson().fromJson<UserInfo>(
                userInfoString,
                UserInfo::class.java
            )
        }

        if (userInfoData.value != null) {
            GlobalScope.launch(Dispatchers.Main) {
                refreshInfo()
            }
        }
    }

    /**
     * Only clears local state. The empty string it saves makes the next init treat the user as
     * signed out.
     */
    fun logout() {
        userInfoData.value = null
        SPUtil.getInstance().putString(USER_INFO_KEY, "")
    }

    /**
     * Asks the server to remove the account through the activity's SignViewModel. Local user state
     * is not cleared here.
     */
    suspend fun logOff(activity: ComponentActivity) = supervisorScope {
        val vm = ViewModelProvider(activity).get(SignViewModel::class.java)
        val userId = userId
        if (userId == null) {
            ResponseBean.error<Unit>("用户未登录")
        } else {
            vm.logout(userId)
        }
    }

    suspend fun qqOneKeySign(activity: ComponentActivity) = supervisorScope {
        val data = qqSignImpl.sign(activity)
        if (data.isSuccess()) {
            userInfoData.value = data.data
            SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data.data))
        }
        data
    }

    suspend fun wechatOneKeySign(activity: ComponentActivity) = supervisorScope {
        val data = wechatSignImpl.sign(activity)
        if (data.isSuccess()) {
            userInfoData.value = data.data
            SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data.data))
        }

        data
    }

    /**
     * Phone and code are stored on the shared phoneSignImpl, so they are set just before sign
     * reads them.
     */
    suspend fun phoneSign(activity: ComponentActivity, phone: String, code: String) =
        supervisorScope {
            phoneSignImpl.setPhone(phone)
            phoneSignImpl.setCode(code)
            val data = phoneSignImpl.sign(activity)

            if (data.isSuccess()) {
                userInfoData.value = data.data
                SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data.data))
            }

            data
        }

    suspend fun bindPhone(activity: ComponentActivity, phone: String, code: String) =
        supervisorScope {
            val vm = ViewModelProvider(activity).get(SignViewModel::class.java)
            // Binding needs a signed-in user, so the error is returned without calling the server.
            val userId = userId ?: return@supervisorScope ResponseBean.error<Unit>("用户未登录")
            val data = vm.bindPhone(phone, code, userId.toString())
            if (data.isSuccess()) {

                // Refreshing reloads the stored user after binding. The bind response, not the
                // refresh result, is returned to the caller.
                refreshInfo()
            }
            data
        }

    suspend fun getCode(activity: ComponentActivity, phone: String) = supervisorScope {
        val vm = ViewModelProvider(activity).get(SignViewModel::class.java)
        vm.getCode(phone)
    }

    /**
     * An existing session is tried first. Device sign-in runs only when the refresh fails, which
     * includes the case where no user is signed in.
     */
    suspend fun deviceSign(activity: ComponentActivity) = supervisorScope {
        val refreshed = refreshInfo()
        if (refreshed.isSuccess()) {
            refreshed
        } else {
            val data = deviceSignImpl.sign(activity)
            if (data.isSuccess()) {
                userInfoData.value = data.data
                val json = Gson().toJson(data.data)
                iLog(this, json, "设备登录")
                SPUtil.getInstance().putString(USER_INFO_KEY, json)
            }
            data
        }
    }

    /**
     * On success this replaces both the LiveData value and the saved JSON. On failure the current
     * user is kept.
     */
    suspend fun refreshInfo() = supervisorScope {

        val userId = userId
        if (userId == null) {
            ResponseBean.error<UserInfo>("用户未登录")
        } else {
            val data = SignViewModel.refreshInfo(userId)
            //更新信息
            if (data.isSuccess()) {
                userInfoData.value = data.data
                SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data.data))
            }
            data
        }
    }

    fun qqOnActivityResultData(requestCode: Int, resultCode: Int, data: Intent?) {
        iLog(this, "收到QQ登录onActivityResult")
        // Must be forwarded from the activity's onActivityResult, so the result reaches the
        // listener held by qqSignImpl.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqSignImpl.iUiListener)
    }

    /**
     * The key ends with the user id. When signed out, the id is null, and the key ends in "null".
     */
    fun trialExpireTime(): Long {
        return SPUtil.getInstance().getLong(TRY_TRIAL_TIME + user?.user_id)
    }

    fun inTrialTime(): Boolean {
        return System.currentTimeMillis() < SPUtil.getInstance().getLong(TRY_TRIAL_TIME + user?.user_id)
    }

    /**
     * Each user id may start a trial only once. For example, the end time is now + 3*60*1000 =
     * 180000 ms, and the tip shows 180000/60/1000 = 3 minutes.
     */
    fun tryTrial(action: (chenggong: Boolean, tips: String) -> Unit) {
        if (SPUtil.getInstance().getBoolean(TRY_TRIAL_KEY + user?.user_id, false)) {
            action.invoke(false, "每个用户只能申请试用一次")
        } else {
            SPUtil.getInstance()
                .putLong(TRY_TRIAL_TIME + user?.user_id, System.currentTimeMillis() + 3 * 60 * 1000)
            SPUtil.getInstance().putBoolean(TRY_TRIAL_KEY + user?.user_id, true)
            action.invoke(true, "恭喜您，成功试用${3 * 60 * 1000 / 60 / 1000}分钟")
        }
    }
}
