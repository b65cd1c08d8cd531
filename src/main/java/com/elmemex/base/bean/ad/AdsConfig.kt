package com.elmemex.base.bean.ad

/**
 * The config server's answer: the ad config of every page.
 */
class AdsConfig {
    /**
     * Null when the server sends no data; loadConfig then stores nothing.
     */
    var data: AdPage? = null
}
