package com.norritra.pay

/**
 * The pay method; type goes into the order number.
 */
enum class PayType(val type: String) {
    ali("ali"), wx("wx")
}
