/*
 * Holds an account's profile fields and derives VIP status from vip_close_time, which vipExpire
 * parses once into epoch milliseconds and caches for isVip and isPermanentVip.
 */
package com.norritra.sign.bean

import com.norritra.sign.AccountManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UserInfo(
    val user_id: Int
) {

    var user_mobile: String? = ""
    var user_openid = ""    //微信id
    var user_avatar = ""
    var user_nick = ""
        get() = if (field.isEmpty()) {
            user_mobile ?: ""
        } else {
            field
        }
    var user_vip = "0"
    var vip_close_time = ""

    private var vipExpireCache = 0L
    val vipExpire: Long get() {
        // 0 doubles as "not yet parsed", so a missing or unparsable time is parsed again on every
        // read.
        if (vipExpireCache == 0L) {
            vipExpireCache = getVipDate()
        }
        return vipExpireCache
    }

    private fun getVipDate(): Long {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(vip_close_time)
                ?.time
                ?: 0
        } catch (e: Exception) {
            0
        }
    }

    fun isPermanentVip(): Boolean {
        val nextDate = Calendar.getInstance()
        nextDate.set(Calendar.YEAR, nextDate.get(Calendar.YEAR) + 10)
        return vipExpire > nextDate.timeInMillis
    }

    fun isVip(): Boolean {
        return vipExpire > System.currentTimeMillis() || AccountManager.inTrialTime()
    }
}
