/*
 * Wraps SectionData so totalFileSize always mirrors the summed fileSize of the items passed
 * through each add, remove and clear.
 */
package com.elmemex.cleaning.bean

import com.elmemex.base.baseclass.SectionData

class SizeSectionData<T, V : FileBean> : SectionData<T, V>() {
    var totalFileSize = 0L
        private set

    override fun addItem(item: V): Boolean {
        totalFileSize += item.fileSize
        return super.addItem(item)
    }

    override fun removeItem(item: V): Boolean {
        totalFileSize -= item.fileSize
        return super.removeItem(item)
    }

    override fun addAllItem(c: Collection<V>): Boolean {
        totalFileSize += c.sumOf { it.fileSize }
        return super.addAllItem(c)
    }

    override fun removeAllItem(c: Collection<V>): Boolean {
        totalFileSize -= c.sumOf { it.fileSize }
        return super.removeAllItem(c)
    }

    /**
     * Resetting to zero avoids summing the items that are being dropped.
     */
    override fun clearItem() {
        totalFileSize = 0L
        super.clearItem()
    }
}
