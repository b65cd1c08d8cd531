/*
 * Categories of files by kind (picture, video, music, APK, other) and by source.
 */
package com.elmemex.cleaning.bean

enum class FileType{
    picAlbum,picQQ,picWe,picDown,picScreenshots,
    videoAlbum,videoQQ,videoWe,videoDown,
    musicQQ,musicWe,musicDown,
    apkQQ,apkWe,apkDown,
    fileQQ,fileWe,fileDown,

}
