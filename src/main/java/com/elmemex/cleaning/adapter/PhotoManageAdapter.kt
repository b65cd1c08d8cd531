/*
 * Binds each TitleBean in a caller-owned mutable list to a row inflated from the layout given at
 * construction, fills one image and two text views, and forwards row taps to the optional
 * itemOnClick callback.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.TitleBean

/**
 * Adapter for a flat list of TitleBean rows, all inflated from the single layout passed as itemLayoutId.
 */
class PhotoManageAdapter(
    val context: Context,
    val itemLayoutId: Int,
    val list: MutableList<TitleBean>
) : RecyclerView.Adapter<RecyclerViewHolder>() {

    var itemOnClick: ItemOnClick<TitleBean>? = null

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerViewHolder {
            return RecyclerViewHolder(LayoutInflater.from(context).inflate(itemLayoutId,viewGroup, false))
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.run {
            val titleBean = list[position]
            // A value in iconPath takes priority over icon; when both are null, setImage is not
            // called for this row.
            if (titleBean.iconPath != null) {
                setImage(R.id.imageView, titleBean.iconPath!!)
            } else if (titleBean.icon != null) {
                setImage(R.id.imageView, titleBean.icon!!)
            }

            // A null title or describe is shown as an empty string.
            setText(R.id.title, titleBean.title ?: "")
            setText(R.id.describe, titleBean.describe ?: "")

            itemView.setOnClickListener {
                // The bean is looked up in list when the tap happens, using the position captured
                // at bind time.
                itemOnClick?.onMyClick(it, list[position])
            }
        }
    }
}
