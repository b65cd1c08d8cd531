/*
 * Drives a sectioned file list whose group headers show a loading spinner until scanning is over.
 * Binding a header fills in the title, the fold and check icons, and the group size. The size
 * comes from FileSectionData's total, or else from the sum of its items' sizes. While isFinished
 * is false, each header's ViewSwitcher is kept by section id and shows the spinner, and select-all
 * clicks and fold switching do nothing.
 */
package com.elmemex.cleaning.adapter

import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewSwitcher

import com.elmemex.base.baseclass.BaseSectionAdapter
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.view.SmallLoading

abstract class LoadingAdapter<T : FileBean>(data: List<SectionData<TitleBean_Group, T>>) :
    BaseSectionAdapter<TitleBean_Group, T>(data) {

    /**
     * Keyed by treeData.id, so rebinding a header replaces the switcher kept for that section;
     * only filled before finishing.
     */
    private val saveViewSwitcher = HashMap<Int, ViewSwitcher>()

    var isFinished: Boolean = false
    set(value) {
        if (field != value) {
            if (value) {
                field = true
                saveViewSwitcher.values.forEach {
                    loadingViewSwitch(false, it)
                }
                saveViewSwitcher.clear()
            }
        }
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_loading_title_clean, parent, false)
        )
    }

    override fun onBindHeaderViewHolder(
        holder: RecyclerViewHolder,
        groupItem: TitleBean_Group?,
        treeData: SectionData<TitleBean_Group, T>
    ) {
        if (groupItem == null) {
            return
        }
        holder.setText(R.id.title, groupItem.title)
        holder.setImageSelect(R.id.foldIcon, treeData.isFold)
        holder.setImageSelect(R.id.allChoose, groupItem.isCheck)
        val groupSize = when (treeData) {
            is FileSectionData<*> -> {
                treeData.totalFileSize
            }
            else -> {
                treeData.items.sumOf {
                    // An item whose fileSize throws counts as 0, so one bad file does not break
                    // the header.
                    try {
                        it.fileSize
                    } catch (e: Exception) {
                        0L
                    }
                }
            }
        }
        holder.setText(
            R.id.groupSize,
            Formatter.formatFileSize(holder.itemView.context, groupSize)
        )
        val allChoose = holder.getView<ImageView>(R.id.allChoose)
        allChoose.setOnClickListener {
            if (!isFinished) return@setOnClickListener
            it.isSelected = !it.isSelected
            groupItem.isCheck = it.isSelected
            treeData.items.toList().forEach {
                it.isCheck = allChoose.isSelected
            }
            // Item rows sit right after the header and exist only while unfolded, e.g. header at 3
            // with 4 items refreshes positions 4 to 7.
            if (!treeData.isFold) {
                notifyItemRangeChanged(treeData.groupPosition + 1, treeData.items.size)
            }
            itemSelectListener?.onSelectHeader(allChoose.isSelected, treeData)
        }
        val viewSwitcher = holder.getView<ViewSwitcher>(R.id.viewSwitcher)
        if (!isFinished) {
            saveViewSwitcher[treeData.id] = viewSwitcher
            loadingViewSwitch(true, viewSwitcher)
        } else {
            loadingViewSwitch(false, viewSwitcher)
        }
    }

    override fun isOpenFoldSwitch(): Boolean {
        return isFinished
    }

    /**
     * If the spinner is hidden, loading flips to it before starting it. Stopping flips away from a
     * shown spinner, or else stops the hidden next view if that is the spinner.
     */
    private fun loadingViewSwitch(isLoading: Boolean, switchView: ViewSwitcher) {
        val view = switchView.currentView
        if (isLoading) {
            val target = if (view is SmallLoading) view else{
                switchView.showNext()
                switchView.currentView
            }
            if (target is SmallLoading) target.startAnim()
        } else {
            val target = if (view is SmallLoading) {
                switchView.showNext()
                view
            } else {
                switchView.nextView
            }
            if (target is SmallLoading) target.stopAnim()
        }
    }

}
