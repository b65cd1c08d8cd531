package com.elmemex.cleaning.bean

class MusicBean : FileBean() {
    var size: Long? = null
    var title: String? = null

    fun toAllFileBean() = AllFileBean().also {
        it.absolutePath = absolutePath
        it.fileName = title ?: it.fileName
        it.fileSize = size ?: fileSize
        it.fileLastModified = fileLastModified
        it.isCheck = isCheck
    }
}
