package com.elmemex.base

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A server answer `{code, msg, data}` whose data is a list.
 */
class NetWorkListDataBean<T> {
    var code = 0
    var msg: String? = null
    var data: List<T>? = null

    companion object {
        /**
         * The parameterized type makes each list element a real T rather than a map.
         */
        fun <T> toNetWorkBean(json: String, clazz: Class<T>): NetWorkListDataBean<T> =
            Gson().fromJson(json, TypeToken.getParameterized(NetWorkListDataBean::class.java, clazz).type)
    }
}
