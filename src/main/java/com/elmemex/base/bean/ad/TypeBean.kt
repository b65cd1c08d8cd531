package com.elmemex.base.bean.ad

/**
 * One page's ad slots.
 */
class TypeBean {
    var incentive_video: StatusBean? = null
    var native_ad: StatusBean? = null
    var banner_ad: StatusBean? = null
}
