package com.elmemex.cleaning.adapter

import android.view.View
import com.elmemex.cleaning.bean.FileTypeKey

/**
 * The clicks and checks of a list, handed to its screen; each screen overrides those it needs.
 */
interface ItemOnClick<T> {
    fun onMyClick(view: View) {}
    fun onMyClick(view: View, t: T) {}
    fun onCheckItem(t: T, isCheck: Boolean) {}
    fun onCheckItemPos(pos: Int, isCheck: Boolean) {}
    fun onGroupItemCheck(group: Int, position: Int, isCheck: Boolean) {}
    fun onGroupItemCheck(day: Int, fileTypeKey: FileTypeKey, position: Int, isCheck: Boolean) {}
    fun onGroupTitleCheck(pos: Int, isCheck: Boolean) {}
}
