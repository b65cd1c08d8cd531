package com.elmemex.cleaning.bean

import android.graphics.Bitmap
import java.io.File

/**
 * A picture or video; group is the month key year * 12 + month.
 */
class ImageBean() : FileBean() {
    var group = 0
    /** Lower-case extension, without the dot. */
    var format: String? = null
    var isShow = true
    var bitmap: Bitmap? = null

    constructor(file: File) : this() {
        absolutePath = file.absolutePath
        fileSize = file.length()
        fileLastModified = file.lastModified()
        format = file.extension.lowercase()
        group = year * 12 + month
    }
}
