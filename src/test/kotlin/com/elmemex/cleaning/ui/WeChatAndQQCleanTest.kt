/*
 * Tests WeChatAndQQCleanActivity and its picture screen on backdated files in external storage.
 * The activity scans the chosen app's folders into an ordered map of categories, each with a title
 * and a total byte size, and several folders can feed one category. Selected categories are
 * cleaned only for a VIP user, after the confirmation dialog, and their size then drops to zero. A
 * picture category opens WeAndQQPicActivity, which sorts pictures into three age sections with
 * folding headers and deletes the selected pictures under the same VIP check. The @After hook
 * signs the user out so that a VIP sign-in does not carry into the next test.
 */
package com.elmemex.cleaning.ui

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.BaseConstant
import com.elmemex.cleaning.R
import com.elmemex.cleaning.confirmDialog
import com.elmemex.cleaning.row
import com.elmemex.cleaning.signInVip
import com.elmemex.cleaning.waitFor
import com.elmemex.cleaning.ui.activity.OpeningMemberActivity
import com.elmemex.cleaning.ui.activity.WeAndQQPicActivity
import com.elmemex.cleaning.ui.activity.WeChatAndQQCleanActivity
import com.norritra.sign.AccountManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WeChatAndQQCleanTest {
    private val root = Environment.getExternalStorageDirectory()
    /**
     * One day is 86,400,000 ms, held as a Long so that day counts multiply without Int overflow.
     * For example, 200 days gives 17,280,000,000 ms, which is past the Int range.
     */
    private val day = 24 * 3600 * 1000L

    /**
     * Writes exactly size bytes so each category's total can be summed, and backdates the file by
     * daysOld days.
     */
    private fun file(path: String, daysOld: Int = 1, size: Int = 10) = File(root, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(size))
        setLastModified(System.currentTimeMillis() - daysOld * day)
    }

    @After
    fun logout() { AccountManager.userInfoData.value = null }

    /** Starts the clean screen as CleanFragment2's tile does and waits for its scan. */
    private fun cleanScreen(app: String): WeChatAndQQCleanActivity {
        // Started with the same Intent shape CleanFragment2's tile uses, with KEY choosing the
        // app.
        val act = Robolectric.buildActivity(WeChatAndQQCleanActivity::class.java,
            Intent(BaseConstant.application, WeChatAndQQCleanActivity::class.java)
                .putExtra(WeChatAndQQCleanActivity.KEY, app)).setup().get()
        // The scan is asynchronous, so both the category map and the list rows must be ready.
        waitFor { act.map.isNotEmpty() && act.requireViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount > 0 }
        return act
    }

    /**
     * Pairs each category title with its byte total, in map order.
     */
    private fun WeChatAndQQCleanActivity.sizes() = map.values.map { it.title to it.fileTotalSize }

    @Test
    fun weChatCleanScansItsFoldersIntoCategoriesAndCleansTheSelectedOnes() {
        // This folder and the next one feed a single picture category: 100 + 200 = 300 bytes.
        file("Pictures/WeiXin/a.jpg", size = 100)
        file("tencent/MicroMsg/WeiXin/b.jpg", size = 200)
        file("tencent/MicroMsg/sns/c", size = 30)
        file("tencent/MicroMsg/emoji/d", size = 4)
        val video = file("tencent/MicroMsg/video/e.mp4", size = 5000)
        file("tencent/MicroMsg/voice2/f.amr", size = 6)
        file("tencent/MicroMsg/Download/g.pdf", size = 7)
        // This is a QQ folder, which must not appear in the WeChat totals.
        file("Tencent/QQ_Video/q.mp4", size = 8)

        val act = cleanScreen(WeChatAndQQCleanActivity.WE_CHAT)
        assertEquals(listOf("聊天图片" to 300L, "朋友圈图片" to 30L, "表情" to 4L, "视频" to 5000L,
            "语音" to 6L, "接收的文件" to 7L), act.sizes())

        val list = act.requireViewById<RecyclerView>(R.id.recyclerView)
        // Row 3 is the video category, matching map key 3 used below.
        assertEquals("视频", list.row(3).findViewById<TextView>(R.id.title)!!.text)
        // selectRoot selects the whole category.
        list.row(3).requireViewById<View>(R.id.selectRoot).performClick()
        // cleaning takes the VIP check: a non-VIP user is sent to the membership screen
        act.requireViewById<View>(R.id.clean).performClick()
        assertEquals(OpeningMemberActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // The refusal leaves the files in place.
        assertTrue(video.exists())

        signInVip()
        act.requireViewById<View>(R.id.clean).performClick()
        confirmDialog()
        // The cleaned category stays in the map with a zero total.
        waitFor { act.map[3]!!.fileTotalSize == 0L }
        assertFalse(video.exists())
        assertEquals(listOf(300L, 30L, 4L, 0L, 6L, 7L), act.sizes().map { it.second })
    }

    @Test
    fun qqCleanTakesTheQQFolders() {
        // Two QQ picture folders feed one category, 1 + 2 = 3 bytes, while the WeChat video is
        // ignored.
        file("Tencent/QQ_Images/a.jpg", size = 1)
        file("Tencent/MobileQQ/chatpic/b", size = 2)
        file("Tencent/QQ_Video/c.mp4", size = 40)
        file("Tencent/QQfile_recv/d.doc", size = 500)
        file("tencent/MicroMsg/video/e.mp4", size = 5000)
        assertEquals(listOf("聊天图片" to 3L, "视频" to 40L, "接收的文件" to 500L),
            cleanScreen(WeChatAndQQCleanActivity.QQ).sizes())
    }

    @Test
    fun aPictureCategoryOpensByAgeAndDeletesTheSelectedPicturesForVipOnly() {
        // Ages of 3, 50, 60 and 200 days put one picture in the first section, two in the middle
        // one and one in the last.
        val new = file("Pictures/WeiXin/new.jpg", daysOld = 3)
        val mid = file("Pictures/WeiXin/mid.jpg", daysOld = 50)
        val mid2 = file("tencent/MicroMsg/WeiXin/mid2.jpg", daysOld = 60)
        val old = file("tencent/MicroMsg/WeiXin/old.jpg", daysOld = 200)
        val act = cleanScreen(WeChatAndQQCleanActivity.WE_CHAT)
        val list = act.requireViewById<RecyclerView>(R.id.recyclerView)
        list.row(0).performClick()
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(WeAndQQPicActivity::class.java.name, intent.component!!.className)

        val pics = Robolectric.buildActivity(WeAndQQPicActivity::class.java, intent).setup().get()
        val grid = pics.requireViewById<RecyclerView>(R.id.recyclerView)
        waitFor { grid.adapter!!.itemCount > 0 }
        // three age sections; the last one with pictures (over three months) is unfolded
        assertEquals(listOf("一个月内", "一到三个月前", "三个月以前"),
            listOf(0, 1, 2).map { grid.row(it).findViewById<TextView>(R.id.title)!!.text.toString() })
        // Three headers plus the one picture of the unfolded last section.
        assertEquals(4, grid.adapter!!.itemCount)
        grid.row(1).performClick()
        // unfolded: header 0, header 1, mid, mid2, header 2, old; selected: section 1, less mid
        grid.row(1).requireViewById<View>(R.id.allChoose).performClick()
        // Selecting old and then unselecting it leaves it out, so in the end only mid2 stays
        // selected.
        grid.row(5).requireViewById<View>(R.id.imageSelect).performClick()
        grid.row(5).requireViewById<View>(R.id.imageSelect).performClick()
        grid.row(2).requireViewById<View>(R.id.imageSelect).performClick()

        pics.requireViewById<View>(R.id.clean).performClick()
        // Without VIP, the picture screen also sends the user to the membership screen and deletes
        // nothing.
        assertEquals(OpeningMemberActivity::class.java.name, shadowOf(pics).nextStartedActivity.component!!.className)
        assertTrue(listOf(new, mid, mid2, old).all { it.exists() })

        signInVip()
        pics.requireViewById<View>(R.id.clean).performClick()
        confirmDialog()
        // The six unfolded rows lose mid2, leaving five.
        waitFor { grid.adapter!!.itemCount == 5 }
        assertEquals(listOf(true, true, false, true), listOf(new, mid, mid2, old).map { it.exists() })
    }
}
