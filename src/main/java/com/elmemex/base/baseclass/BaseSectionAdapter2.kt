/*
 * Lays out a list of groups as RecyclerView rows, each a header row followed by its sub item rows
 * while the group is unfolded. Every adapter callback goes through getItemStatusByPosition, which
 * walks the groups to turn a flat position into a group index and a sub item index. Each group's
 * groupPosition holds its header's row and is written on bind, on header clicks, by addHeaderItem
 * and by notifyHeaderMoved. The add, remove and change methods compute row numbers from that
 * stored value, so it must be current before they are called.
 */
package com.elmemex.base.baseclass

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

abstract class BaseSectionAdapter2<H, I, S : SectionData<H, I>>(data: MutableList<S>) : RecyclerView.Adapter<RecyclerViewHolder>(){

    /**
     * Copied into a new ArrayList, so later changes to the caller's list do not reach the adapter.
     */
    protected var data = ArrayList<S>(data)

    interface ItemSelectListener2<H, I, S>{
        fun onSelectHeader(isSelect: Boolean, treeData: S)
        fun onSelectSubItem(isSelect: Boolean, treeData: S, subItem: I)
        fun onClickSubItem(treeData: S, subItem: I)
    }

    interface AllChooserListener{
        fun onChooserChange(isAllSelector: Boolean)
    }

    abstract fun onBindHeaderViewHolder(holder: RecyclerViewHolder, groupItem: H?, treeData: S)

    abstract fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerViewHolder

    abstract fun onBindSubItemViewHolder(holder: RecyclerViewHolder, treeData: S, subItem: I)

    abstract fun onCreateSubItemViewHolder(parent: ViewGroup): RecyclerViewHolder

    /**
     * Grid spans taken by a header row; by default it fills the whole row, while a sub item takes
     * one span.
     */
    protected open fun getGroupItemSpanSize(spanCont: Int) = spanCont
    protected open fun getSubItemSpanSize(spanCont: Int) = 1

    protected open fun onFold(isFold: Boolean, treeData: S){}

    /**
     * Called after a group is appended by addHeaderItem, so a subclass can move it into place.
     */
    protected open fun onAddHeaderData(treeData: S){}

    /**
     * Whether a header click folds and unfolds its group.
     */
    protected open fun isOpenFoldSwitch(): Boolean = true

    fun getData(): List<S> = data

    /**
     * Replaces the groups with a copy and redraws every row, since no finer change is known.
     */
    fun setData(data: List<S>){
        this@BaseSectionAdapter2.data = ArrayList(data)
        this@BaseSectionAdapter2.notifyDataSetChanged()
    }

    /**
     * Positions past the last row map to type 0, which onCreateViewHolder turns into a blank View.
     */
    override fun getItemViewType(position: Int): Int {
        return getItemStatusByPosition(position)?.viewType ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return when(viewType){
            ItemStatus.VIEW_TYPE_GROUP_ITEM -> {
                onCreateHeaderViewHolder(parent)
            }
            ItemStatus.VIEW_TYPE_SUB_ITEM ->{
                onCreateSubItemViewHolder(parent)
            }
            else -> RecyclerViewHolder(View(parent.context))
        }
    }

    /**
     * Each group counts one header plus its items when unfolded, e.g. an unfolded group of 3 and a
     * folded group of 2 give 4 + 1 = 5 rows.
     */
    override fun getItemCount(): Int {
        var size = 0
        for (tree in data){
            if(!tree.isFold)
                size += tree.itemData.size
            size++
        }
        return size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        val status = getItemStatusByPosition(position)
        status?.let {
            val treeData = data[it.groupItemIndex]
            if(holder.itemViewType == ItemStatus.VIEW_TYPE_GROUP_ITEM){
                // Stores the header's row so the add, remove and change methods can locate this
                // group later.
                treeData.groupPosition = position
                onBindHeaderViewHolder(holder, treeData.groupData, treeData)
                holder.itemView.setOnClickListener {
                    if(!isOpenFoldSwitch()) return@setOnClickListener
                    // Rows may have shifted since this bind, so the header's place is counted anew.
                    val position = headerPosition(treeData)
                    treeData.groupPosition = position
                    treeData.isFold = !treeData.isFold
                    onFold(treeData.isFold, treeData)
                    notifyItemChanged(position)
                    if(!treeData.isFold){
                        notifyItemRangeInserted(position + 1, treeData.itemData.size)
                        // Rows after the inserted block are rebound so their headers record their
                        // shifted positions; e.g. header at 2 with 3 items in 10 rows rebinds rows
                        // 6 to 9.
                        val changeCont = itemCount - (position + treeData.itemData.size + 1)
                        notifyItemRangeChanged(position + treeData.itemData.size + 1, changeCont)
                    }else{
                        notifyItemRangeRemoved(position + 1, treeData.itemData.size)
                        // After folding, every row below the header has moved up and is rebound.
                        notifyItemRangeChanged(position + 1, itemCount - (position + 1))
                    }
                }
            }else{
                val subItem = treeData.itemData[it.subItemIndex]
                onBindSubItemViewHolder(holder, treeData, subItem)
            }
        }
    }

    fun addHeaderItem(treeData: S){
        data.add(treeData)
        val changeCont = if(treeData.isFold) 1 else 1 + treeData.itemData.size
        // The group is appended last, so its header row is the new count minus its own rows, e.g.
        // 5 rows plus an unfolded group of 2 gives 8 and header 5.
        treeData.groupPosition = itemCount - changeCont
        notifyItemRangeInserted(treeData.groupPosition, changeCont)
        onAddHeaderData(treeData)
    }

    /**
     * Tells the list that the group's rows moved so that its header stands at toPosition; the rows
     * in between are rebound, so their positions are recorded anew.
     */
    fun notifyHeaderMoved(treeData: S, toPosition: Int){
        val from = treeData.groupPosition
        // A folded group moves only its header, an unfolded one its header and all items.
        val count = if(treeData.isFold) 1 else 1 + treeData.itemData.size
        if(from == toPosition) return
        // Moving up, each row goes to the same offset from toPosition; moving down, the row at
        // from is sent to the block's last slot each time, since every move brings the next row
        // into from, e.g. from 2 to 6 with 3 rows moves 2 to 8 three times.
        for(i in 0 until count){
            if(from > toPosition) notifyItemMoved(from + i, toPosition + i)
            else notifyItemMoved(from, toPosition + count - 1)
        }
        treeData.groupPosition = toPosition
        val start = minOf(from, toPosition)
        // Rebinds every row between the old and new places, e.g. rows 2 to 8 in the example above.
        notifyItemRangeChanged(start, maxOf(from, toPosition) + count - start)
    }

    fun removeHeaderItem(treeData: S){
        if(data.remove(treeData)){
            // The range comes from the recorded groupPosition, not from the group's index in data.
            val startPosition = treeData.groupPosition
            val changeCont = if(treeData.isFold) 1 else 1 + treeData.itemData.size
            notifyItemRangeRemoved(startPosition, changeCont)
        }
    }

    fun changeHeaderItem(treeData: S){
        if(data.indexOf(treeData) != -1)
            notifyItemChanged(treeData.groupPosition)
    }

    open fun addSubItem(treeData: S, subItem: I){
        val isExist = data.contains(treeData)
        treeData.itemData.add(subItem)
        if(isExist){
            if(!treeData.isFold)
                // The header stands at groupPosition and its items at the rows after it, so the
                // new last item is at groupPosition plus the new size.
                notifyItemInserted(treeData.groupPosition + treeData.itemData.size)
        }else{
            // The item is already in itemData, so addHeaderItem counts it in the inserted rows.
            addHeaderItem(treeData)
        }
    }

    open fun removeSubItem(treeData: S, subItem: I){
        if(!data.contains(treeData)) return
        // The index is read before removal because it fixes which row leaves.
        val index = treeData.itemData.indexOf(subItem)
        if(treeData.itemData.remove(subItem)){
            if(!treeData.isFold){
                notifyItemRemoved(treeData.groupPosition + index + 1)
                if(treeData.itemData.isEmpty()){
                    // An empty group leaves the list together with its header row.
                    data.remove(treeData)
                    notifyItemRemoved(treeData.groupPosition)
                }
            }
        }
    }

    open fun changeSubItem(treeData: S, subItem: I){
        if(!data.contains(treeData)) return
        if(treeData.itemData.contains(subItem)){
            if(!treeData.isFold)
                // Skipped for folded groups, whose items have no rows.
                notifyItemChanged(treeData.groupPosition + treeData.itemData.indexOf(subItem) + 1)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val lm = recyclerView.layoutManager
        // Only grid layouts get a span lookup; rows with no mapped position take the full width.
        if (lm is GridLayoutManager) {
            lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val status = getItemStatusByPosition(position)
                    return if(status != null){
                        if(status.viewType == ItemStatus.VIEW_TYPE_GROUP_ITEM) getGroupItemSpanSize(lm.spanCount) else getSubItemSpanSize(lm.spanCount)
                    }else{
                        lm.spanCount
                    }
                }
            }
        }
    }

    /**
     * Sums the rows of the groups above this one, matched by identity.
     */
    private fun headerPosition(treeData: S): Int =
        data.takeWhile { it !== treeData }.sumOf { if(it.isFold) 1 else 1 + it.itemData.size }

    // Maps an adapter position to its group and, for sub items, the index inside that group
    private fun getItemStatusByPosition(position: Int): ItemStatus?{
        // index counts the rows through the current group; e.g. with an unfolded first group of 3,
        // position 2 gives index 4 and sub item 2 - (4 - 3) = 1, while position 4 is the second
        // group's header.
        var index = 0
        for(i in data.indices){
            val tree = data[i]
            index++
            if(position == index - 1){
                return ItemStatus().apply {
                    viewType = ItemStatus.VIEW_TYPE_GROUP_ITEM
                    groupItemIndex = i
                }
            } else if(!tree.isFold)
                index += tree.itemData.size
            if(index > position){
                return ItemStatus().apply {
                    val subItemPosition = position - (index - tree.itemData.size)
                    viewType = ItemStatus.VIEW_TYPE_SUB_ITEM
                    groupItemIndex = i
                    subItemIndex = subItemPosition
                }
            }
        }
        return null
    }

    /**
     * Result of a position lookup; the view types are 1 for a header and 2 for a sub item.
     */
    private class ItemStatus{
        var groupItemIndex = 0
        var viewType = VIEW_TYPE_SUB_ITEM
        var subItemIndex = -1
        companion object {
            const val VIEW_TYPE_GROUP_ITEM = 1
            const val VIEW_TYPE_SUB_ITEM = 2
        }
    }
}
