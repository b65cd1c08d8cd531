/*
 * Binds a flat list that mixes TitleBean_Group title rows and ImageBean video entries into a grid,
 * where each title starts a group that runs until the next title. myGetItemViewType picks the
 * layout for each row, and onAttachedToRecyclerView makes title rows span the full grid width.
 * Checking a title checks every entry in its group, and checking an entry recomputes whether its
 * title shows as checked. Both paths change the beans in list directly, report through itemOnClick
 * and redraw with notifyDataSetChanged.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.getSizeString

class ShortVideoAdapter(context: Context, val list: MutableList<Any>) :
        GroupBaseAdapter(context) {
    /**
     * An entry that is neither bean falls back to ITEM_TYPE, and the safe cast in onBindItemView
     * then leaves that row unbound.
     */
    override fun myGetItemViewType(position: Int): ViewType = when (list[position]) {
        is ImageBean -> ViewType.ITEM_TYPE
        is TitleBean_Group -> ViewType.TITLE_TYPE
        else -> ViewType.ITEM_TYPE
    }

    override fun getListSize(): Int {
        return list.size
    }

    override fun getTitleViewRes(): Int {
        return R.layout.item_short_video_title_clean
    }

    override fun getItemViewRes(): Int {
        return R.layout.item_short_video_item_clean
    }

    override fun onBindTitleView(viewHolder: RecyclerViewHolder, position: Int) {
        val data = list[position] as? TitleBean_Group

        data?.let {
            viewHolder.setText(R.id.appLabel, it.title)
            it.iconD?.let {
                viewHolder.setImage(R.id.appIcon, it)
            } ?: viewHolder.setImage(R.id.appIcon, R.drawable.ic_android)
            viewHolder.setText(R.id.shortVideoSize, it.itemSize.getSizeString())
            viewHolder.setImageSelect(R.id.allChoose, it.isCheck)

            // Computed at bind time, so the click covers the group boundaries as they were when
            // this row was bound.
            val nextIndex = findNextTitle(position)
            viewHolder.getView<View>(R.id.allChoose).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val check = !v.isSelected
                    v.isSelected = check
                    data.isCheck = check
                    itemOnClick?.onCheckItemPos(position, check)

                    // Walks from the title itself up to, but not including, the index from
                    // findNextTitle. The ImageBean check skips the title, so only its entries take
                    // the new state.
                    for (i in position until nextIndex) {
                        val item = list[i]
                        if (item is ImageBean) item.isCheck = check
                    }
                    // A full redraw is used because any entry row in the group may have changed.
                    notifyDataSetChanged()
                }
            })
        }
    }

    override fun onBindItemView(viewHolder: RecyclerViewHolder, position: Int) {
        val data = list[position] as? ImageBean

        data?.let {
            val options = viewHolder.options
            options.placeholder(R.drawable.ic_video_manage)
            options.error(R.drawable.ic_video_manage)
            options.fitCenter()
            options.centerCrop()

            // Because let is inline, this return leaves onBindItemView itself. A hidden entry gets
            // no image, check state or click handlers from this bind.
            if (!data.isShow) {
                viewHolder.itemView.visibility = View.GONE
                return
            }
            viewHolder.itemView.visibility = View.VISIBLE
            viewHolder.setImage(R.id.videoView, data.absolutePath)
            viewHolder.setImageSelect(R.id.choose, data.isCheck)
            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    itemOnClick?.onMyClick(v, data)
                }

            })

            val preIndex = findPreTitle(position)
            val nextIndex = findNextTitle(position)
            viewHolder.getView<View>(R.id.choose).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The new state is read from the view's selected flag, not from data.isCheck.
                    val check = !v.isSelected
                    v.isSelected = check
                    data.isCheck = check
                    itemOnClick?.onCheckItemPos(position, check)

                    //找到对应的组
                    val preCheck = if (list.subList(preIndex + 1, nextIndex).any {
                                !(it is ImageBean && it.isCheck)
                            }) {
                        false
                    } else {
                        true
                    }
                    (list[preIndex] as? TitleBean_Group)?.let {
                        // Redraws only when the title's state actually flips, so toggling an entry
                        // in a partly checked group does not refresh the list.
                        if (preCheck != it.isCheck) {
                            it.isCheck = preCheck
                            notifyDataSetChanged()
                        }
                    }
                }
            })
        }

    }

    override fun getItemCount() = list.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager

        if (layoutManager is GridLayoutManager) {

            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // With a span count of 4, a title row takes all 4 cells and each video entry
                    // takes 1, so entries sit four to a row under their title.
                    return when (myGetItemViewType(position)) {
                        ViewType.TITLE_TYPE -> layoutManager.getSpanCount()
                        ViewType.ITEM_TYPE -> 1
                    }
                }
            }
        }
    }
}
