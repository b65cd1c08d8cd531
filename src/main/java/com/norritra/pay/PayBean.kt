package com.norritra.pay

 //支付 订单回调
data class PayBean(
    val buy_order_number: String,//订单编号
    val fee: String,//金额  元
    val body: String,//订单名称
    val user_package: String,//应用包名
    val user_pkg_chn: String,//渠道
    val user_system: Int,//系统
    val payType: PayType
) {
    /**
     * payType is not included in the map.
     */
    fun toMap(): Map<String, String> {
        return mapOf(
            "buy_order_number" to buy_order_number,//订单编号
            "fee" to fee,//金额  元
            "body" to body,//订单名称
            "user_package" to user_package,//应用包名
            "user_pkg_chn" to user_pkg_chn,//渠道
            "user_system" to user_system.toString()//系统
        )
    }
    fun getRMB(): Int {

        // Converts the yuan string to cents, e.g. "12.5" gives 1250; it throws on non-numeric
        // text, and toInt truncates, so float error can drop a cent.
        return  (fee.toFloat()*100).toInt()
    }
}
