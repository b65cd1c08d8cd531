/*
 * Enum with a single constant, count.
 */
package com.elmemex.cleaning.bean

enum class EvenBusType{
    count
}
