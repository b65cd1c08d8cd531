/*
 * Shows a grouped, checkable file list built from a map of integer group keys to lists that mix
 * TitleBean_Group headers with AllFileBean entries. getItemCount rebuilds per-group size and key
 * tables, and the position lookups walk those tables to turn an adapter position into a group key
 * plus an index in that group's list, highest key first. Attaching to a GridLayoutManager switches
 * items to an image-preview layout and makes headers full width. Check taps update the bean and
 * report the group and index to itemOnClick.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group

class QQAndWeFileFragAdapter(val context: Context, val map: HashMap<Int, ArrayList<Any>>) :
        RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * Running total of all group sizes, recomputed on every getItemCount call.
     */
    private var count: Int = 0
    var itemOnClick: ItemOnClick<Any>? = null
    /**
     * Becomes 1 only in onAttachedToRecyclerView, and is read when item holders are created and
     * bound.
     */
    private var style = 0 //0默认  1图片预览

    private val TITLE_TYPE = 1
    private val ITEM_TYPE = 2

    /**
     * keySize[i] holds the size of the i-th group in ascending key order and keyMap[i] holds its
     * key; only getItemCount fills them, so lookups rely on it having run since the map last
     * changed.
     */
    private val keySize: ArrayList<Int> = ArrayList()
    private var keyMap: HashMap<Int, Int> = hashMapOf()

    override fun getItemViewType(position: Int): Int {
        // Any other row data, including null from an out-of-range position, falls back to
        // ITEM_TYPE.
        return when (getItemData(position)) {
            is AllFileBean -> {
                ITEM_TYPE
            }
            is TitleBean_Group -> {
                TITLE_TYPE
            }
            else -> {
                ITEM_TYPE
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerViewHolder {
        val layoutId = when {
            type == TITLE_TYPE -> {
                R.layout.item_photo_title_clean
            }
            type == ITEM_TYPE -> {
                if (style == 1) {
                    R.layout.item_pic_clean
                } else {
                    R.layout.item_file_clean
                }
            }
            else -> {
                R.layout.item_file_clean
            }
        }
        return RecyclerViewHolder(LayoutInflater.from(context).inflate(layoutId, viewGroup, false))
    }

    override fun getItemCount(): Int {
        count = 0
        var index = 0
        // Stale entries beyond map.size can remain in keySize, but lookups only index below
        // map.size.
        map.keys.toList().sortedBy {
            it
        }.forEach {
            val size = map[it]?.size ?: 0
            count += size
            if (keySize.size <= index) {
                keySize.add(size)
            } else {
                keySize[index] = size
            }
            keyMap[index] = it
            index++
        }
        return count
    }

    /**
     * Walks groups from the largest key down, subtracting sizes until pos goes negative, then adds
     * that group's size back. Example: key 1 with 3 items, key 2 with 2: position 3 gives 3−2=1,
     * then 1−3=−2, stopping at key 1, and −2+3=1 selects map[1][1].
     */
    private fun getItemData(position: Int): Any? {
        var pos = position
        var group = 0
        val size = map.size
        var groupIndex = -1
        for (i in 0 until size) {
            pos -= keySize[map.size - i - 1]
            if (pos < 0) {
                group = keyMap[map.size - i - 1] ?: 0
                groupIndex = i
                break
            }
        }
        // position lies beyond every group
        if (groupIndex < 0) {
            return null
        }
        pos += keySize[map.size - groupIndex - 1]
        // An index outside the group's list is caught and turns into null.
        try {
            val children = map[group]
            return children?.get(pos)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Uses the same walk as getItemData but returns the group key and in-group index under the
     * caller's key names; past the last group, the group is null and pos is 0.
     */
    private fun getItemGroupAndPos(position: Int,groupKey:String,posKey:String): Map<String, Int?> {
        var pos = position
        var group: Int? = null
        var groupIndex = -1
        val size = map.size
        for (i in 0 until size) {
            pos -= keySize[map.size - i - 1]
            if (pos < 0) {
                group = keyMap[map.size - i - 1] ?: 0
                groupIndex = i
                break
            }
        }
        if (groupIndex >= 0) {
            pos += keySize[map.size - groupIndex - 1]
        } else {
            pos = 0
        }
        return mapOf( groupKey to group,posKey to pos)
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {

        // Positions with no data are left unbound.
        val data = getItemData(position) ?: return
        val type = getItemViewType(position)
        viewHolder.run {
            when (type) {
                TITLE_TYPE -> {
                    val bean = data as? TitleBean_Group ?: return@run
                    setText(R.id.title, bean.title)

                    setImageSelect(R.id.allChoose, bean.isCheck)
                    getView<ImageView>(R.id.allChoose).setOnClickListener {
                        // The view's selected state is flipped first and then copied into the
                        // bean, so a later rebind shows the same state.
                        it.isSelected = !it.isSelected
                        bean.isCheck = it.isSelected
                        val group = getItemGroupAndPos(position,"group","pos")["group"]
                        if (itemOnClick != null && group != null) {
                            itemOnClick?.onGroupTitleCheck(group, it.isSelected)
                        }
                    }
                }
                ITEM_TYPE -> {
                    val fileBean = data as? AllFileBean ?: return@run
                    // The preview layout loads absolutePath with ic_pic_manage as placeholder and
                    // error image and uses imageSelect as its check view; the list layout fills
                    // icon, name, size and date and uses fileCheck.
                    val viewId = if (style == 1) {
                        options.error(R.drawable.ic_pic_manage)
                                .placeholder(R.drawable.ic_pic_manage)
                                .fitCenter()
                                .centerCrop()
                        setImageSelect(R.id.imageSelect, fileBean.isCheck)
                        setImage(R.id.image, fileBean.absolutePath ?: "")
                        R.id.imageSelect
                    } else {
                        setImage(R.id.fileIcon, fileBean.fileIcon)
                        setText(R.id.fileName, fileBean.fileName)
                        setText(R.id.fileSize, fileBean.fileSizeString)
                        setText(R.id.fileDate, fileBean.fileDate)

                        setImageSelect(R.id.fileCheck, fileBean.isCheck)
                        R.id.fileCheck
                    }
                    getView<ImageView>(viewId).setOnClickListener {
                        it.isSelected = !it.isSelected
                        fileBean.isCheck = it.isSelected
                        // The position captured at bind is mapped back to the group key and the
                        // index inside that group's list.
                        val group = getItemGroupAndPos(position,"group","pos")["group"]
                        val pos = getItemGroupAndPos(position,"group","pos")["pos"]
                        if (itemOnClick != null && group != null && pos != null) {
                            itemOnClick?.onGroupItemCheck(group, pos, it.isSelected)
                        }
                    }

                    // Tapping anywhere else on the row reports the bean itself rather than a check
                    // change.
                    itemView.setOnClickListener {
                        itemOnClick?.onMyClick(it, fileBean)
                    }
                }
                else -> {

                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        val layoutManager = recyclerView.layoutManager
        // Other layout managers keep style 0 and the default span lookup.
        if (layoutManager is GridLayoutManager) {
            style = 1
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val type = getItemViewType(position)
                    if (type == ITEM_TYPE) {
                        return 1
                    } else if (type == TITLE_TYPE) {
                        // Headers take every column so each group starts on a new line; all other
                        // rows use one cell.
                        return layoutManager.spanCount
                    }
                    return 1
                }
            }
        }
    }
}
