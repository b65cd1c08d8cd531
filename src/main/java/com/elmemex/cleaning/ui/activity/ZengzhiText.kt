package com.elmemex.cleaning.ui.activity

/** The title of the auto-renew (value-added service) agreement. */
fun zengzhiText(): String = "《增值服务协议》"
