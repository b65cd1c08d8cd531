/*
 * Lists AllFileBean document entries with name, icon, date, size and a check mark, and forwards
 * row taps and check toggles to itemOnClick.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean

class DocFragAdapter(val context: Context, val listData: MutableList<AllFileBean>) : RecyclerView.Adapter<RecyclerViewHolder>() {

    var itemOnClick: ItemOnClick<Any>? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_doc_frag_clean, viewGroup, false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val fileBean = listData[position]
        viewHolder.setText(R.id.fileName, fileBean.fileName)
        viewHolder.setImage(R.id.fileIcon, fileBean.fileIcon)
        viewHolder.setText(R.id.fileDate, fileBean.fileDate)
        viewHolder.setText(R.id.fileSize, fileBean.fileSizeString)
        // Each bind copies fileBean.isCheck to the check mark, which also resets a recycled view.
        viewHolder.setImageSelect(R.id.fileCheck, fileBean.isCheck)

        // Flips the view's own selected state and reports it. This handler leaves fileBean.isCheck
        // unchanged, and a rebind reads that field.
        viewHolder.getView<View>(R.id.fileCheck).setOnClickListener {
            it.isSelected = !it.isSelected
            itemOnClick?.onCheckItem(fileBean, it.isSelected)
        }

        viewHolder.itemView.setOnClickListener {
            itemOnClick?.onMyClick(it, fileBean)
        }
    }
}
