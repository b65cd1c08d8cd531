/*
 * Base RecyclerView adapter for lists that mix group title rows with item rows. Subclasses supply
 * the two layouts, classify each position as TITLE_TYPE or ITEM_TYPE and bind each kind. This
 * class maps that classification to integer view types, inflates the matching layout and sends
 * binding to the right subclass method. findPreTitle and findNextTitle let subclasses find the
 * titles that bound a position's group.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

abstract class GroupBaseAdapter(val context: Context) : RecyclerView.Adapter<RecyclerViewHolder>() {

    protected abstract fun getTitleViewRes(): Int
    protected abstract fun getItemViewRes(): Int

    protected abstract fun myGetItemViewType(position: Int): ViewType
    protected abstract fun onBindTitleView(viewHolder: RecyclerViewHolder, position: Int)
    protected abstract fun onBindItemView(viewHolder: RecyclerViewHolder, position: Int)

    protected open fun isShow(position: Int): Boolean = true
    var itemOnClick: ItemOnClick<Any>? = null

    /**
     * Returns the type of the first position at or after the given one for which isShow is true,
     * so a position hidden by a subclass reports the type of a following row.
     */
    override fun getItemViewType(position: Int): Int {
        var i = position
        // skip forward to the first shown position
        while (true) {
            if (isShow(i)) {
                break
            } else {
                i++
            }
        }
        return myGetItemViewType(i).type
    }

    protected open fun getListSize() = itemCount


    /**
     * Scans back from pos - 1 for the nearest title and returns 0 when none is found or pos is 0.
     * With titles at 0 and 4, pos 6 gives 4 and pos 3 gives 0.
     */
    protected fun findPreTitle(pos: Int): Int {
        var preIndex = 0
        if (pos > 0) {
            for (i in pos - 1 downTo 0) {
                if (myGetItemViewType(i) == ViewType.TITLE_TYPE) {
                    preIndex = i
                    break
                }
            }
        }
        return preIndex
    }

    /**
     * Scans forward from pos + 1 and returns getListSize() when no later title exists, so the
     * result can act as an exclusive end for pos's group. With titles at 0 and 4 in a list of 8,
     * pos 2 gives 4 and pos 5 gives 8.
     */
    protected fun findNextTitle(pos: Int): Int {
        var nextTitleIndex = getListSize()
        for (i in pos + 1 until getListSize()) {
            if (myGetItemViewType(i) == ViewType.TITLE_TYPE) {
                nextTitleIndex = i
                break
            }
        }
        return nextTitleIndex
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerViewHolder {
        // An unknown type int maps to null and falls through to the item layout.
        val viewType = ViewType.values().firstOrNull { it.type == type }
        val res = when (viewType) {
            ViewType.TITLE_TYPE -> getTitleViewRes()
            else -> getItemViewRes()
        }
        val view = LayoutInflater.from(context).inflate(res, viewGroup, false)
        return RecyclerViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val type = myGetItemViewType(position)
        when (type) {
            ViewType.TITLE_TYPE -> onBindTitleView(viewHolder, position)
            ViewType.ITEM_TYPE -> onBindItemView(viewHolder, position)
        }
    }

    enum class ViewType(val type: Int) {
        TITLE_TYPE(1), ITEM_TYPE(2)
    }
}
