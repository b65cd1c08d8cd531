package com.elmemex.cleaning

import android.os.Environment
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.utils.SimilarPhoto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Real pixels (native graphics), decoded on the test's own thread only. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimilarPhotoTest {

    /** A horizontal grey ramp, rising or falling, with a little noise. */
    private fun picture(name: String, rising: Boolean, noise: Int) = File(Environment.getExternalStorageDirectory(), name).apply {
        val image = BufferedImage(90, 80, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 90) for (y in 0 until 80) {
            val v = ((if (rising) x else 89 - x) * 2 + (x * y * 7 + noise) % (noise + 1)).coerceIn(0, 255)
            image.setRGB(x, y, v * 0x10101)
        }
        ImageIO.write(image, "png", this)
    }

    @Test
    fun picturesThatLookAlikeMakeOneGroupAndOthersNone() {
        val alike1 = picture("p1.png", true, 0)
        val alike2 = picture("p2.png", true, 9)
        val unlike = picture("p3.png", false, 0)
        val groups = SimilarPhoto.find(RuntimeEnvironment.getApplication(), listOf(alike1, unlike, alike2).map { ImageBean(it) })
        assertEquals(listOf(listOf(alike1.path, alike2.path)), groups.map { g -> g.photos!!.map { it.absolutePath } })
    }
}
