/*
 * Single-layout RecyclerView adapter over a mutable list it exposes. addItem, removeItem and
 * setData change the list and send the matching notifications, and each bind hands the holder and
 * its item to onBind.
 */
package com.elmemex.cleaning.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.RecyclerViewHolder

/**
 * Rows of layoutInt over listData; onBind fills each row.
 */
open class ListAdapter<T>(private val layoutInt: Int, val listData: MutableList<T>) :
    RecyclerView.Adapter<RecyclerViewHolder>() {

    var onBind: ((RecyclerViewHolder, T) -> Unit)? = null

    open fun addItem(item: T) {
        listData.add(item)
        notifyItemInserted(listData.size - 1)
    }

    fun removeItem(item: T) {
        val i = listData.indexOf(item)
        // An item that is not in the list is ignored, and only the first equal item is removed.
        if (i < 0) return
        listData.removeAt(i)
        notifyItemRemoved(i)
    }

    open fun setData(list: List<T>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecyclerViewHolder(LayoutInflater.from(parent.context).inflate(layoutInt, parent, false))

    override fun getItemCount() = listData.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // When onBind is not set, rows stay as inflated.
        onBind?.invoke(holder, listData[position])
    }
}
