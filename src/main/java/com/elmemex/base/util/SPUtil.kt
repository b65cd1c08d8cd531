/*
 * Single instance whose getters and putters use the "sp_config" preferences file, with putters
 * saving asynchronously through apply.
 */
package com.elmemex.base.util

import android.content.Context
import com.elmemex.base.BaseConstant

/**
 * The app's settings, in one SharedPreferences file.
 */
class SPUtil private constructor() {

    companion object {
        private val spUtil by lazy { SPUtil() }
        fun getInstance() = spUtil
    }

    /**
     * Looked up on each access rather than kept, so BaseConstant.application only needs to be set
     * at first use.
     */
    private val sp get() = BaseConstant.application.getSharedPreferences("sp_config", Context.MODE_PRIVATE)

    /**
     * Null when the key is missing.
     */
    fun getString(key: String): String? = sp.getString(key, null)
    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()
    fun getInt(key: String, def: Int = 0) = sp.getInt(key, def)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    fun getLong(key: String, def: Long = 0L) = sp.getLong(key, def)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    fun getBoolean(key: String, def: Boolean = false) = sp.getBoolean(key, def)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
}
