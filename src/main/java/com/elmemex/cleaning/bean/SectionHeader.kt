/*
 * Header row model for a QMUI section list; diffing matches headers by title alone.
 */
package com.elmemex.cleaning.bean

import com.qmuiteam.qmui.widget.section.QMUISection

class SectionHeader : QMUISection.Model<SectionHeader> {
    var title: String? = null
    var isChack = false
    var toggle = false

    override fun cloneForDiff(): SectionHeader {
        return SectionHeader()
    }

    override fun isSameItem(other: SectionHeader?): Boolean {
        return title == other?.title
    }

    /**
     * Always true, so a changed isChack or toggle never counts as changed content here.
     */
    override fun isSameContent(other: SectionHeader?): Boolean {
        return true
    }
}
