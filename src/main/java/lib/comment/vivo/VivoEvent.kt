package lib.comment.vivo

import android.app.Application

/**
 * Implementations are discovered through ServiceLoader, so each needs a service registration for
 * this interface.
 */
interface VivoEvent {
    fun activation()
    fun pay()
    fun isInit(): Boolean
    fun init(context: Application, userId: UserId)

    /**
     * Overload of pay(); the unit of coin is left to the implementation.
     */
    fun pay(coin: Int)
    /**
    注册
     */
    fun register()
    /**
     *留存 第2天
     */
    fun retention_2()
    /**
     *留存 第3天
     */
    fun retention_3()
    /**
     *留存 第4天
     */
    fun retention_4()
    /**
     *留存 第5天
     */
    fun retention_5()
    /**
     *留存 第6天
     */
    fun retention_6()
    /**
     *留存 第7天
     */
    fun retention_7()
    /**
     *留存 第14天
     */
    fun retention_14()
    /**
     *留存 第1天
     */
    fun retention_1()

}
