/*
 * Holds one group's header value, its items, fold state (folded at first), id and row.
 */
package com.elmemex.base.baseclass

class StickySectionData<T, V>{
    var groupData: T? = null
    var itemData = ArrayList<V>()
    var isFold = true
    var id: Int = -1
    var groupPosition: Int = 0
}
