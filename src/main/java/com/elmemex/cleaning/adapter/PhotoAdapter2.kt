/*
 * Binds a foldable, sectioned list in which each section has a title header followed by image or
 * video rows, each with its own check toggle. Tapping a header's toggle sets every row in that
 * section. Tapping a row's toggle re-derives the header's check from its siblings. Both paths then
 * re-derive the list-wide "all chosen" state, which is reported through allChooserListener. Row
 * positions depend on each section's groupPosition, which onAddHeaderData rebuilds after
 * re-sorting the sections.
 */
package com.elmemex.cleaning.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.elmemex.base.baseclass.BaseSectionAdapter2
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.SizeSectionData
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.getSizeString

class PhotoAdapter2(data: MutableList<SizeSectionData<TitleBean_Group, ImageBean>>) :
    BaseSectionAdapter2<TitleBean_Group, ImageBean, SizeSectionData<TitleBean_Group, ImageBean>>(
        data
    ) {

    /**
     * Receives every header or row check change, plus plain taps on a row; it is optional, and
     * with null the changes simply go unreported.
     */
    var selectListener:ItemSelectListener2<TitleBean_Group,ImageBean,SizeSectionData<TitleBean_Group, ImageBean>>? = null
    /**
     * Told when the list-wide "all chosen" state changes.
     */
    var allChooserListener:AllChooserListener?= null

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerViewHolder {
        return RecyclerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_title_clean,parent,false))
    }
    override fun onCreateSubItemViewHolder(parent: ViewGroup): RecyclerViewHolder {
        return RecyclerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pic_clean,parent,false))
    }

    override fun onBindHeaderViewHolder(
        holder: RecyclerViewHolder,
        groupItem: TitleBean_Group?,
        treeData: SizeSectionData<TitleBean_Group, ImageBean>
    ) {
        if(groupItem==null)
            return

        holder.setText(R.id.title,groupItem.title)
        holder.setImageSelect(R.id.foldIcon,treeData.isFold)
        holder.setImageSelect(R.id.allChoose,groupItem.isCheck)
        val size = treeData.totalFileSize
        holder.setText(R.id.groupSize,size.getSizeString(1))

        // The view's selected flag is the source of truth here; the group and its items copy it
        // after it flips.
        holder.getView<ImageView>(R.id.allChoose).setOnClickListener {
            it.isSelected = !it.isSelected
            groupItem.isCheck = it.isSelected
            for(item in treeData.items){
                item.isCheck = it.isSelected
            }
            // Rows of a folded section are not on screen, so only an unfolded one is refreshed:
            // with groupPosition 4 and 3 items, rows 5 to 7 are refreshed.
            if(!treeData.isFold)
                notifyItemRangeChanged(treeData.groupPosition+1,treeData.items.size)
            selectListener?.onSelectHeader(it.isSelected,treeData)
            // Checking a section reports "all chosen" only when every section header is now
            // checked; unchecking any section always reports false.
            if(it.isSelected){
                val isSelect = data.all {
                    it.groupData?.isCheck == groupItem.isCheck
                }
                if(isSelect){
                    allChooserListener?.onChooserChange(groupItem.isCheck)
                }
            }else{
                allChooserListener?.onChooserChange(false)
            }

        }
    }

    override fun onBindSubItemViewHolder(
        holder: RecyclerViewHolder,
        treeData: SizeSectionData<TitleBean_Group, ImageBean>,
        subItem: ImageBean
    ) {
        val foreground = holder.getView<ImageView>(R.id.foreground)
        // The foreground overlay marks video formats; visibility is written only when it differs
        // from the wanted value.
        if(Constant.VIDEO_FORMAT.contains(subItem.format)){
            if(foreground.visibility!=View.VISIBLE){
                foreground.visibility = View.VISIBLE
            }
        }else{
            if(foreground.visibility!=View.GONE){
                foreground.visibility = View.GONE
            }
        }
        holder.setImage(R.id.image,subItem.absolutePath)
        holder.setImageSelect(R.id.imageSelect,subItem.isCheck)
        holder.setText(R.id.describe,subItem.fileSize.getSizeString(1))

        holder.getView<ImageView>(R.id.imageSelect).setOnClickListener {
            it.isSelected = !it.isSelected
            subItem.isCheck = it.isSelected

            // When every row in the section now matches the new state, the header takes that state
            // too and is redrawn at groupPosition.
            val isAll = treeData.items.all { item ->
                item.isCheck == it.isSelected
            }
            if(isAll){
                treeData.groupData?.isCheck = it.isSelected
                notifyItemChanged(treeData.groupPosition)

                // The whole list counts as chosen or cleared only if every section header agrees
                // with the new state.
                val isAllChoose = data.all { section ->
                    section.groupData?.isCheck == it.isSelected
                }
                if(isAllChoose){
                    allChooserListener?.onChooserChange(it.isSelected)
                }
            }else{
                // Otherwise the section is mixed, so a checked header is cleared.
                if(treeData.groupData?.isCheck == true){
                    treeData.groupData?.isCheck = false
                    notifyItemChanged(treeData.groupPosition)

                    // The clicked row's new state is compared against each header; on any match,
                    // "all chosen" is reported as false.
                    val isHasFalse = data.any { section ->
                        section.groupData?.isCheck == it.isSelected
                    }
                    if(isHasFalse){
                        allChooserListener?.onChooserChange(false)
                    }
                }
            }
            selectListener?.onSelectSubItem(it.isSelected,treeData,subItem)
        }
        // A tap on the row outside the toggle is passed on as a plain click without changing any
        // check.
        holder.itemView.setOnClickListener {
            selectListener?.onClickSubItem(treeData,subItem)
        }
    }

    override fun onFold(
        isFold: Boolean,
        treeData: SizeSectionData<TitleBean_Group, ImageBean>
    ) {
        super.onFold(isFold, treeData)
        // The header row is redrawn so its fold icon follows the new fold state.
        notifyItemChanged(treeData.groupPosition)
    }

    override fun addSubItem(
        treeData: SizeSectionData<TitleBean_Group, ImageBean>,
        subItem: ImageBean
    ) {
        super.addSubItem(treeData, subItem)
        // The header is redrawn because it shows the section's total size.
        notifyItemChanged(treeData.groupPosition)
    }
    override fun onAddHeaderData(treeData: SizeSectionData<TitleBean_Group, ImageBean>) {
        super.onAddHeaderData(treeData)

        // move groups into descending id order and recompute the positions after each move
        val list = data.sortedBy { -it.id }
        // Each index is compared with the sorted order; only a section out of place is moved,
        // reported with the position currently held at that index.
        for((index,t) in list.withIndex()){
            if(t != data[index]){
                notifyHeaderMoved(list[index],data[index].groupPosition)

                data.apply {
                    remove(t)
                    add(index,t)
                }

                // Positions are rebuilt from the moved section onward: each header takes one row
                // plus one row per item, so a header at 0 with 3 items puts the next header at 4.
                for(pos in data.indexOf(t) until data.size){
                    if(pos == 0)
                        data[pos].groupPosition = 0
                    else
                        data[pos].groupPosition = data[pos-1].groupPosition + data[pos-1].items.size + 1
                }
            }
        }
    }
}
