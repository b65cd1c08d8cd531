package com.elmemex.cleaning.utils

import android.os.Environment
import com.elmemex.base.BaseConstant
import com.elmemex.cleaning.R

/**
 * File formats (lower-case extensions) and the folders the scans look at, under the external
 * storage.
 */
object Constant {
    private val root: String get() = Environment.getExternalStorageDirectory().absolutePath

    val PICTURE_FORMAT = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
    val VIDEO_FORMAT = listOf("mp4", "3gp", "avi", "mkv", "mov", "flv", "wmv")
    val MUSIC_FORMAT = listOf("mp3", "amr", "wav", "aac", "flac", "ogg", "m4a")
    val DOC_FORMAT = listOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt")

    val CAMERA get() = "$root/DCIM/Camera"
    val SCREENSHOTS_PHOTO get() = "$root/Pictures/Screenshots"
    val DOWNLOAD get() = "$root/Download"

    /** Other picture folders: path to title. */
    val otherPicture get() = listOf("$root/Pictures" to "图片", DOWNLOAD to "下载", "$root/DCIM" to "相册")

    val QQ_PHOTO get() = "$root/Tencent/QQ_Images"
    val QQ_CHAT_PIC get() = "$root/Tencent/MobileQQ/chatpic"
    val QQ_VIDEO get() = "$root/Tencent/QQ_Video"
    val QQ_File get() = "$root/Tencent/QQfile_recv"
    val QQ_T_FILE get() = QQ_File

    private val weChat get() = "$root/tencent/MicroMsg"
    val WE_CHAT_PIC get() = listOf("$root/Pictures/WeiXin", "$weChat/WeiXin")
    val WE_FRIEND get() = listOf("$weChat/sns")
    val WE_ENOJI get() = listOf("$weChat/emoji")
    val WE_VIDEO get() = listOf("$weChat/video")
    val WE_YUYIN get() = listOf("$weChat/voice2")
    val WE_FILE get() = "$weChat/Download"

    /** Log and cache folders of apps: package name to path; all files below are garbage. */
    val appGarbage
        get() = listOf(
            "com.tencent.mm" to "$weChat/xlog",
            "com.tencent.mm" to "$weChat/CheckResUpdate",
            "com.tencent.mobileqq" to "$root/Tencent/MobileQQ/log",
            "com.tencent.mobileqq" to "$root/Tencent/MobileQQ/diskcache",
            "com.sina.weibo" to "$root/sina/weibo/.log"
        )

    /** Garbage folders on the storage: title to path; titles with the AD word are ad garbage. */
    val homeGarbage: List<Pair<String, String>>
        get() {
            val res = BaseConstant.application.resources
            return listOf(
                res.getString(R.string.AD) + res.getString(R.string.garbage_cache) to "$root/.ad",
                res.getString(R.string.AD) + res.getString(R.string.garbage_cache) to "$root/Download/.ad",
                res.getString(R.string.garbage_log) to "$root/log",
                res.getString(R.string.garbage_temp) to "$root/.tmp"
            )
        }

    /** Extensions of files that are garbage wherever they lie. */
    val clearType = listOf("log", "tmp", "temp", "bak", "dmp")
}
