package com.elmemex.cleaning.file

/**
 * The kinds of file that FileManager's storage scan reports.
 */
enum class FileType { garbageImage, apk }
