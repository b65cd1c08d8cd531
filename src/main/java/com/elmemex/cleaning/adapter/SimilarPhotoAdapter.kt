/*
 * Shows a grouped photo grid from one flat list, where each TitleBean_Group heads the ImageBean
 * entries that follow it up to the next title. A title's select button sets isCheck on every photo
 * in its group. A photo's select button works out again whether its whole group is checked and
 * updates the title to match. Both paths report through itemOnClick, change the beans in place and
 * redraw with notifyDataSetChanged. Under a GridLayoutManager, titles take a full row and photos
 * take one column each.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.getSizeString

class SimilarPhotoAdapter(context: Context, val list:MutableList<Any>): GroupBaseAdapter(context) {
    override fun myGetItemViewType(position: Int): ViewType {
        val item = list[position]
        // Anything that is not a group title, including unknown types, is laid out and bound as a
        // photo.
        return when(item){
            is ImageBean-> ViewType.ITEM_TYPE
            is TitleBean_Group-> ViewType.TITLE_TYPE
            else-> ViewType.ITEM_TYPE
        }
    }

    override fun getTitleViewRes()= R.layout.item_photo_title_clean

    override fun getItemViewRes()= R.layout.item_image_similar_clean

    override fun onBindTitleView(viewHolder: RecyclerViewHolder, position: Int) {
        val titleItem = list[position]
        if(titleItem is TitleBean_Group){
            viewHolder.setText(R.id.title,titleItem.title)
            viewHolder.setImageSelect(R.id.allChoose,titleItem.isCheck)
            viewHolder.getView<View>(R.id.allChoose).setOnClickListener {
                it.isSelected = !it.isSelected
                titleItem.isCheck = it.isSelected
                itemOnClick?.onCheckItemPos(position,it.isSelected)
                // The range starts at the title itself, but the ImageBean check skips it, so only
                // the photos up to the next title change.
                val nextTitlePos = findNextTitle(position)
                (position until nextTitlePos).forEach { i ->
                    val item = list[i]
                    if(item is ImageBean){
                        item.isCheck = it.isSelected
                    }
                }
                // Redraws the whole list so every photo in the group shows the new state.
                notifyDataSetChanged()
            }
        }
    }

    override fun onBindItemView(viewHolder: RecyclerViewHolder, position: Int) {
        val item = list[position]
        if(item is ImageBean){
            viewHolder.setImage(R.id.imageView,item.absolutePath)
            viewHolder.setImageSelect(R.id.imageSelect,item.isCheck)
            viewHolder.setText(R.id.imageSize,getSizeString(item.fileSize))
            val bitmap = item.bitmap
            // Only the dimensions are read; a photo without a bitmap keeps its select and click listeners.
            viewHolder.setText(R.id.imageDate, if (bitmap != null) "${bitmap.width}×${bitmap.height}" else "")
            viewHolder.getView<View>(R.id.imageSelect).setOnClickListener {
                it.isSelected = !it.isSelected
                item.isCheck = it.isSelected
                //反馈到上层单选按钮的选中状态
                itemOnClick?.onCheckItemPos(position,it.isSelected)
                //反馈显示到上层的全选状态按钮上
                val prePos = findPreTitle(position)
                val nextPos = findNextTitle(position)
                // The entries between the preceding title and the next title form this photo's
                // group; for example, with [T, A, B, T] and B clicked, this gives subList(1, 3) =
                // [A, B].
                val groupList = list.subList(prePos + 1, nextPos)
                val isGroupSelect = groupList.all { it is ImageBean && it.isCheck }
                val groupTitle = list[prePos]

                // The title changes, and the list redraws, only when the group's all-checked state
                // flips; at that moment it equals the clicked photo's new state.
                if (groupTitle is TitleBean_Group && isGroupSelect != groupTitle.isCheck) {
                    groupTitle.isCheck = it.isSelected
                    notifyDataSetChanged()
                }
            }
        }
        // Set for every bound entry, photo or not, so row taps reach itemOnClick with that entry.
        viewHolder.itemView.setOnClickListener {
            itemOnClick?.onMyClick(it,item)
        }
    }

    override fun getItemCount() = list.size

    /**
     * Appended items join the group of the last title already in the list unless they begin with a
     * title of their own.
     */
    fun addAll(items: List<Any>) {
        this.list.addAll(items)
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        //获取GridLayoutManager.SpanSizeLookup对象,设置标题所占列数的比例
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            // With spanCount 3, a title spans 3 columns and each photo 1, so every group starts on
            // a new row.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    //取出指定位置的条目类型
                    return when(myGetItemViewType(position)){
                        ViewType.TITLE_TYPE ->  layoutManager.spanCount //标题所占列数为GridLayoutManager的总列数,即标题独占一行
                        else ->  1 //非标题所占列数为1
                    }
                }
            }
        }
    }
}
