/*
 * Checks that SimilarPhoto.find, given beans for three generated pictures, returns one group
 * holding only the two made with true, and no group for the third.
 */
package com.elmemex.cleaning

import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.utils.SimilarPhoto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Real pixels (native graphics), decoded on the test's own thread only. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimilarPhotoTest {
    @Test
    fun picturesThatLookAlikeMakeOneGroupAndOthersNone() {
        val alike1 = picture("p1.png", true, 0)
        val alike2 = picture("p2.png", true, 9)
        val unlike = picture("p3.png", false, 0)
        // The odd picture sits between the alike ones, so the expected result alike1, alike2 shows
        // the group keeps input order and leaves the odd one out.
        val groups = SimilarPhoto.find(RuntimeEnvironment.getApplication(), listOf(alike1, unlike, alike2).map { ImageBean(it) })
        assertEquals(listOf(listOf(alike1.path, alike2.path)), groups.map { g -> g.photos!!.map { it.absolutePath } })
    }
}
