/*
 * Binds BaseSectionAdapter2 to plain SectionData groups, copying the given list into a new
 * ArrayList and narrowing the listener types.
 */
package com.elmemex.base.baseclass

/**
 * A BaseSectionAdapter2 on plain SectionData groups.
 */
abstract class BaseSectionAdapter<H, I>(data: List<SectionData<H, I>>) :
    BaseSectionAdapter2<H, I, SectionData<H, I>>(ArrayList(data)) {

    interface ItemSelectListener<H, I> : ItemSelectListener2<H, I, SectionData<H, I>>

    interface AllChooserListener : BaseSectionAdapter2.AllChooserListener

    var itemSelectListener: ItemSelectListener<H, I>? = null
}
