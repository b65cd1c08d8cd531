/*
 * Extends FileBean with display values for a file or folder in a listing, each worked out lazily
 * from the base path, size and timestamp. fileIcon reads format and isFile, so isFile must be set
 * before the icon is first read.
 */
package com.elmemex.cleaning.bean

import com.elmemex.cleaning.R
import com.elmemex.cleaning.utils.getSizeString
import com.elmemex.cleaning.utils.toDateFormat

class AllFileBean : FileBean() {
    var group:Int? = null
    var format: String? = null
        private set
        get() {
            // Lowercased text after the last dot, e.g. "/sd/a.Tar.GZ" gives "gz". A path with no
            // dot keeps the earlier value, which starts as null.
            if (absolutePath == null) return field
            field = if (absolutePath!!.contains(".")){
                absolutePath!!.substringAfterLast(".").toLowerCase()
            }else{
                field
            }
            return field
        }
    var fileName = "未知"
    var dirCount = 0 //如果是文件夹，下面存在文件的个数
    var isFile = true
    var fileSizeString = "0B"
        private set
        get() {
            // The backing value is never assigned, so each read formats fileSize again.
            return if (field == "0B"){
                fileSize.getSizeString()
            }else{
                field
            }
        }
    var fileIcon = R.mipmap.icon_no
        private set
        get() {
            // A lookup runs only while the value is icon_no. A folder or a known format is cached,
            // while an unknown format keeps icon_no and is looked up again on each read.
            if (field == R.mipmap.icon_no){
                field =  if (!isFile){
                    R.mipmap.icon_wjj
                }else{
                    when(format){
                    "ppt" ->R.mipmap.icon_ppt
                    "doc" ->R.mipmap.icon_doc
                    "xls" ->R.mipmap.icon_xls
                    "pdf" ->R.mipmap.icon_pdf
                    "txt" ->R.mipmap.icon_txt
                    "amr" ->R.mipmap.icon_amr
                    "mp3" ->R.mipmap.icon_mp_iii
                    "mp4" ->R.mipmap.icon_mp_iiii
                    else ->field
                    }
                }
            }
            return field
        }
    var fileDate = "未知"
    private set
    get() {
        // Formatted once fileLastModified is nonzero, then cached. Until then reads return 未知.
        if (fileLastModified != 0L && field == "未知"){
            field = fileLastModified.toDateFormat()
        }
        return field
    }
}
