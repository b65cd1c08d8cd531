package com.elmemex.cleaning.bean

import android.graphics.drawable.Drawable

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

    /**
     * Total size of the group's items.
     */
    var itemSize: Long = 0

    var itemCount = 0

    /**
     * Whether the group is selected.
     */
    var isCheck = false

    var id = 0

    /**
     * 是否折叠
     */
    var isFold = true

    var describe = ""

}
