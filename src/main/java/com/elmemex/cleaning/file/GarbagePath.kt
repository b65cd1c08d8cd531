package com.elmemex.cleaning.file

import android.os.Environment
import com.elmemex.base.retrofitnet.HttpUtils
import java.io.File

/** The catalogue's entries (Data); property names are the JSON keys, paths are below the external storage. */
data class ApplicationGarbage(val packageName: String, val path: String, val des: String, val appName: String?)

data class ADGarbage(val appName: String, val packageName: String?, val path: String, val des: String)

data class ShortVideoPath(val path: String)

class WeAndQQClean

private var catalog: Data? = null

/**
 * The clean catalogue of the config server (IGarbageFileApi), fetched on first use and kept for the
 * process once it came; a failed fetch gives an empty one and is tried again next time. It blocks,
 * so it is called off the main thread.
 */
@Synchronized
private fun catalog(): Data = catalog ?: try {
    HttpUtils.setServiceForFeisuConfig(IGarbageFileApi::class.java).getAppGarbagePath().blockingFirst().data
} catch (e: Exception) {
    null
}.also { catalog = it } ?: Data()

private fun String.inStorage() = File(Environment.getExternalStorageDirectory(), this).path

/** The apps' cache and log folders; those of apps no longer installed are uninstall residue. */
fun getApplicationGarbagePath() = catalog().ApplicationGarbage.orEmpty().map { it.copy(path = it.path.inStorage()) }

/** The ad folders, by app. */
fun getAdGarbagePaths() = catalog().ADGarbage.orEmpty().map { it.copy(path = it.path.inStorage()) }

/** The short-video apps' folders. */
fun getShortVideoPath() = catalog().ShortVideoPath.orEmpty().map { it.copy(path = it.path.inStorage()) }
