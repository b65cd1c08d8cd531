/*
 * Callback pair that hands a paid order's PayBean to its receiver.
 */
package com.norritra.pay

interface IPayNotify {
    fun wxPaySuccess(payBean: PayBean)
    fun aliPaySuccess(payBean: PayBean)//支付宝支付
}
