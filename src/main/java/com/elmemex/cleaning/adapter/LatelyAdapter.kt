/*
 * Shows files grouped by a day key and then by file type, flattening the nested map into one
 * RecyclerView list. getItemCount and getItem walk the same nested structure, with one extra row
 * after each type list. As a side effect, getItem records the day key, type key and list index of
 * the element it finds. onBindViewHolder copies these at once and passes them to onGroupItemCheck
 * when a check view is tapped. getItemViewType turns each element's class into an int that picks a
 * layout and, in a GridLayoutManager, a span size.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.graphics.Color
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.bean.FileTypeKey
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.MusicBean
import com.elmemex.cleaning.bean.TitleBean_Group

class LatelyAdapter(val context: Context, val map: Map<Int, Map<FileTypeKey, List<Any>>>) :
    RecyclerView.Adapter<RecyclerViewHolder>() {
    var itemOnClick: ItemOnClick<Any>? = null
    /**
     * Types 3, 4 and 5 share one row layout. A type missing from this map, such as the -1 given to
     * null items, gets a plain grey spacer view instead.
     */
    private val typeItemResMap = mapOf(
        1 to R.layout.item_lately_title_clean,
        2 to R.layout.item_pic_clean,
        3 to R.layout.item_late_clean,
        4 to R.layout.item_late_clean,
        5 to R.layout.item_late_clean,
        10 to R.layout.item_more_clean
    )

    /**
     * This calls getItem, so it also overwrites the current day, type and position fields.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is TitleBean_Group -> 1
            is ImageBean -> 2
            is AllFileBean -> 3
            is AppBean -> 4
            is MusicBean -> 5
            else -> -1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerViewHolder {
        val res = typeItemResMap[type]
        return if (res != null) {
            RecyclerViewHolder(LayoutInflater.from(context).inflate(res, parent, false))
        } else {
            val view = View(context)
            // Converts 20dp to pixels for the current display density.
            val height = view.resources.run {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics).toInt()
            }
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            view.setBackgroundColor(Color.parseColor("#FFF6F6F6"))
            view.layoutParams = params
            RecyclerViewHolder(view)
        }
    }

    private var count = 0
    /**
     * Each type list counts its elements plus one extra row, so a day with lists of 3 and 5
     * elements yields 10 rows. The count is rebuilt from the map on every call.
     */
    override fun getItemCount(): Int {
        count = 0
        map.forEach { (_, childMap) ->
            childMap.forEach { (_, childList) ->
                count += childList.size + 1
            }
        }
        return count
    }

    /**
     * 当前item 的 日期 key
     */
    private var currentDayKey: Int? = null

    /**
     * 当前item 的 文件类型
     */
    private var currentFileTypeKey: FileTypeKey? = null

    /**
     * 当前item 的 position
     */
    private var currentPos: Int? = null


    /*每次获取item时，使用此函数
    * */
    private fun getItem(position: Int): Any? {
        // These are cleared first so that a position matching no element leaves them null.
        currentPos = null
        currentFileTypeKey = null
        currentDayKey = null
        // Days are visited from the largest key to the smallest, and within a day the type keys go
        // by lastModified descending. getItemCount must total the same lists for positions to line
        // up.
        map.keys.sortedBy { -it }.let { keys ->
            var count = 0
            keys.forEach { date ->
                map[date]?.keys?.sortedBy { -it.lastModified }?.forEach {
                    val size = map[date]?.get(it)?.size
                    if (size != null) {
                        count += (size + 1)
                        if (count > position) {
                            // At this point count ends just past this list's extra row, so the
                            // result is the position's offset from the list's first element. With
                            // a first list of 3, count becomes 4: position 0 gives 0, position 2
                            // gives 2, and position 3 gives 3. Since 3 equals size, it returns
                            // null, so the extra row after each list becomes the spacer.
                            val indexInDetail = position - count + size + 1
                            val list = map[date]?.get(it)
                            if (list != null) {
                                if (indexInDetail < 0 || indexInDetail >= list.size) {
                                    return null
                                }
                                return list[indexInDetail].apply {
                                    currentDayKey = date
                                    currentFileTypeKey = it
                                    currentPos = indexInDetail
                                }
                            }
                            return null
                        }
                    }
                }

            }
        }
        return null
    }


    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val item = getItem(position)
        if (item != null) {
            // These are copied into locals now because any later getItem call, including one from
            // getItemViewType, overwrites the fields before a click happens.
            val dayKey = currentDayKey
            val fileTypeKey = currentFileTypeKey
            val pos = currentPos

            // Each branch binds its row and yields the id of the view that toggles selection.
            val checkViewId = when (item) {
                is TitleBean_Group -> {
                    viewHolder.setText(R.id.title, item.title)
                    viewHolder.setText(R.id.describe, item.describe)
                    viewHolder.setViewSelect(R.id.allChoose, item.isCheck)
                    R.id.allChoose
                }
                is ImageBean -> {
                    viewHolder.setImage(R.id.image, item.absolutePath)
                    viewHolder.setViewSelect(R.id.imageSelect, item.isCheck)
                    R.id.imageSelect
                }
                is AllFileBean -> {
                    viewHolder.setImage(R.id.icon, item.fileIcon)
                    viewHolder.setText(R.id.name, item.fileName)
                    viewHolder.setViewSelect(R.id.check, item.isCheck)
                    R.id.check
                }
                is MusicBean -> {
                    // Music rows reuse the file-style layout and take their icon and name from the
                    // converted AllFileBean.
                    val file = item.toAllFileBean()
                    viewHolder.setImage(R.id.icon, file.fileIcon)
                    viewHolder.setText(R.id.name, file.fileName)
                    viewHolder.setViewSelect(R.id.check, item.isCheck)
                    R.id.check
                }
                is AppBean -> {
                    if (item.iconBitmap != null) {
                        viewHolder.setImage(R.id.icon, item.iconBitmap!!)
                    } else {
                        viewHolder.setImage(R.id.icon, R.drawable.ic_apk_no_icon)
                    }
                    viewHolder.setText(R.id.name, item.label)
                    if (item.versionName != null) {
                        viewHolder.setText(R.id.describe, item.versionName!!)
                    } else {
                        // Without a version name, the describe line shows whether the app is
                        // installed.
                        viewHolder.setText(R.id.describe, if (item.isInstall) "已安装" else "未安装")
                    }
                    viewHolder.setViewSelect(R.id.check, item.isCheck)
                    R.id.check
                }
                else -> -1
            }
            // checkViewId is -1 only for unmatched types, which get no listeners.
            if (checkViewId != -1 && itemOnClick != null) {
                viewHolder.itemView.setOnClickListener {
                    // Row taps are passed on only for FileBean items.
                    if (item is FileBean) {
                        itemOnClick?.onMyClick(it, item)
                    }
                }
                viewHolder.getView<View>(checkViewId).setOnClickListener {
                    // Only the view's selected state is flipped here and the bean is not modified.
                    // The listener receives the day key, type key, index within the type list and
                    // the new state, but only when getItem had set all three keys.
                    it.isSelected = !it.isSelected
                    itemOnClick?.run {
                        if (dayKey != null && fileTypeKey != null && pos != null) {
                            onGroupItemCheck(dayKey, fileTypeKey, pos, it.isSelected)
                        }
                    }
                }
            }
        }
    }

    private var layoutManager: RecyclerView.LayoutManager? = null
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            (layoutManager as GridLayoutManager).spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    // Image rows take 2 spans, while titles, file rows, app rows and spacers take
                    // 6.
                    override fun getSpanSize(position: Int): Int {
                        return when (getItemViewType(position)) {
                            1 -> 6
                            2 -> 2
                            else -> 6
                        }
                    }
                }
        }
    }
}
