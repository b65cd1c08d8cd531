package com.elmemex.base.bean.ad

/**
 * One page's ad slots.
 */
class TypeBean {
    var incentive_video: StatusBean? = null
}
