/*
 * Item row model for a QMUI section list that holds one GarbageBean; without an equals override,
 * isSameItem matches only the same instance.
 */
package com.elmemex.cleaning.bean

import com.qmuiteam.qmui.widget.section.QMUISection

class SectionItem : QMUISection.Model<SectionItem> {

    var data: GarbageBean? = null


    override fun cloneForDiff(): SectionItem {
        return SectionItem()
    }

    override fun isSameItem(other: SectionItem?): Boolean {
        return other == this
    }

    override fun isSameContent(other: SectionItem?): Boolean {
        return other?.data == data
    }
}
