package com.elmemex.base

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A server answer `{code, msg, data}` whose data is one object.
 */
class NetWorkDataBean<T> {
    var code = 0
    var msg: String? = null
    var data: T? = null

    companion object {
        /**
         * The parameterized type keeps T for Gson; without it, data would parse as a map.
         */
        fun <T> toNetWorkBean(json: String, clazz: Class<T>): NetWorkDataBean<T> =
            Gson().fromJson(json, TypeToken.getParameterized(NetWorkDataBean::class.java, clazz).type)
    }
}
