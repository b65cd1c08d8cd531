/*
 * Checks the short-video clean screen when it is started from a plain Intent. The screen finds
 * files under each ShortVideoType's folder and shows a header for each type that has files,
 * followed by those files. It deletes the chosen files after the dialog and removes the header of
 * any type left empty. Files outside those folders are neither listed nor touched.
 */
package com.elmemex.cleaning.ui

import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.BaseConstant
import com.elmemex.cleaning.R
import com.elmemex.cleaning.confirmDialog
import com.elmemex.cleaning.row
import com.elmemex.cleaning.waitFor
import com.elmemex.cleaning.presenter.ShortVideoActivityP.ShortVideoType
import com.elmemex.cleaning.ui.activity.ShortVideoDesActivity2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShortVideoCleanTest {
    /**
     * Writes a small text file under the type's own folder, creating any subfolders the name
     * needs.
     */
    private fun video(type: ShortVideoType, name: String) =
        File(type.getPath(), name).apply { parentFile!!.mkdirs(); writeText("video $name") }

    @Test
    fun shortVideoFilesAreFoundPerAppAndTheSelectedOnesDeleted() {
        val a = video(ShortVideoType.DOUYIN, "a.mp4")
        // A file in a subfolder and without an extension is still listed.
        val b = video(ShortVideoType.DOUYIN, "sub/b")
        val c = video(ShortVideoType.XIGUA, "c.mp4")
        // This file lies outside every short-video folder, so it must survive the clean.
        File(Environment.getExternalStorageDirectory(), "Movies/other.mp4").apply { parentFile!!.mkdirs(); writeText("x") }

        // as CleanFragment2's shortVideo tile starts it
        val activity = Robolectric.buildActivity(ShortVideoDesActivity2::class.java,
            Intent(BaseConstant.application, ShortVideoDesActivity2::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Two headers plus three files make five rows, and the scan is asynchronous.
        waitFor { list.adapter!!.itemCount == 5 }
        // a header per app with files (Douyin, Xigua), then its files
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.blank)!!.visibility)

        // Row 1 is the first file in the DOUYIN group and row 4 is the only XIGUA file. Which of a
        // and b comes first is not fixed, hence the count check below.
        list.row(1).requireViewById<View>(R.id.choose).performClick()
        list.row(4).requireViewById<View>(R.id.choose).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomButton)!!.visibility)
        activity.findViewById<View>(R.id.clean)!!.performClick()
        confirmDialog()
        // What remains is the DOUYIN header and its one file.
        waitFor { list.adapter!!.itemCount == 2 }

        // one Douyin file and Xigua's only file are deleted; the Xigua group is gone
        assertEquals(1, listOf(a, b).count { it.exists() })
        assertFalse(c.exists())
        assertTrue(File(Environment.getExternalStorageDirectory(), "Movies/other.mp4").exists())
        assertEquals(2, list.adapter!!.itemCount)
    }
}
