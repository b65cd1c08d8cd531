/*
 * Four nullable lists, one per garbage category; a response may leave any of them absent.
 */
package com.elmemex.cleaning.file

class Data {
    var ADGarbage: List<ADGarbage>? = null
    var ApplicationGarbage: List<ApplicationGarbage>? = null
    var ShortVideoPath: List<ShortVideoPath>? = null
    var WeAndQQClean: List<WeAndQQClean>? = null
}
