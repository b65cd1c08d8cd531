/*
 * Shows grouped short videos in a sticky-section grid built on QMUIStickySectionAdapter. Each
 * section has a Header wrapping a TitleBean_Group and Items wrapping ImageBeans. Header rows are
 * inflated as sticky headers, and item rows are thumbnails with a check mark. Tapping a header's
 * check sets every item in the section to the same state, while tapping an item updates that item
 * and then recomputes the header's check from all items. Each change writes directly to the
 * wrapped beans, calls onSelector before the adapter's own follow-up updates, and redraws with
 * notifyDataSetChanged.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.getSizeString
import com.qmuiteam.qmui.widget.section.QMUISection
import com.qmuiteam.qmui.widget.section.QMUIStickySectionAdapter

class ShortVideoAdapter2(
    val context: Context
) : QMUIStickySectionAdapter<ShortVideoAdapter2.Header, ShortVideoAdapter2.Item, QMUIViewHolder>() {

    /**
     * When this is null, selection changes still update the beans and redraw, but no listener is
     * told.
     */
    var onSelector: OnSelector? = null

    /**
     * Custom and loading rows are empty plain Views with no layout.
     */
    override fun onCreateCustomItemViewHolder(viewGroup: ViewGroup, type: Int): QMUIViewHolder {
        return QMUIViewHolder(View(viewGroup.context))
    }

    override fun onCreateSectionLoadingViewHolder(viewGroup: ViewGroup): QMUIViewHolder {
        return QMUIViewHolder(View(viewGroup.context))
    }

    override fun onCreateSectionItemViewHolder(viewGroup: ViewGroup): QMUIViewHolder {
        val dyHolder: QMUIViewHolder = QMUIViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_short_video_item2_clean, viewGroup, false
            )
        )
        return dyHolder
    }


    override fun onCreateSectionHeaderViewHolder(viewGroup: ViewGroup): QMUIViewHolder {
        val holder = QMUIViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_short_video_title2_clean, viewGroup, false)
        )
        // Marks this holder so the sticky-section adapter can use it for the pinned header.
        holder.isForStickyHeader = true
        return holder
    }

    override fun onBindSectionItem(holder: QMUIViewHolder?, position: Int, section: QMUISection<Header, Item>?, itemIndex: Int) {
        super.onBindSectionItem(holder, position, section, itemIndex)
        holder?.let { groupViewHolder ->
            section?.getItemAt(itemIndex)?.imageBean?.let { image ->

                val mOptions = groupViewHolder.options
                mOptions.placeholder(R.drawable.ic_video_manage)
                mOptions.error(R.drawable.ic_video_manage)
                mOptions.fitCenter()
                mOptions.centerCrop()
                groupViewHolder.setImage(R.id.videoView, image.absolutePath)
                groupViewHolder.setImageSelect(R.id.choose, image.isCheck)
                groupViewHolder.getView(R.id.choose).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The new state comes from the bean's isCheck, not from the view's
                        // selected flag.
                        val check = !image.isCheck
                        v.isSelected = check
                        image.isCheck = check
                        // Called after the item bean changes but before the header is recomputed,
                        // so the listener sees the old header state.
                        onSelector?.onSelectorItem(section, check, itemIndex)
                        //检查选中情况
                        var eqCheck = false

                        // eqCheck ends true only if the loop reaches the last item without
                        // breaking, which means every item matches the new state. With three
                        // items, where the first two are checked and the third is tapped to
                        // checked, i reaches 2 and eqCheck becomes true. Any mismatch breaks early
                        // and leaves it false, and an empty section also leaves it false.
                        for (i in 0 until section.itemCount) {
                            if (section.getItemAt(i).imageBean.isCheck == check) {
                                eqCheck = (i == section.itemCount - 1)
                            } else {
                                break
                            }
                        }

                        // The header is checked only when all items are checked. Unchecking any
                        // item always clears it; a changed header is redrawn.
                        if (section.header.title.isCheck != (eqCheck && check)) {
                            section.header.title.isCheck = (eqCheck && check)
                            notifyDataSetChanged()
                        }
                    }
                })
            }
        }
    }


    override fun onBindSectionHeader(holder: QMUIViewHolder?, position: Int, section: QMUISection<Header, Item>?) {
        super.onBindSectionHeader(holder, position, section)
        holder?.let {
            section?.header?.title?.let { title ->
                holder.setText(R.id.appLabel, title.title)
                title.iconD?.let { holder.setImage(R.id.appIcon, it) }
                    ?: holder.setImage(R.id.appIcon, R.drawable.ic_android)
                holder.setText(R.id.shortVideoSize, title.itemSize.getSizeString())
                holder.setImageSelect(R.id.allChoose, title.isCheck)
                holder.getView(R.id.allChoose).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val check = !title.isCheck
                        v.isSelected = check
                        title.isCheck = check
                        // Called before the items are updated, so the listener sees the section's
                        // items in their old state.
                        onSelector?.onSelectorHeader(section, check)
                        // Every item in the section takes the header's new state, whatever its own
                        // state was before.
                        for (i in 0 until section.itemCount) {
                            section.getItemAt(i).imageBean.isCheck = check
                        }
                        notifyDataSetChanged()
                    }
                })

                // Only the fold indicator is drawn here; this bind sets no handler that changes
                // isFold.
                holder.setImageSelect(R.id.fold, title.isFold)

            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            (layoutManager as? GridLayoutManager)?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Rows with a negative item index are not section items and fill 4 cells,
                    // while each video item takes 1.
                    return if (getItemIndex(position) < 0) {
                        4
                    } else {
                        1
                    }
                }
            }

        }
    }

    class Item(val imageBean: ImageBean) : QMUISection.Model<Item> {
        /**
         * Returns the same instance, so the diff snapshot and the live model are one object, and
         * later bean changes show up in both.
         */
        override fun cloneForDiff(): Item {
            return this
        }

        override fun isSameItem(other: Item?): Boolean {
            // Item does not override equals, so this compares by identity.
            return this == other
        }

        override fun isSameContent(other: Item?): Boolean {
            // Returns false when other is null or wraps a different bean by ImageBean's equality.
            // Otherwise the check state and the path must also match.
            if (other?.imageBean != this.imageBean) return false
            if (other.imageBean.isCheck != this.imageBean.isCheck)
                return false
            return other.imageBean.absolutePath == this.imageBean.absolutePath
        }
    }

    class Header(val title: TitleBean_Group) : QMUISection.Model<Header> {
        override fun cloneForDiff(): Header {
            return this
        }

        override fun isSameItem(other: Header?): Boolean {
            // Header does not override equals, so this compares by identity.
            return other == this
        }

        override fun isSameContent(other: Header?): Boolean {
            // A null other gives false. Otherwise the titles must be equal and share the same
            // check state.
            return !(other?.title != title)
                    && other?.title?.isCheck == title.isCheck
        }
    }

    /**
     * Both callbacks receive the non-null section being changed and the new selection state.
     */
    interface OnSelector {
        fun onSelectorHeader(section: QMUISection<Header, Item>, isSelector: Boolean)
        fun onSelectorItem(section: QMUISection<Header, Item>, isSelector: Boolean, itemIndex: Int)
    }
}
