package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import com.elmemex.base.ResponseBean
import com.norritra.sign.bean.UserInfo

/**
 * One way of signing in; the answer carries the server's user.
 */
interface ISign {
    suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo>
}
