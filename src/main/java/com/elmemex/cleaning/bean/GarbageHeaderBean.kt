/*
 * Holds a header title and the GarbageBean it belongs to, if any.
 */
package com.elmemex.cleaning.bean

class GarbageHeaderBean(){
    var title:String = ""
    var garbageBean:GarbageBean? = null
}
