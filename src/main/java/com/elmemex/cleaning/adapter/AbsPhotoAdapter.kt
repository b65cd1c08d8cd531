/*
 * Binds picture cells on top of LoadingAdapter: each cell shows the image, its formatted size and
 * a check mark. Tapping the mark updates the file's isCheck and tells itemSelectListener, and a
 * tap on the cell reports a click.
 */
package com.elmemex.cleaning.adapter

import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group

/** AbsPhotoFragment's age sections of picture cells; [section] makes the section of a file whose group has none yet. */
class AbsPhotoAdapter<T : AllFileBean>(
    data: List<SectionData<TitleBean_Group, T>>,
    private val section: (T) -> SectionData<TitleBean_Group, T>
) : LoadingAdapter<T>(data) {

    override fun onCreateSubItemViewHolder(parent: ViewGroup) =
        RecyclerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pic_clean, parent, false))

    override fun onBindSubItemViewHolder(holder: RecyclerViewHolder, treeData: SectionData<TitleBean_Group, T>, subItem: T) {
        holder.setImage(R.id.image, subItem.absolutePath)
        holder.setText(R.id.describe, Formatter.formatFileSize(holder.itemView.context, subItem.fileSize))
        holder.setImageSelect(R.id.imageSelect, subItem.isCheck)
        holder.getView<ImageView>(R.id.imageSelect).setOnClickListener {
            // The selected state is flipped first and then copied to isCheck, so the two stay
            // equal after each tap.
            it.isSelected = !it.isSelected
            subItem.isCheck = it.isSelected
            itemSelectListener?.onSelectSubItem(it.isSelected, treeData, subItem)
        }
        holder.itemView.setOnClickListener { itemSelectListener?.onClickSubItem(treeData, subItem) }
    }

    fun addItem(item: T) {
        val find = data.find { it.id == item.group }
        // An existing section gets the file and a header refresh, while a missing section is built
        // by section from this first file.
        if (find == null) addHeaderItem(section(item)) else {
            addSubItem(find, item)
            changeHeaderItem(find)
        }
    }

    /** Takes the files out of their sections; a section left empty goes too. */
    fun removeAllItem(items: Collection<T>) {
        // Loops over a copy so that emptied sections can be removed from data during the loop.
        data.toList().forEach { if (it.removeAllItem(items) && it.itemData.isEmpty()) data.remove(it) }
        notifyDataSetChanged()
    }
}
