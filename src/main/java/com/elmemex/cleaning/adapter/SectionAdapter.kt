/*
 * Binds a cleanup list in which items are grouped under sticky, foldable section headers, and each
 * header and item has a select toggle. All selection and fold state lives in the beans (item
 * isChack, header isChack and toggle), so every rebind after notifyDataSetChanged redraws from
 * them. Item clicks push state up to the header through checkHeaderIsSelect, and header clicks
 * push state down to the items. Each item whose check state changes is reported once through
 * itemOnClick.
 */
package com.elmemex.cleaning.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.bean.SectionHeader
import com.elmemex.cleaning.bean.SectionItem
import com.elmemex.cleaning.utils.getSizeString
import com.qmuiteam.qmui.widget.section.QMUIDefaultStickySectionAdapter
import com.qmuiteam.qmui.widget.section.QMUISection
import com.qmuiteam.qmui.widget.section.QMUISectionDiffCallback
import com.qmuiteam.qmui.widget.section.QMUIStickySectionAdapter

class SectionAdapter : QMUIDefaultStickySectionAdapter<SectionHeader, SectionItem>() {
    /**
     * While null, clicks still update the beans and views but nobody is told.
     */
    var itemOnClick: ItemOnClick<GarbageBean>? = null

    override fun onCreateSectionHeaderViewHolder(viewGroup: ViewGroup): ViewHolder {
        // Inflated with no parent; the RecyclerView attaches the returned view itself.
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_section_header_clean, null)
        return ViewHolder(view)
    }

    override fun onCreateSectionItemViewHolder(viewGroup: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_section_item_clean, null)
        return ViewHolder(view)
    }

    override fun onBindSectionItem(
        holder: ViewHolder?,
        position: Int,
        section: QMUISection<SectionHeader, SectionItem>?,
        itemIndex: Int
    ) {
        val itemView = holder?.itemView
        val imageSelect: View? = itemView?.findViewById(R.id.imageSelect)
        val title: TextView? = itemView?.findViewById(R.id.title)
        val size: TextView? = itemView?.findViewById(R.id.size)
        val icon: ImageView? = itemView?.findViewById(R.id.icon)
        val garbageBean = section?.getItemAt(itemIndex)?.data
        // A non-null title wins, and label is shown only when title is null, e.g. title null and
        // label "Cache" shows "Cache".
        when {
            garbageBean?.title != null -> {
                title?.text = garbageBean.title
            }

            else -> {
                title?.text = garbageBean?.label
            }
        }

        // A bean without its own drawable gets the fixed mipmap resource, so a recycled view never
        // keeps the previous row's icon.
        when (val iconDrawable: Drawable? = garbageBean?.icon) {
            null -> {
                icon?.setImageResource(R.mipmap.icon_wjj)
            }

            else -> {
                icon?.setImageDrawable(iconDrawable)
            }
        }
        // A missing bean or size is shown as the formatted text for 0.
        size?.text = (garbageBean?.fileSize ?: 0L).getSizeString()
        imageSelect?.isSelected = garbageBean?.isChack ?: false
        // The view's state is flipped first and then copied into the bean, so the bean and the
        // checkbox agree before the listener runs.
        imageSelect?.setOnClickListener {
            imageSelect.isSelected = !imageSelect.isSelected
            garbageBean?.isChack = imageSelect.isSelected
            garbageBean?.let { itemOnClick?.onCheckItem(it, imageSelect.isSelected) }
            // After an item changes, the header is re-evaluated: checked only while every item is.
            checkHeaderIsSelect(section)
        }
    }

    override fun onBindSectionHeader(
        holder: ViewHolder?,
        position: Int,
        section: QMUISection<SectionHeader, SectionItem>?
    ) {
        val itemView = holder?.itemView
        val imageSelect: View? = itemView?.findViewById(R.id.imageSelect)
        val title: TextView? = itemView?.findViewById(R.id.title)
        val size: TextView? = itemView?.findViewById(R.id.size)
        val icon: ImageView? = itemView?.findViewById(R.id.icon)
        val header = section?.header
        // The header's size is recomputed from its items on every bind, so it follows item changes
        // after notifyDataSetChanged.
        size?.text = getHeaderSize(section)
        title?.text = header?.title
        imageSelect?.isSelected = header?.isChack ?: false
        icon?.isSelected = header?.toggle ?: false
        // The icon's selected state mirrors the fold state and is saved in header.toggle, so a
        // rebind restores it.
        itemView?.findViewById<View?>(R.id.content)?.setOnClickListener {
            toggleFold(position, false)
            icon?.apply {
                isSelected = !isSelected
                header?.toggle = isSelected
            }
            notifyDataSetChanged()
        }
        imageSelect?.setOnClickListener {
            imageSelect.isSelected = !imageSelect.isSelected
            header?.isChack = imageSelect.isSelected
            // Only items whose state differs are changed and reported. With 3 items, 1 already
            // checked, checking the header gives two callbacks.
            for (j in 0 until (section?.itemCount ?: 0)) {
                val garbageBean = section?.getItemAt(j)?.data
                if (garbageBean?.isChack != imageSelect.isSelected) {
                    garbageBean?.isChack = imageSelect.isSelected
                    garbageBean?.let { itemOnClick?.onCheckItem(it, imageSelect.isSelected) }
                }
            }
            notifyDataSetChanged()
        }
    }

    private fun getHeaderSize(section: QMUISection<SectionHeader, SectionItem>?): String {
        var size = 0L
        // Items with null data add 0, and an empty section yields the text for 0.
        for (j in 0 until (section?.itemCount ?: 0)) {
            size += section?.getItemAt(j)?.data?.fileSize ?: 0L
        }
        return size.getSizeString()
    }

    // The header is checked exactly while all its items are.
    private fun checkHeaderIsSelect(section: QMUISection<SectionHeader, SectionItem>?) {
        val result = mutableListOf<Boolean>()
        // Null data counts as unchecked. Because all() on an empty list is true, a section with no
        // items gets a checked header.
        for (i in 0 until (section?.itemCount ?: 0)) {
            result.add(section?.getItemAt(i)?.data?.isChack ?: false)
        }
        section?.header?.isChack = result.all { it }
        // A full refresh redraws the header, which lies outside the clicked item's view.
        notifyDataSetChanged()
    }

    override fun createDiffCallback(
        lastData: List<QMUISection<SectionHeader, SectionItem>>,
        currentData: List<QMUISection<SectionHeader, SectionItem>>
    ): QMUISectionDiffCallback<SectionHeader, SectionItem> {
        return object :
            QMUISectionDiffCallback<SectionHeader, SectionItem>(lastData, currentData) {
            override fun onGenerateCustomIndexAfterSectionList(
                generationInfo: IndexGenerationInfo?,
                list: MutableList<QMUISection<SectionHeader, SectionItem>>?
            ) {
                // One list-wide custom index is appended after the sections on each diff
                // generation.
                generationInfo?.appendWholeListCustomIndex(-22)
            }
        }
    }
}
