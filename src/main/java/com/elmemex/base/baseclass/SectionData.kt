/*
 * One group made of a header value and its items in itemData, with fold, id and group-position
 * fields. items is a read-only view of the same list.
 */
package com.elmemex.base.baseclass

open class SectionData<T, V>{
    var groupData: T? = null
    var itemData = ArrayList<V>()
    /**
     * The items, read only: changes go through addItem, removeItem and the like.
     */
    val items: List<V> get() = itemData
    var isFold = true
    var id: Int = -1
    var groupPosition: Int = 0

    open fun addItem(item: V): Boolean = itemData.add(item)

    open fun removeItem(item: V): Boolean = itemData.remove(item)

    open fun addAllItem(c: Collection<V>): Boolean = itemData.addAll(c)

    /**
     * Copies c to a set so each contains check is a hash lookup. Every item equal to one in c is
     * removed.
     */
    open fun removeAllItem(c: Collection<V>): Boolean = itemData.removeAll(c.toSet())

    open fun clearItem() = itemData.clear()
}
