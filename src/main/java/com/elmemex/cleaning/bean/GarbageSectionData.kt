/*
 * Keeps GarbageBean items sorted by fileSize from largest to smallest as each one is added.
 * addItem locks itemData, copies the current sizes into a LongArray and asks the binary helper
 * where the new item belongs.
 */
package com.elmemex.cleaning.bean

import com.elmemex.base.baseclass.SectionData

class GarbageSectionData<T> : SectionData<T, GarbageBean>() {
    /**
     * 对list<GarbageBean>按文件大小顺序排序
     */
    override fun addItem(item: GarbageBean): Boolean {
        return synchronized(itemData) {
            // The helper reads this[mid] after its loop, so an empty array would fail there. The
            // empty case therefore appends directly.
            if (itemData.isEmpty()) {
                itemData.add(item)
            } else {
                val i = itemData.map {
                    it.fileSize
                }.toLongArray().binary(item.fileSize)
                itemData.add(i, item)
            }
            // Every path reports success, because an item is always inserted somewhere.
            true
        }
    }

    companion object {
        //二分索引，插入位置
        private fun LongArray.binary(value: Long): Int {
            var low = 0
            var high = this.size - 1
            var mid = (high + 0) / 2
            while (low <= high) {
                mid = (low + high) / 2
                // An equal size inserts just after the matched entry.
                if (value == this[mid]) {
                    return mid + 1
                } else if (low + 1 == high) {
                    if (value > this[low]) {
                        high = low
                    } else if (value <= this[high]) {
                        high += 1
                    }
                    return high
                } else if (low + 2 == high) {
                    if (value < this[low] && value > this[high]) {
                        return if (value <= this[mid]) mid + 1 else mid
                    }
                }
                // A larger value searches left, which keeps the order descending. Example: [10]
                // with value 15 moves high to -1 and returns 0.
                if (value > this[mid]) {
                    high = mid - 1
                }
                if (value < this[mid]) {
                    low = mid + 1
                }
            }
            return if (value <= this[mid]) mid + 1 else mid
        }
    }
}
