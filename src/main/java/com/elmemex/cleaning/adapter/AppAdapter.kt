package com.elmemex.cleaning.adapter

import com.elmemex.cleaning.bean.AppBean

/** The app fragments' name for this adapter. */
typealias AppAdapter_ = AppAdapter

class AppAdapter(layoutInt: Int, listData: MutableList<AppBean>) :
    ListAdapter<AppBean>(layoutInt, listData) {

    constructor(layoutInt: Int, listData: List<AppBean>, sort: (AppBean, AppBean) -> Int) :
            this(layoutInt, listData.toMutableList()) {
        this.sort = sort
    }

    /**
     * Clamps the Long size difference into Int range instead of truncating, so a huge difference
     * never flips sign. Larger totalSize compares negative, so it comes first.
     */
    private var sort: (AppBean, AppBean) -> Int = { a1, a2 ->
        val c = a2.totalSize - a1.totalSize
        if (c > 0) {
            if (c > Integer.MAX_VALUE) {
                Integer.MAX_VALUE
            } else {
                c.toInt()
            }
        } else {
            if (c < Integer.MIN_VALUE) {
                Integer.MIN_VALUE
            } else {
                c.toInt()
            }
        }
    }

    override fun addItem(item: AppBean) {
        if (listData.isEmpty()) {
            super.addItem(item)
            return
        }
        // Inserts before the first item that item sorts before, keeping the list in the order
        // sortItem gives; equal items go after existing ones.
        for (i in listData.indices) {
            val m = listData[i]
            if (sort(item, m) < 0) {
                listData.add(i, item)
                notifyItemInserted(i)
                break
            }
            // Reached only when no earlier break happened, so item sorts last and is appended.
            if (i == listData.size - 1) {
                super.addItem(item)
            }
        }
    }

    fun addItemOnUseTime(item: AppBean) {
        if (listData.isEmpty()) {
            super.addItem(item)
            return
        }
        for (i in listData.indices) {
            val m = listData[i]
            // Same insertion as addItem but ordered by lastUseTimeInterval descending, regardless
            // of the current sort.
            if (item.lastUseTimeInterval > m.lastUseTimeInterval) {
                listData.add(i, item)
                notifyItemInserted(i)
                break
            }
            if (i == listData.size - 1) {
                super.addItem(item)
            }
        }
    }

    override fun setData(list: List<AppBean>) = super.setData(list.sortedWith { a, b -> sort(a, b) })

    fun sortItem(sort: (AppBean, AppBean) -> Int) {
        listData.sortWith(object : Comparator<AppBean> {
            override fun compare(o1: AppBean?, o2: AppBean?): Int {
                return sort(o1!!, o2!!)
            }
        })
        // Later addItem calls place new items by this comparator, so it must match the order just
        // applied.
        this.sort = sort
        notifyDataSetChanged()
    }

    fun removeItem(packageName: String) {
        listData.find {
            it.packageName == packageName
        }?.let {
            removeItem(it)
        }
    }

}
