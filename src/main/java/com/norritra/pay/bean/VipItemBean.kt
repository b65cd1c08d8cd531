/*
 * Mutable holder for one VIP offer; only constructor fields count in equals, hashCode and copy.
 */
package com.norritra.pay.bean

data class VipItemBean (
    var id: Int = 1,
    var name: String? = null,
    var tag: String? = null,
    var tag_describe: String? = null,
    var expire: Int = 1,
    var project: String? = null,
    var status: Int? = null,

){

    /**
     * Reads fall back to name until a non-null description is assigned.
     */
    var describe: String? = null
        get() = field ?: name
    var firstdec: String? = null
    var price: Float = 0f

    var original_price: String = "1"

    var now_price: String = "1"

}
