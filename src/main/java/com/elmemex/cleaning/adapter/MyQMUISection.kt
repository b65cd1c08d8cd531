/*
 * Subclasses QMUISection so that the item list given to the constructor can also be read through
 * the public items property.
 */
package com.elmemex.cleaning.adapter

import com.qmuiteam.qmui.widget.section.QMUISection

@Suppress("UNCHECKED_CAST")
class MyQMUISection<H : QMUISection.Model<H>, T : QMUISection.Model<T>>(header: H, val items: ArrayList<T>) : QMUISection<H, T>(header, items)
