package com.elmemex.cleaning.filevisit

import java.io.File

/**
 * The file of the scans: a File whose listing gives FileRs.
 */
class FileR(path: String) : File(path) {
    override fun listFiles(): Array<FileR>? = list()?.map { FileR(File(this, it).path) }?.toTypedArray()
}
