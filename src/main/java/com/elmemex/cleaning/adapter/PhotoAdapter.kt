/*
 * Shows grouped photos in a grid where each group's title row spans the full width and each image
 * takes one column, with groups laid out from the highest map key down. getItemCount flattens the
 * map by recording each group's size and key in sorted order. Every later position lookup walks
 * those records, so RecyclerView must ask for the count before it binds or sizes any row. Checkbox
 * taps report the group's map key, and for images also the index inside that group, through
 * itemOnClick.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group

class PhotoAdapter(val context: Context,
                   val map: HashMap<Int, ArrayList<Any>>) : RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * Receives image taps and checkbox changes; while null, taps only flip the checkbox on screen.
     */
    var itemOnClick: ItemOnClick<Any>? = null
    private val TITLE_TYPE = 1
    private val ITEM_TYPE = 2
    /**
     * Total entries across all groups, recomputed from scratch on every getItemCount call.
     */
    private var count = 0
    private val keySize = ArrayList<Int>()//保存每组的数据大小，就不用再去遍历了
    /**
     * Maps a sorted index to the map key at that rank; slots beyond the current map.size may
     * linger here and in keySize, but lookups never read them.
     */
    private var keyMap = HashMap<Int, Int>()
    /**
     * Cleared at the start of each bind and set once a row is filled; the checkbox listeners
     * report only when it is true at click time.
     */
    private var isBound = false

    override fun getItemViewType(position: Int): Int {
        // Anything that is neither an image nor a title, including a position that resolves to
        // null, is treated as an image cell.
        return when (getItemData(position)) {
            is ImageBean -> ITEM_TYPE
            is TitleBean_Group -> TITLE_TYPE
            else -> ITEM_TYPE
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerViewHolder {
        val layoutId = when (type) {
            TITLE_TYPE -> R.layout.item_photo_title_clean
            ITEM_TYPE -> R.layout.item_pic_clean
            else -> R.layout.item_pic_clean
        }
        val view = LayoutInflater.from(context).inflate(layoutId, viewGroup, false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount(): Int {
        count = 0
        // Sorting makes index 0 the smallest key; the lookups walk these records from the last
        // index, so the largest key's group is shown first.
        map.keys.sortedBy { it }.forEachIndexed { index, i ->
            val groupSize = map[i]?.size ?: 0
            count += groupSize
            // keySize only grows: existing slots are overwritten, and a slot is added only when
            // there are more groups than before.
            if (keySize.size <= index) {
                keySize.add(groupSize)
            } else {
                keySize[index] = groupSize
            }
            keyMap[index] = i
        }
        return count
    }

    /**
     * Subtracts group sizes from the largest key downward until the position goes negative, then
     * adds that group's size back to get the index inside it. With keys 1 and 2 of sizes 3 and 2,
     * position 0 gives -2, so group 2 index 0, and position 2 gives 0 then -3, so group 1 index 0.
     * A position past the total, or a failed read, gives null.
     */
    private fun getItemData(position: Int): Any? {
        //尝试获取数据
        //获取当前数据属于哪组哪个数据
        var pos = position
        (0 until map.size).forEach {
            pos -= keySize[map.size - it - 1]
            if (pos < 0) {
                return try {
                    map[keyMap[map.size - it - 1] ?: 0]?.get(pos + keySize[map.size - it - 1])
                } catch (e: Exception) {
                    null
                }
            }
        }
        return null
    }

    /**
     * Does the same walk as getItemData but returns the group key and in-group index under the
     * caller's names; past the end the group is null and the index is 0.
     */
    private fun getItemGroupAndPos(position: Int, groupKey: String, positionKey: String): Map<String, Int?> {
        //获取当前数据属于哪组哪个数据
        var pos = position
        var group: Int? = null
        (0 until map.size).forEach {
            pos -= keySize[map.size - it - 1]
            if (pos < 0) {
                group = keyMap[map.size - it - 1] ?: 0
                return mapOf(groupKey to group, positionKey to (pos + keySize[map.size - it - 1]))
            }
        }
        return mapOf(groupKey to group, positionKey to 0)
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        isBound = false
        // A position that resolves to nothing leaves the holder as it was.
        val item = getItemData(position) ?: return
        when (getItemViewType(position)) {
            TITLE_TYPE -> {
                val data = item as? TitleBean_Group ?: return
                viewHolder.setText(R.id.title, data.title)
                viewHolder.setImageSelect(R.id.allChoose, data.isCheck)
                isBound = true
                viewHolder.getView<ImageView>(R.id.allChoose).setOnClickListener {
                    it.isSelected = !it.isSelected
                    // The position captured at bind time is resolved again on tap, against the
                    // sizes recorded by the latest getItemCount.
                    val group = getItemGroupAndPos(position, "group", "pos")["group"]
                    if (isBound && itemOnClick != null && group != null) {
                        // Reports the group's map key, not its sorted index.
                        itemOnClick?.onGroupTitleCheck(group
                                , it.isSelected)
                    }
                }
            }
            ITEM_TYPE -> {
                val data = item as? ImageBean ?: return
                viewHolder.setImageSelect(R.id.imageSelect, data.isCheck)
                viewHolder.setImage(R.id.image, data.absolutePath ?: "")

                isBound = true
                viewHolder.getView<ImageView>(R.id.imageSelect).setOnClickListener {
                    it.isSelected = !it.isSelected
                    // This local name hides the adapter's map inside the listener.
                    val map = getItemGroupAndPos(position, "group", "pos")
                    val group = map["group"]
                    val pos = map["pos"]
                    if (isBound && itemOnClick != null && group != null && pos != null) {
                        itemOnClick?.onGroupItemCheck(group
                                , pos
                                , it.isSelected)
                    }
                }
                // A tap elsewhere on the cell passes the image bean itself to the callback.
                viewHolder.itemView.setOnClickListener {
                    itemOnClick?.onMyClick(it, data)
                }
            }
        }
    }

    /**
     * 每行占满
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            // Replaces any existing span lookup so title rows fill the row and images take one
            // column each.
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val itemType = getItemViewType(position)
                    //这里，根据条目类型来判断一行占几个，
                    //如果是长条目，占满勒个屏幕宽度，否则，一行占1个
                    return if (itemType == ITEM_TYPE) {
                        1
                    } else {
                        if (itemType == TITLE_TYPE) manager.spanCount else 1
                    }
                }
            }
        }
    }
}
