/*
 * Recursively collects the files under one root path, filtered by suffix include and exclude
 * lists, and tells registered listeners about each match as it is found. Instances come only from
 * Builder, which sets filters and listeners before builder() returns the object. init() then walks
 * the tree, and getFiles() drops entries no longer on disk before returning the internal list.
 */
package com.elmemex.cleaning.file_manager

import java.io.File

class PathFile private constructor(val filePath: String) {

    /**
     * 文件后缀名，如 ”txt“
     *
     * 文件后缀名不能带点
     */
    var fileSuffix: List<String>? = null
    /**
     * 排除文件后缀名
     */
    var exceptionFileSuffix: List<String>? = null
    /**
     * 子文件列表
     */
    private val childFile: ArrayList<File> by lazy {
        ArrayList<File>()
    }
    /**
     * 新文件提醒监听
     */
    private val nextFileListener: HashSet<OnNextFile> by lazy {
        HashSet<OnNextFile>()
    }

    /**
     * 新文件提醒监听
     */
    interface OnNextFile {
        fun onNext(file: File)
    }

    fun init() {
        // Walks only while the list is empty, so later calls do nothing unless the first walk
        // matched no file; filters changed afterwards are not applied.
        if (childFile.isNotEmpty())
            return
        findFile(File(filePath))
    }

    /**
     * 新文件提醒
     */
    fun addOnNextFileListener(onNextFile: OnNextFile) {
        nextFileListener.add(onNextFile)
    }

    /**
     * 获取子文件集合
     */
    fun getFiles(): List<File> {
        // Iterates backwards so removeAt does not shift indices still to be checked; callers
        // receive the mutable backing list itself.
        for (i in childFile.size - 1 downTo 0) {
            val file = childFile[i]
            if (!file.exists()) {
                childFile.removeAt(i)
            }
        }
        return childFile
    }

    /**
     * 遍历文件
     */
    private fun findFile(file: File) {
        if (!file.exists()) return
        // listFiles() is null for unreadable directories and plain files
        val files = file.listFiles() ?: return
        for (child in files) {
            if (child.isFile) {
                // With no dot the whole name becomes the suffix, so "README" gives "README", while
                // "a.tar.gz" gives "gz".
                val suffix = child.name.substringAfterLast(".")
                // A null include list accepts every suffix and a null exclude list rejects none;
                // if both lists hold a suffix, exclusion wins.
                if (fileSuffix == null || fileSuffix!!.contains(suffix)) {
                    if (exceptionFileSuffix == null || !exceptionFileSuffix!!.contains(
                            suffix
                        )
                    ) {
                        childFile.add(child)
                        // Listeners run on the thread that called init, after the file is already
                        // in the list.
                        for (onNextFile in this.nextFileListener) {
                            onNextFile.onNext(child)
                        }
                    }
                }
            } else if (child.isDirectory) {
                findFile(child)
            }
        }
    }

    class Builder(filePath: String) {

        private val pathFile = PathFile(filePath)

        /**
         * 设置文件类型
         */
        fun setFileSuffix(fileSuffix: List<String>): Builder {
            pathFile.fileSuffix = fileSuffix
            return this
        }

        /**
         * 设置排除文件类型
         */
        fun setExceptionFileSuffix(exceptionFileSuffix: List<String>): Builder {
            pathFile.exceptionFileSuffix = exceptionFileSuffix
            return this
        }

        /**
         * 新文件提醒
         */
        fun addOnNextListener(onNextFile: OnNextFile): Builder {
            pathFile.addOnNextFileListener(onNextFile)
            return this
        }

        fun builder(): PathFile {
            return pathFile
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is PathFile) return false
        if (other.filePath != filePath) return false
        // A null list differs from an empty one because their sizes are null and 0; equal sizes
        // plus containsAll ignore order, so ["a","b"] equals ["b","a"].
        if (other.fileSuffix?.size != fileSuffix?.size) return false
        if (other.fileSuffix != null && fileSuffix != null) {
            if (!fileSuffix!!.containsAll(other.fileSuffix!!))
                return false
        }
        if (other.exceptionFileSuffix?.size != exceptionFileSuffix?.size)
            return false
        if (other.exceptionFileSuffix != null && exceptionFileSuffix != null) {
            if (!exceptionFileSuffix!!.containsAll(other.exceptionFileSuffix!!))
                return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Uses only the path and the list sizes, so objects that equals treats as equal get the
        // same hash.
        return (filePath.hashCode() * 31 + (fileSuffix?.size?.hashCode() ?: 0)) * 31 + (exceptionFileSuffix?.size?.hashCode()
            ?: 0)
    }
}
