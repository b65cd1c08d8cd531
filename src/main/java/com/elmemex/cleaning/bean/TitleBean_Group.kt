/*
 * Mutable group header carrying size, count, check and fold state; GROUP_LIST builds one shared
 * instance per UIConst.idToTitle id.
 */
package com.elmemex.cleaning.bean

import android.graphics.drawable.Drawable
import com.elmemex.cleaning.ui.UIConst

class TitleBean_Group {

    /**
     * 图标
     */
    var icon: Int? = null

    /**
     * Icon Drawable
     */
    var iconD: Drawable? = null

    var title = ""

    var itemSize: Long = 0

    var itemCount = 0

    var isCheck = false
    /**
     * Writes to check go to isCheck; the JvmName keeps this setter from clashing with isCheck's
     * own setCheck.
     */
    @set:JvmName("setCheckAlias")
    var check by this::isCheck

    var id = 0

    /**
     * 是否折叠
     */
    var isFold = true

    var describe = ""

    companion object {
        /** The headers of the age groups, by UIConst.idToTitle's group id. */
        val GROUP_LIST = UIConst.idToTitle.associate { (id, title) ->
            id to TitleBean_Group().also { it.id = id; it.title = title }
        }
    }
}
