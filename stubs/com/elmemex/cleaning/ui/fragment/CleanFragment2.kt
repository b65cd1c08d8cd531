package com.elmemex.cleaning.ui.fragment

import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.utils.MyArrayList

/**
 * Interim stand-in: only the shared list of cache pictures that the photo screens read, until the
 * real CleanFragment2 (src/main/java, the home issue) enters the build; delete this file then.
 */
class CleanFragment2 {
    companion object {
        val garbageImg = MyArrayList<ImageBean>() // 图片垃圾
    }
}
