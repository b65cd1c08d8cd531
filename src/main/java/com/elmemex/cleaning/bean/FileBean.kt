/*
 * Base class for file-like beans: path, size, a check flag and a last-modified time whose setter
 * splits it into local calendar fields.
 */
package com.elmemex.cleaning.bean

import java.io.File
import java.util.Calendar

/**
文件类的基类
 */
open class FileBean {
    var absolutePath:String? = null
    /**
     * Built on first access from absolutePath, so the path must be set first: File(null) throws.
     * Later path changes do not reach it.
     */
    val file by lazy { File(absolutePath) }
    var isCheck = false
    @set:JvmName("setCheckAlias")
    var check by this::isCheck
    var fileSize:Long = 0L
    var fileLastModified = 0L
    set(value) {
        // Fields update only when the value changes, so setting 0 on a new bean leaves year 0 and
        // day 1, not the 1970 epoch date.
        if (field != value){
            field = value
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = value
            year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based: January is 0.
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DATE)
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
            second = calendar.get(Calendar.SECOND)
        }
    }
    var year = 0
        private set
    var month = 0
        private set
    var day = 1
        private set
    var hour = 0
        private set
    var minute = 0
        private set
    var second = 0
        private set
}
