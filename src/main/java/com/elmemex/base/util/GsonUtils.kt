package com.elmemex.base.util

import com.google.gson.Gson

object GsonUtils {
    /**
     * Null for a missing or malformed text.
     */
    fun <T> parseObject(json: String?, clazz: Class<T>): T? = try {
        Gson().fromJson(json, clazz)
    } catch (e: Exception) {
        null
    }
}
