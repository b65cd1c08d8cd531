/*
 * Groups photos. Changing the select flag sets each photo's isCheck to match.
 */
package com.elmemex.cleaning.bean

import kotlin.properties.Delegates

class PhotoGroup{
    var photos:List<ImageBean>? = null
    var isSelect by Delegates.observable(false){prop, old, new ->
       if (old != new) photos?.forEach { it.isCheck = new }
    }
}
