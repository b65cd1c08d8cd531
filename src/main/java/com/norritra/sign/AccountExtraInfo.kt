/*
 * Keeps per-account integer values in an in-memory map backed by SPUtil storage. Each key gets
 * AccountManager.userId appended, so key "count" for user 7 becomes "count7". getInt loads a value
 * from SPUtil on a miss and caches it, putInt updates both, and selfAddInt increments a value
 * through them.
 */
package com.norritra.sign

import com.elmemex.base.util.SPUtil

object AccountExtraInfo {

    private val accountIntExtraInfo: HashMap<String, Int> by lazy {
        HashMap<String, Int>()
    }

    fun getInt(key: String, defValue: Int = 0): Int {
        (key + AccountManager.userId).let {
            return if (accountIntExtraInfo.containsKey(it)) {
                accountIntExtraInfo[it] ?: defValue
            } else {
                SPUtil.getInstance().getInt(it, defValue).also { value ->
                    accountIntExtraInfo[it] = value
                }
            }
        }
    }

    fun putInt(key: String, value: Int) {
        (key + AccountManager.userId).let {
            accountIntExtraInfo[it] = value
            SPUtil.getInstance().putInt(it, value)
        }
    }

    fun selfAddInt(key: String) {
        getInt(key).run {
            putInt(key, this + 1)
        }
    }
}
