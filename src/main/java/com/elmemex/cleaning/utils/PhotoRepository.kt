/*
 * Walks all of external storage top-down on the calling thread and returns each file whose
 * lower-cased extension is in PICTURE_FORMAT as an ImageBean.
 */
package com.elmemex.cleaning.utils

import android.content.Context
import android.os.Environment
import com.elmemex.cleaning.bean.ImageBean

/**
 * The pictures on the device's storage.
 */
object PhotoRepository {

    fun getPhoto(context: Context): List<ImageBean> =
        Environment.getExternalStorageDirectory().walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in Constant.PICTURE_FORMAT }
            .map { ImageBean(it) }
            .toList()
}
