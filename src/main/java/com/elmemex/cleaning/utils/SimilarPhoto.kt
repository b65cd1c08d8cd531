package com.elmemex.cleaning.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.PhotoGroup
import java.io.File

/**
 * Groups pictures that look alike, by a difference hash of each picture's content: the picture is
 * shrunk to 9x8 grey values and each bit tells whether a pixel is brighter than its right neighbour.
 */
object SimilarPhoto {

    /** Most differing bits (of 64) between two pictures that still look alike. */
    private const val MAX_DISTANCE = 10

    fun find(context: Context, photos: List<ImageBean>): List<PhotoGroup> {
        val hashed = photos.mapNotNull { photo -> hash(photo.absolutePath)?.let { photo to it } }
        val groups = ArrayList<MutableList<Pair<ImageBean, Long>>>()
        for (item in hashed) {
            val group = groups.firstOrNull { java.lang.Long.bitCount(it[0].second xor item.second) <= MAX_DISTANCE }
            if (group != null) group.add(item) else groups.add(mutableListOf(item))
        }
        return groups.filter { it.size > 1 }.map { g -> PhotoGroup().also { it.photos = g.map { p -> p.first } } }
    }

    private fun hash(path: String?): Long? {
        if (path == null) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        while (bounds.outWidth / (options.inSampleSize * 2) >= 64 && bounds.outHeight / (options.inSampleSize * 2) >= 64) {
            options.inSampleSize *= 2
        }
        val bitmap = decode(path, options) ?: return null
        val small = Bitmap.createScaledBitmap(bitmap, 9, 8, true)
        var hash = 0L
        for (y in 0 until 8) for (x in 0 until 8) {
            hash = hash shl 1
            if (grey(small.getPixel(x, y)) > grey(small.getPixel(x + 1, y))) hash = hash or 1
        }
        if (small != bitmap) small.recycle()
        bitmap.recycle()
        return hash
    }

    private fun decode(path: String, options: BitmapFactory.Options) =
        File(path).inputStream().use { BitmapFactory.decodeStream(it, null, options) }

    private fun grey(color: Int) = ((color shr 16 and 0xff) * 30 + (color shr 8 and 0xff) * 59 + (color and 0xff) * 11) / 100
}
