package com.elmemex.cleaning.adapter

import com.elmemex.cleaning.bean.SizeSectionData
import com.elmemex.cleaning.bean.TitleBean_Group

/** A group of files under an age or month header, with its total size. */
typealias FileSectionData<V> = SizeSectionData<TitleBean_Group, V>
