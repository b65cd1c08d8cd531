package com.elmemex.base.bean.ad

/**
 * The ad networks' ids that AdPage starts from; none are set here, the ad config supplies them.
 */
object ADConstants {
    /**
     * Compile-time constants are inlined into callers, so callers must be rebuilt to see a changed
     * value.
     */
    const val kTouTiaoAppKey = ""
    const val kTouTiaoKaiPing = ""
    const val kTouTiaoBannerKey = ""
    const val kTouTiaoChaPingKey = ""
    const val kTouTiaoJiLiKey = ""
    const val kTouTiaoSeniorKey = ""
    const val kGDTMobSDKAppKey = ""
    const val kGDTMobSDKChaPingKey = ""
    const val kGDTMobSDKKaiPingKey = ""
    const val kGDTMobSDKBannerKey = ""
    const val kGDTMobSDKNativeKey = ""
    const val kGDTMobSDKJiLiKey = ""
}
