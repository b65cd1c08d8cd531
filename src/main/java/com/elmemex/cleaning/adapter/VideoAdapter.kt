package com.elmemex.cleaning.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.getSizeString

/**
 * Month headers (TitleBean_Group) and the videos (AllFileBean) under them, one row each.
 */
class VideoAdapter(val context: Context, val list: ArrayList<Any>) : RecyclerView.Adapter<RecyclerViewHolder>() {

    var itemOnClick: ItemOnClick<Any>? = null

    override fun getItemViewType(position: Int) = if (list[position] is TitleBean_Group) TITLE_TYPE else ITEM_TYPE

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerViewHolder {
        val layoutId = if (type == TITLE_TYPE) R.layout.item_photo_title_clean else R.layout.item_video_clean
        return RecyclerViewHolder(LayoutInflater.from(context).inflate(layoutId, viewGroup, false))
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        val item = list[position]
        if (item is TitleBean_Group) {
            holder.setText(R.id.title, item.title)
            holder.setImageSelect(R.id.allChoose, item.isCheck)
            holder.getView<View>(R.id.allChoose).setOnClickListener { itemOnClick?.onCheckItem(item, !item.isCheck) }
        } else if (item is AllFileBean) {
            holder.setImage(R.id.image, item.absolutePath ?: "")
            holder.setText(R.id.fileName, item.fileName)
            holder.setText(R.id.fileSize, getSizeString(item.fileSize))
            holder.setImageSelect(R.id.imageSelect, item.isCheck)
            holder.getView<View>(R.id.imageSelect).setOnClickListener { itemOnClick?.onCheckItem(item, !item.isCheck) }
            holder.itemView.setOnClickListener { itemOnClick?.onMyClick(it, item) }
        }
    }

    companion object {
        private const val TITLE_TYPE = 1
        private const val ITEM_TYPE = 2
    }
}
