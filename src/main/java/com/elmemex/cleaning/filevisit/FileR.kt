package com.elmemex.cleaning.filevisit

import java.io.File

/**
 * The file of the scans: a File whose listing gives FileRs. Callers hand it the nullable paths of
 * the beans; a null path fails as File's does.
 */
class FileR(path: String?) : File(path!!) {
    override fun listFiles(): Array<FileR>? = list()?.map { FileR(File(this, it).path) }?.toTypedArray()
}
