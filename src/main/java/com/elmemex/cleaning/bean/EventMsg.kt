package com.elmemex.cleaning.bean

/**
 * An EventBus message: data for the screen class cls.
 */
class EventMsg<T> {
    var data: T? = null
    var cls: Class<*>? = null
    var type: EvenBusType? = null
}
