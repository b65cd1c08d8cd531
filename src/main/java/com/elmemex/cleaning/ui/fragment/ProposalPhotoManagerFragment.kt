/*
 * Points AbsPhotoFragment at the camera and screenshot folders and keeps each file whose
 * lower-cased extension is in PICTURE_FORMAT as an AllFileBean. Other files give null. onComplete
 * marks the adapter finished on the UI thread.
 */
package com.elmemex.cleaning.ui.fragment

import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.utils.Constant

/** PhotoManagerActivity's "my album" tab: the camera and screenshot pictures by age. */
class ProposalPhotoManagerFragment : AbsPhotoFragment<AllFileBean>() {
    override fun getPath() = listOf(Constant.CAMERA, Constant.SCREENSHOTS_PHOTO)

    override fun onNextFile(file: FileR) = if (file.extension.lowercase() !in Constant.PICTURE_FORMAT) null
    else AllFileBean().apply {
        absolutePath = file.absolutePath
        fileName = file.name
        fileSize = file.length()
        fileLastModified = file.lastModified()
    }

    override fun onComplete() {
        activity?.runOnUiThread { adapter.isFinished = true }
    }
}
