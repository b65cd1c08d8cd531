package com.elmemex.cleaning.view.spinner

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A drop-down list under a TextView; a click shows the item in the TextView and tells the listener.
 */
class MySpinner(context: Context, private val anchor: TextView, private val data: List<String>) {
    private var onMyClickItem: OnMyClickItem? = null
    private val popupWindow: PopupWindow

    init {
        val listView = ListView(context)
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, data)
        popupWindow = PopupWindow(listView, anchor.width.coerceAtLeast(anchor.resources.displayMetrics.widthPixels / 3),
            ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        listView.setOnItemClickListener { _, _, position, _ ->
            anchor.text = data[position]
            popupWindow.dismiss()
            onMyClickItem?.onClickItenData(position)
        }
    }

    fun setOnMyClickItem(onMyClickItem: OnMyClickItem) {
        this.onMyClickItem = onMyClickItem
    }

    fun showPopupWindow() = popupWindow.showAsDropDown(anchor)

    interface OnMyClickItem {
        fun onClickItenData(index: Int)
    }
}
