/*
 * Lays out a flat list of group headers and images in a grid, with headers spanning the full width
 * and images taking one column each. Header checkboxes write their state back into the header bean
 * before notifying itemOnClick. The last image cell carries a "+N" overlay whose views are
 * captured when that cell is bound. The count setter later updates those views by posting to
 * BaseApplication.handler; until the last cell has been bound, the setter only stores the number.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.BaseApplication
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group

class PhotoCleanAdapter(val context: Context
                        , val list: List<Any>) : RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * Notified of header checkbox changes and image taps; an image tap passes only the clicked
     * view.
     */
    var itemOnClick: ItemOnClick<Any>? = null
    private val TITLE_TYPE = 1
    private val ITEM_TYPE = 2
    /**
     * Overlay container and counter text of the final image cell, kept so the count setter can
     * update them after binding; null until that cell is bound.
     */
    private var countRootView: View? = null
    private var countView: TextView? = null

    override fun getItemViewType(position: Int): Int {
        // Any entry that is not a header, whatever its type, uses the image layout.
        return if (list[position] is TitleBean_Group) {
            TITLE_TYPE
        } else {
            ITEM_TYPE
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerViewHolder {
        return when (viewType) {
            TITLE_TYPE -> RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_photoclean_title_clean, viewGroup, false))
            else -> RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_photoclean_clean, viewGroup, false))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    var count: Int = 0
        set(value) {
            // Stores the assigned value minus 4: assigning 10 keeps 6 and shows "+6", while
            // assigning 4 or less keeps zero or below and hides the overlay.
            field = value - 4
            // The posted block reads count when it runs, so it shows the latest stored value even
            // if count was set again in between.
            BaseApplication.handler.post {
                if (count <= 0) {
                    countRootView?.visibility = View.GONE
                }
                countView?.text = "+$count"
            }
        }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val item = list[position]
        when (item) {
            is TitleBean_Group -> {
                // Headers without their own icon fall back to a bundled default.
                viewHolder.setImage(R.id.icon, item.icon ?: R.mipmap.icon_ljwj)
                viewHolder.setText(R.id.title, item.title)
                viewHolder.setText(R.id.describe, item.describe)
                viewHolder.setImageSelect(R.id.allChoose, item.isCheck)
                viewHolder.getView<ImageView>(R.id.allChoose).setOnClickListener {
                    it.isSelected = !it.isSelected
                    // The bean is updated before the callback, so the listener sees the new state
                    // and a later rebind shows it.
                    item.isCheck = it.isSelected
                    itemOnClick?.onCheckItem(item, it.isSelected)
                }
            }
            is ImageBean -> {
                // A missing or empty path shows a placeholder resource instead.
                if (item.absolutePath?.isNotEmpty() == true) {
                    viewHolder.setImage(R.id.image, item.absolutePath ?: "")
                } else {
                    viewHolder.setImage(R.id.image, R.mipmap.icon_hctp_tpzq)
                }
                //如果是最后一项
                if (position == list.size - 1) {
                    // Binding the last position to another holder moves these references to that
                    // holder's views.
                    countRootView = viewHolder.getView(R.id.view)
                    countView = viewHolder.getView(R.id.count)
                }
                // The "+N" overlay is only shown on the final item, and only once a positive count
                // has been set; a holder bound to any other cell hides it.
                if (position == list.size - 1 && count > 0) {
                    countRootView?.apply {
                        // Brings the overlay back if an earlier count of zero or less hid it.
                        if (visibility == View.GONE) {
                            visibility = View.VISIBLE
                        }
                    }
                    countView?.text = "+$count"
                } else {
                    viewHolder.getView<View>(R.id.view).visibility = View.GONE
                }
                viewHolder.itemView.setOnClickListener {
                    itemOnClick?.onMyClick(it)
                }
            }
        }
    }

    /**
     * 每行占满
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            // Headers fill every column and everything else takes one.
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    //这里，根据条目类型来判断一行占几个，
                    //如果是长条目，占满勒个屏幕宽度，否则，一行占1个
                    return if (getItemViewType(position) == TITLE_TYPE) {
                        manager.spanCount
                    } else {
                        1
                    }
                }
            }
        }
    }

}
