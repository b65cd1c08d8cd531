/*
 * Tests PhotoManagerActivity's two tabs on files written to Robolectric's external storage. The
 * proposal tab scans pictures into age groups, and a picture can be picked once its group header
 * has been clicked open. The picture is deleted only after the device has been signed and granted
 * a trial; before that the clean button opens the membership screen. The other tab lists each
 * folder that holds pictures, with a count that leaves out non-picture files, and opens
 * PhotoActivity on a click.
 */
package com.elmemex.cleaning.ui

import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.AbsPhotoAdapter
import com.elmemex.cleaning.ui.activity.OpeningMemberActivity
import com.elmemex.cleaning.ui.activity.PhotoActivity
import com.elmemex.cleaning.ui.activity.PhotoManagerActivity
import com.elmemex.cleaning.ui.fragment.OtherPhotoManagerFragment
import com.elmemex.cleaning.ui.fragment.ProposalPhotoManagerFragment
import com.elmemex.cleaning.waitFor
import com.norritra.ServerTest
import com.norritra.sign.AccountManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhotoManagerTest : ServerTest() {
    private val root = Environment.getExternalStorageDirectory()

    /**
     * Writes 100 bytes and backdates the modification time. The 1000L makes the product a Long:
     * for 400 days, 400 * 24 * 3600 = 34,560,000 as an Int, which then becomes 34,560,000,000 ms
     * as a Long.
     */
    private fun file(path: String, daysOld: Int) = File(root, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(100))
        setLastModified(System.currentTimeMillis() - daysOld * 24 * 3600 * 1000L)
    }

    /**
     * View holders exist only after a measure and layout pass, so every lookup by adapter position
     * goes through this first.
     */
    private fun RecyclerView.laidOut() = apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }

    @Test
    fun myAlbumGroupsPicturesByAgeAndDeletesTheSelectedOnesForVipOnly() {
        val today = file("DCIM/Camera/a.jpg", 0)
        val week = file("DCIM/Camera/b.jpg", 10)
        val week2 = file("DCIM/Camera/c.png", 10)
        // This is not a picture; it proves the scan skips it, yet it still counts in the file
        // total checked below.
        file("DCIM/Camera/note.txt", 10)
        file("DCIM/Camera/d.jpg", 60)
        file("Pictures/Screenshots/e.png", 120)
        file("DCIM/Camera/f.jpg", 400)
        val act = Robolectric.buildActivity(PhotoManagerActivity::class.java).setup().get()
        val fragments = act.supportFragmentManager.fragments
        val rv = fragments.filterIsInstance<ProposalPhotoManagerFragment>().single()
            .requireView().requireViewById<RecyclerView>(R.id.tabRecyclerView)
        val adapter = rv.adapter as AbsPhotoAdapter<*>
        waitFor { adapter.isFinished }
        // Six pictures fall into five groups by age. Only the two 10-day-old pictures share a
        // group, and the .txt file is in none.
        assertEquals(mapOf(0 to 1, 1 to 2, 2 to 1, 3 to 1, 4 to 1), adapter.getData().associate { it.id to it.itemData.size })

        // open the "within a month" group and select one of its two pictures
        val group = adapter.getData().single { it.id == 1 }
        // Clicking the header unfolds the group, which puts its first picture at groupPosition +
        // 1.
        rv.laidOut().findViewHolderForAdapterPosition(group.groupPosition)!!.itemView.performClick()
        waitFor { true }
        rv.laidOut().findViewHolderForAdapterPosition(group.groupPosition + 1)!!.itemView.requireViewById<View>(R.id.imageSelect).performClick()
        // The unfolded group lists its pictures in items order, so the selected one is the group's
        // first item, whichever of the two that is.
        val chosen = if (group.items.first().absolutePath == week.absolutePath) week else week2
        val clean = act.requireViewById<TextView>(R.id.tabClean)
        assertTrue(clean.text.contains("1个文件"))

        clean.performClick()
        // Without a trial or membership, the clean click leads to OpeningMemberActivity and
        // deletes nothing.
        assertEquals(OpeningMemberActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        waitFor { true }
        assertTrue(chosen.exists())

        // The device id is set before deviceSign, and tryTrial must report success for the second
        // clean to go ahead.
        Settings.System.putString(act.contentResolver, Settings.Secure.ANDROID_ID, "device-5")
        assertTrue(runBlocking { AccountManager.deviceSign(act) }.isSuccess)
        AccountManager.tryTrial { ok, _ -> assertTrue(ok) }
        clean.performClick()
        waitFor { !chosen.exists() && group.items.size == 1 }
        assertTrue(today.exists() && (if (chosen == week) week2 else week).exists())
        // Seven files were written and one was deleted, so six remain, the .txt file included.
        assertEquals(6, root.walk().count { it.isFile })
        // With no selection left, the clean button is hidden.
        assertEquals(View.GONE, clean.visibility)
    }

    @Test
    fun otherAlbumListsThePictureFoldersAndOpensOne() {
        file("Pictures/p.jpg", 1)
        file("Pictures/q.jpg", 1)
        // This file is left out of the count checked below, which covers the two pictures only.
        file("Pictures/r.txt", 1)
        val act = Robolectric.buildActivity(PhotoManagerActivity::class.java).setup().get()
        val other = act.supportFragmentManager.fragments.filterIsInstance<OtherPhotoManagerFragment>().single()
        val rows = other.requireView().requireViewById<LinearLayout>(R.id.contentView)
        // the scan runs on the main thread and pauses between rounds, so the clock must move
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); rows.childCount == 1 }
        val row = rows.getChildAt(0)
        assertEquals("图片", row.requireViewById<TextView>(R.id.photoItemName).text)
        assertEquals("2张", row.requireViewById<TextView>(R.id.photoItemCount).text)
        row.performClick()
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, intent.component!!.className)
        // The folder is passed by absolute path under the path_key extra.
        assertEquals(File(root, "Pictures").absolutePath, intent.getStringExtra("path_key"))
    }
}
