package com.elmemex.base.bean.ad

class AD {
    /**
     * The ad networks, by the names the ad config gives them.
     */
    enum class AdOrigin { toutiao, gdt }
}
