/*
 * Collects the files found for one path and description and keeps a running total of their
 * lengths. Adds and copies lock on the list itself, and getFiles returns a snapshot.
 */
package com.elmemex.cleaning.bean

import com.elmemex.cleaning.filevisit.FileR

data class GarbageItemBean(val path: String, val des: String) {
    var fileLength = 0L
        private set

    private val fileList: ArrayList<FileR> by lazy { ArrayList<FileR>() }

    /**
     * The length is counted only when add reports that the list changed, so fileLength tracks what
     * was stored.
     */
    fun addFile(file: FileR) = synchronized(fileList) {
        fileList.add(file).apply {
            if (this) fileLength += file.length()
        }
    }

    fun getFiles() = synchronized(fileList) {
        fileList.toList()
    }
}
