package com.norritra.sign.bean

/**
 * A third-party profile that SignViewModel.thirdSign sends to the account server.
 */
open class ThirdSignBean(val openId: String, val nick: String?, val avatar: String?)
