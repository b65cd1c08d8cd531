package com.elmemex.base.bean.ad

/**
 * One ad slot: whether it is on, and its networks with their shares, each list joined by "_"
 * ("toutiao_gdt", "30_70").
 */
class StatusBean {
    /**
     * Off by default, so a slot whose status is missing from the JSON never shows.
     */
    var status = false
    var ad_origin = ""
    var ad_percent = ""
}
