/*
 * Shows files in sections by how recently they were modified. Each section has a header row with
 * fold state, a group check box and a total size. Item rows are picture tiles or file rows,
 * depending on isPicture. initItemGroup gives every file a group index from 0 to 4, which serves
 * as the section id. initData builds sorted sections for a whole list, while adapterAddItem files
 * one item into its section, and onAddHeaderData moves a new header into id order. Check state
 * flows both ways between items, headers and allChooserListener. When adView is set, one extra row
 * after all section rows hosts it.
 */
package com.elmemex.cleaning.adapter

import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.elmemex.base.baseclass.BaseSectionAdapter
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.ui.UIConst
import com.elmemex.cleaning.utils.Constant
import java.util.Date

/**
 * isPicture is fixed at construction and picks both the item layout and which check view gets the
 * click handler.
 */
class PhotoAndFileAdapter_(
    data: List<SectionData<TitleBean_Group, AllFileBean>>,
    private val isPicture: Boolean = false
) : BaseSectionAdapter<TitleBean_Group, AllFileBean>(data) {

    /**
     * Called with true when every group's check matches a newly set check, and with false when
     * unchecking clears the global choice.
     */
    var allChooserListener: BaseSectionAdapter.AllChooserListener? = null

    var adView: FrameLayout? = null
    private val VIEW_TYPE_AD = -1

    override fun getItemCount(): Int {
        // The ad row is counted only while adView is non-null, so it always sits at index
        // super.getItemCount().
        return super.getItemCount() + if (adView == null) 0 else 1
    }

    // The extra slot, past the section rows, is the ad's.
    override fun getItemViewType(position: Int): Int =
        if (adView != null && position == super.getItemCount()) VIEW_TYPE_AD else super.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        if (viewType == VIEW_TYPE_AD) {
            val adContainer = FrameLayout(parent.context)
            adContainer.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // A view can have only one parent, so adView is detached from whatever container held
            // it before. Without this, addView would throw when a new ad holder is created.
            adView?.run {
                (this.parent as? ViewGroup)?.removeAllViews()
                // Sets a 300dp width in pixels for this display, e.g. 600 px at density 2.0.
                val desiredWidth =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300F, parent.context.resources.displayMetrics).toInt()
                layoutParams = FrameLayout.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
                adContainer.addView(this)
            }
            return RecyclerViewHolder(adContainer)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerViewHolder {
        val viewTitle = LayoutInflater.from(parent.context).inflate(
            R.layout.item_title_clean,
            parent,
            false
        )
        return RecyclerViewHolder(viewTitle)
    }

    override fun onCreateSubItemViewHolder(parent: ViewGroup): RecyclerViewHolder {
        val viewItem = if (isPicture) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_pic_clean, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_file_clean, parent, false)
        }
        return RecyclerViewHolder(viewItem)
    }

    override fun onBindHeaderViewHolder(
        holder: RecyclerViewHolder,
        groupItem: TitleBean_Group?,
        treeData: SectionData<TitleBean_Group, AllFileBean>
    ) {
        // A null group leaves the recycled header showing whatever it was last bound to.
        if (groupItem == null) return
        holder.setText(R.id.title, groupItem.title)
        holder.setImageSelect(R.id.foldIcon, treeData.isFold)
        holder.setImageSelect(R.id.allChoose, groupItem.isCheck)
        // FileSectionData keeps a running total. Other sections sum fileSize per item, counting 0
        // for any item whose size throws, e.g. 1024 + 2048 gives 3072 bytes.
        val groupSize = if (treeData is FileSectionData<*>) treeData.totalFileSize
        else treeData.itemData.map {
            return@map try {
                it.fileSize
            } catch (e: Exception) {
                0L
            }
        }.sum()
        holder.setText(R.id.groupSize, Formatter.formatFileSize(holder.itemView.context, groupSize))

        // The listener is replaced on every bind, so it captures the group and section currently
        // shown in this holder.
        holder.getView<ImageView>(R.id.allChoose).setOnClickListener {
            it.isSelected = !it.isSelected
            groupItem.isCheck = it.isSelected
            treeData.itemData.toList().forEach { item -> item.isCheck = it.isSelected }
            if (!treeData.isFold) {
                // Item rows start right after the header row. They are redrawn only when expanded,
                // since folded items have no rows.
                notifyItemRangeChanged(treeData.groupPosition + 1, treeData.itemData.size)
            }
            itemSelectListener?.onSelectHeader(it.isSelected, treeData)

            if (it.isSelected) {
                // The global choice turns on only when every section has a group and all of them
                // are now checked.
                val isAllSelected = data.toList().all { item -> item.groupData != null && item.groupData!!.isCheck == groupItem.isCheck }
                if (isAllSelected) allChooserListener?.onChooserChange(groupItem.isCheck)
            } else {
                allChooserListener?.onChooserChange(false)
            }
        }
    }

    override fun onBindSubItemViewHolder(
        holder: RecyclerViewHolder,
        treeData: SectionData<TitleBean_Group, AllFileBean>,
        subItem: AllFileBean
    ) {
        // viewResId records which check view belongs to the current layout, so one click handler
        // below serves both layouts.
        val viewResId: Int = if (isPicture) {
            holder.setImage(R.id.image, subItem.absolutePath)
            // Visibility is set in both branches because holders are recycled, and a tile that
            // last showed a video would otherwise keep its overlay.
            if (Constant.VIDEO_FORMAT.contains(subItem.format)) {
                if (holder.getView<ImageView>(R.id.foreground).visibility != View.VISIBLE) {
                    holder.getView<ImageView>(R.id.foreground).visibility = View.VISIBLE
                }
            } else {
                if (holder.getView<ImageView>(R.id.foreground).visibility != View.GONE) {
                    holder.getView<ImageView>(R.id.foreground).visibility = View.GONE
                }
            }
            holder.setImageSelect(R.id.imageSelect, subItem.isCheck)
            holder.setText(R.id.describe, Formatter.formatFileSize(holder.itemView.context, subItem.fileSize))
            R.id.imageSelect
        } else {
            holder.setImage(R.id.fileIcon, subItem.fileIcon)
            holder.setText(R.id.fileName, subItem.fileName)
            holder.setText(R.id.fileSize, subItem.fileSizeString)
            holder.setText(R.id.fileDate, subItem.fileDate)
            holder.setImageSelect(R.id.fileCheck, subItem.isCheck)
            R.id.fileCheck
        }

        holder.getView<ImageView>(viewResId).setOnClickListener {
            it.isSelected = !it.isSelected
            subItem.isCheck = it.isSelected

            // When every item in the section now shares the new state, the header takes that state
            // too.
            val isAllSelected = treeData.itemData.all { item -> item.isCheck == it.isSelected }
            if (isAllSelected) {// 如果子content全选了 目录也要选中
                treeData.groupData?.isCheck = it.isSelected
                notifyItemChanged(treeData.groupPosition)
                // 查看是否所有目录都是选中的
                val isGroupAllSelected = data.all { item -> item.groupData != null && item.groupData!!.isCheck == it.isSelected }
                if (isGroupAllSelected) allChooserListener?.onChooserChange(it.isSelected)
            } else {//如果content有未选中 目录去掉
                // When items are mixed, a checked header is cleared so it no longer claims the
                // whole section is chosen.
                if (treeData.groupData != null && treeData.groupData!!.isCheck) {// 目录有选中，需要去掉，因为子content没有全选
                    treeData.groupData?.isCheck = false
                    notifyItemChanged(treeData.groupPosition)
                    //查看是否有目录的选中状态与当前一致
                    val isGroupAnySelected = data.any { item -> item.groupData != null && item.groupData!!.isCheck == it.isSelected }
                    if (isGroupAnySelected) allChooserListener?.onChooserChange(false)
                }
            }
            // The listener is told after header and global state are updated, so it sees
            // consistent flags.
            itemSelectListener?.onSelectSubItem(it.isSelected, treeData, subItem)
        }

        // A tap on the row itself reports a click, separate from toggling the check view.
        holder.itemView.setOnClickListener {
            itemSelectListener?.onClickSubItem(treeData, subItem)
        }
    }

    override fun onFold(
        isFold: Boolean,
        treeData: SectionData<TitleBean_Group, AllFileBean>
    ) {
        super.onFold(isFold, treeData)
        // Redraws the header so its fold icon follows the new state.
        notifyItemChanged(treeData.groupPosition)
    }

    /**
     * Builds an expanded section seeded with one item, taking group data from GROUP_LIST by the
     * item's group index. The !! throws if that index has no entry. Sections are later matched by
     * comparing id with item.group, so each entry's id must equal its key.
     */
    val section: (AllFileBean) -> SectionData<TitleBean_Group, AllFileBean> =
        { value ->
            TitleBean_Group.GROUP_LIST[value.group]?.let { FileSectionData<AllFileBean>().apply { groupData = it; id = it.id; isFold = false; addItem(value) } }!!
        }

    /**
     * 新添加一个项目
     */
    fun adapterAddItem(item: AllFileBean) {
        // The group must be set before addItem, which finds the section by that group.
        initItemGroup(item)
        addItem(item)
    }

    private fun initItemGroup(item: AllFileBean) {
        val fileLastModifyDate = Date(item.fileLastModified)
        // Thresholds are tested newest first, because a file from today is also after
        // monthWithinTime and would otherwise land in group 1. before is strict, so a file
        // modified exactly at a threshold falls to the next group, and anything older than
        // sixMonthWithinTime gets 4.
        item.group = when {
            UIConst.todayZeroTime.before(fileLastModifyDate) -> 0
            UIConst.monthWithinTime.before(fileLastModifyDate) -> 1
            UIConst.threeMonthWithinTime.before(fileLastModifyDate) -> 2
            UIConst.sixMonthWithinTime.before(fileLastModifyDate) -> 3
            else -> 4
        }
    }

    private fun addItem(subItem: AllFileBean) {
        // A missing section is created and added as a header, which triggers onAddHeaderData;
        // otherwise the item joins the existing one.
        val find = data.find { t -> subItem.group == t.id }
        if (find == null) addHeaderItem(
            section.invoke(
                subItem
            )
        )
        else addSubItem(find, subItem)
    }

    /**
     * Works only on the passed list and leaves the adapter's own data untouched. Example: files in
     * groups 2, 0, 2 give sections [0: {b}, 2: {a, c}].
     */
    fun initData(data: MutableList<AllFileBean>): MutableList<SectionData<TitleBean_Group, AllFileBean>> {
        data.forEach {
            initItemGroup(it)
        }

        val groupList: MutableList<SectionData<TitleBean_Group, AllFileBean>> = mutableListOf()
        data.forEach {
            val findFirst = groupList.find { t -> it.group == t.id }
            if (findFirst == null) groupList.add(
                section.invoke(
                    it
                ))
            else findFirst.addItem(it)
        }
        // The sort is stable, so items keep their input order inside each section.
        if (groupList.size > 1) groupList.sortBy { it.id }
        return groupList
    }


    override fun addSubItem(
        treeData: SectionData<TitleBean_Group, AllFileBean>,
        subItem: AllFileBean
    ) {
        super.addSubItem(treeData, subItem)
        // changeHeaderItem runs after the base insert, so it sees the section with the new item
        // included.
        changeHeaderItem(treeData)
    }

    override fun onAddHeaderData(treeData: SectionData<TitleBean_Group, AllFileBean>) {
        // A new header arrives at the end and is moved only if the previous last id is not
        // smaller. Example: ids [0, 3] plus 1 give [0, 3, 1]; the scan stops at 3, moves 1 to
        // index 1 to make [0, 1, 3], and returns at once because the list was just changed.
        if (data.size > 1 && data[data.size - 2].id >= treeData.id) {
            data.forEachIndexed { index, sectionData ->
                /*与当前数据位置对比，查找合适的位置插入*/
                if (treeData.id < sectionData.id) {
                    data.remove(treeData)
                    data.add(index, treeData)
                    notifyHeaderMoved(treeData, sectionData.groupPosition)
                    return
                }
            }
        }
    }

}
