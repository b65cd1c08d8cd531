/*
 * Notifies the listeners in listChanges of each add and addAll, of each remove, removeAt,
 * removeAll or clear that shrinks the list (onSizeSmall), and of setComplete(true) (onComplete).
 * The listener collection is copy-on-write, so listeners can be added or removed while others are
 * being called.
 */
package com.elmemex.cleaning.utils

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A list that tells its listeners of each add, of each shrink and of the end of its filling.
 */
class MyArrayList<T> : ArrayList<T>() {
    val listChanges: MutableCollection<ListChange<T>> = CopyOnWriteArrayList()
    private var complete = false

    fun setComplete(b: Boolean) {
        complete = b
        if (b) listChanges.forEach { it.onComplete() }
    }

    fun isComplete() = complete

    override fun add(element: T) = super.add(element).also { listChanges.forEach { l -> l.onAdd(element) } }

    override fun addAll(elements: Collection<T>) =
        super.addAll(elements).also { listChanges.forEach { l -> l.onAddAll(elements) } }

    override fun remove(element: T) = super.remove(element).also { if (it) shrunk() }

    override fun removeAt(index: Int) = super.removeAt(index).also { shrunk() }

    /**
     * Turning elements into a set makes each membership check a hash lookup. onSizeSmall fires
     * only if something was removed.
     */
    override fun removeAll(elements: Collection<T>) = super.removeAll(elements.toSet()).also { if (it) shrunk() }

    override fun clear() {
        val had = isNotEmpty()
        super.clear()
        if (had) shrunk()
    }

    private fun shrunk() = listChanges.forEach { it.onSizeSmall() }

    interface ListChange<T> {
        fun onAdd(element: T) {}
        fun onAddAll(elements: Collection<T>) {}
        fun onSizeSmall() {}
        fun onComplete() {}
    }
}
