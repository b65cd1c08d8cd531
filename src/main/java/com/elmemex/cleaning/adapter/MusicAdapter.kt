/*
 * Lists music entries in one fixed layout, deriving the date and size text from each bean's
 * AllFileBean form. Row taps and check toggles go to the optional itemOnClick listener.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.MusicBean

class MusicAdapter(val context: Context, val list: List<MusicBean>) : RecyclerView.Adapter<RecyclerViewHolder>() {
    var itemOnClick: ItemOnClick<MusicBean>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_music_clean, parent, false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val item = list[position]
        val bean = item.toAllFileBean()
        viewHolder.setText(R.id.title, item.title ?: "")
        viewHolder.setText(R.id.author, bean.fileDate)
        viewHolder.setText(R.id.size, bean.fileSizeString)
        viewHolder.setImageSelect(R.id.fileCheck, item.isCheck)
        viewHolder.itemView.setOnClickListener {
            itemOnClick?.onMyClick(it, item)
        }
        // A tap flips the bean's isCheck, copies it onto the check view without a rebind, and
        // reports the position captured at bind time along with the new state.
        viewHolder.getView<View>(R.id.fileSelectRoot).setOnClickListener{
            item.isCheck = !item.isCheck
            viewHolder.getView<View>(R.id.fileCheck).isSelected = item.isCheck
            itemOnClick?.onCheckItemPos(position, item.isCheck)
        }
    }
}
