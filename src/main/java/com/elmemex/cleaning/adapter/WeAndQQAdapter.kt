/*
 * Binds a fixed list of WeChatAndQQItemBean rows to item_wechat_and_qq_clean, showing icon, title,
 * select state and fileTotalSize formatted by getSizeString(2). Tapping the select area flips the
 * bean's own isSelect, redraws the check image and reports the new state through onCheckItem.
 * Tapping the whole row reports onMyClick.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.WeChatAndQQItemBean
import com.elmemex.cleaning.utils.getSizeString

class WeAndQQAdapter(val context: Context, val list:List<WeChatAndQQItemBean>) : RecyclerView.Adapter<RecyclerViewHolder>(){
    var isCheck = false
    /**
     * Optional listener. When it is null, taps still toggle selection but no one is notified.
     */
    var itemOnClick:ItemOnClick<WeChatAndQQItemBean>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_wechat_and_qq_clean,parent,false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val item = list[position]
        viewHolder.setImage(R.id.icon,item.icon)
        viewHolder.setText(R.id.title,item.title)
        viewHolder.setImageSelect(R.id.select,item.isSelect)
        viewHolder.setText(R.id.size,item.fileTotalSize.getSizeString(2))
        viewHolder.getView<View>(R.id.selectRoot).setOnClickListener {
            // The bean itself is changed rather than a view flag, so the state survives rebinding
            // and the listener reads the new value.
            item.isSelect = !item.isSelect
            viewHolder.setImageSelect(R.id.select,item.isSelect)
            itemOnClick?.onCheckItem(item,item.isSelect)
        }
        viewHolder.itemView.setOnClickListener {
            itemOnClick?.onMyClick(it,list[position])
        }
    }

}
