package com.elmemex.cleaning.bean

/**
 * A map key for one kind of file of one day; equal only to itself.
 */
class FileTypeKey {
    var fileType: FileType? = null
    var lastModified = 0L
}
