/*
 * Exercises the album and video screens reached from PhotoAndVideoManagerActivity2, the
 * photo-clean screen, and the per-kind PhotoActivity and VideoActivity. The manager lists one row
 * per album, with a cover path filled in asynchronously. A row opens a screen that groups files
 * under one heading per month and keeps the picked files in its stack. That screen deletes them
 * after the dialog is confirmed and drops a heading once its month is empty. The photo-clean
 * screen takes its cache card from the shared CleanFragment2.garbageImg list and fills its
 * similar-photo card on a worker thread. The last test checks that each album and video kind picks
 * up only its own folder.
 */
package com.elmemex.cleaning.ui

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.confirmDialog
import com.elmemex.cleaning.file
import com.elmemex.cleaning.picture
import com.elmemex.cleaning.row
import com.elmemex.cleaning.ui.activity.PhotoActivity
import com.elmemex.cleaning.ui.activity.PhotoAndVideoManagerActivity2
import com.elmemex.cleaning.ui.activity.PhotoCleanActivity
import com.elmemex.cleaning.ui.activity.SimilarPhotoActivity
import com.elmemex.cleaning.ui.activity.VideoActivity
import com.elmemex.cleaning.ui.fragment.CleanFragment2
import com.elmemex.cleaning.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoVideoTest {
    /**
     * The KEY extra chooses between the photo listing and the video listing.
     */
    private fun manager(mode: String) = Robolectric.buildActivity(PhotoAndVideoManagerActivity2::class.java,
        Intent().putExtra(PhotoAndVideoManagerActivity2.KEY, mode)).setup().get()

    @Test
    fun albumManagerOpensAnAlbumByMonthDeletesTheSelectedMonthAndOpensAPicture() {
        val march = file("DCIM/Camera/a.jpg", 2020, 2)
        val january = file("DCIM/Camera/b.jpg", 2021, 0)
        val shot = file("Pictures/Screenshots/s.png")
        val other = file("Pictures/o.png")
        val albums = manager(PhotoAndVideoManagerActivity2.VALUE_PHOTO)
        val rows = albums.findViewById<RecyclerView>(R.id.recyclerView)!!
        val adapter = rows.adapter as com.elmemex.cleaning.adapter.PhotoManageAdapter
        // Covers load in the background, so every row is awaited before any path is compared.
        waitFor { adapter.list.all { it.iconPath != null } }
        // covers: a camera picture, the screenshot, another picture
        assertTrue(adapter.list[0].iconPath in listOf(march.path, january.path))
        assertEquals(listOf(shot.path, other.path), adapter.list.drop(1).map { it.iconPath })

        rows.row(0).performClick()
        val intent = shadowOf(albums).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, intent.component!!.className)
        val album = Robolectric.buildActivity(PhotoActivity::class.java, intent).setup().get()
        waitFor { album.mapData.size == 2 }
        // camera pictures only, one group a month, the newest month first
        assertEquals(setOf(2021 * 12, 2020 * 12 + 2), album.mapData.keys)
        assertEquals(listOf(march.path), album.mapData[2020 * 12 + 2]!!.filterIsInstance<ImageBean>().map { it.absolutePath })
        val grid = album.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Row 0 is the January 2021 heading because the newest month comes first, and its
        // allChoose selects that month's only picture.
        grid.row(0).findViewById<View>(R.id.allChoose)!!.performClick()
        assertEquals(listOf(january.path), album.stack.map { it.absolutePath })
        album.findViewById<View>(R.id.clean)!!.performClick()
        confirmDialog()
        // Deletion runs asynchronously and empties the stack when it is done.
        waitFor { album.stack.isEmpty() }
        assertFalse(january.exists())
        assertTrue(march.exists() && shot.exists() && other.exists())
        // The emptied month's key is removed from mapData.
        assertEquals(setOf(2020 * 12 + 2), album.mapData.keys)

        // one picture checked fills its month and "all"; unchecking it clears them again
        grid.row(1).findViewById<View>(R.id.imageSelect)!!.performClick()
        assertTrue(album.findViewById<View>(R.id.allChoose)!!.isSelected)
        grid.row(1).findViewById<View>(R.id.imageSelect)!!.performClick()
        assertFalse(album.findViewById<View>(R.id.allChoose)!!.isSelected)
        assertTrue(album.stack.isEmpty())

        // A plain click on a picture opens it with ACTION_VIEW rather than selecting it.
        grid.row(1).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(album).nextStartedActivity.action)
    }

    @Test
    fun videoManagerOpensDownloadedVideosAndDeletesAllSelected() {
        val camera = file("DCIM/Camera/v.mp4")
        // The two downloads fall in different months, so the screen shows two headings.
        val first = file("Download/d.mp4", 2020, 1)
        val second = file("Download/e.mp4", 2021, 5)
        val videos = manager(PhotoAndVideoManagerActivity2.VALUE_VIDEO)
        val rows = videos.findViewById<RecyclerView>(R.id.recyclerView)!!
        val adapter = rows.adapter as com.elmemex.cleaning.adapter.PhotoManageAdapter
        waitFor { adapter.list.all { it.iconPath != null } }
        // The camera album comes first and the download album second, with either downloaded video
        // as its cover.
        assertEquals(camera.path, adapter.list[0].iconPath)
        assertTrue(adapter.list[1].iconPath in listOf(first.path, second.path))

        rows.row(1).performClick()
        val screen = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(videos).nextStartedActivity).setup().get()
        // The four entries are two month headings plus two videos; the camera video is not part of
        // this album.
        waitFor { screen.listData.size == 4 }
        // downloaded videos only, a heading a month
        assertEquals(4, screen.listData.size)
        // The screen-level allChoose selects every listed video.
        screen.findViewById<View>(R.id.allChoose)!!.performClick()
        screen.findViewById<View>(R.id.clean)!!.performClick()
        confirmDialog()
        waitFor { !first.exists() && !second.exists() && screen.stack.isEmpty() }
        assertFalse(first.exists() || second.exists())
        assertTrue(camera.exists())
        assertEquals(emptyList<Any>(), screen.listData) // no month heading left over
    }

    @Test
    fun photoCleanDeletesCachePicturesAndSimilarPhotosByGroup() {
        // Two files under an app cache folder stand for the cached pictures.
        val cache = (1..2).map { file("Android/data/app/cache/c$it.jpg") }
        // garbageImg is shared across tests, so it is emptied before this test fills it.
        CleanFragment2.garbageImg.clear()
        cache.forEach { CleanFragment2.garbageImg.add(ImageBean(it)) }
        // Two pictures from the shared picture helper are laid down as the similar pair for the
        // second card.
        val alike1 = picture("DCIM/Camera/p1.png", true, 0)
        val alike2 = picture("DCIM/Camera/p2.png", true, 9)

        val clean = Robolectric.buildActivity(PhotoCleanActivity::class.java).setup().get()
        // Child 0 of the linear container is the cache card, and child 1 is the similar-photo
        // card.
        val cards = clean.findViewById<android.view.ViewGroup>(R.id.linear)!!
        val cacheCard = cards.getChildAt(0).findViewById<RecyclerView>(R.id.recyclerView)!!
        // The cache card already has its two rows when setup returns, unlike the similar card.
        assertEquals(2, cacheCard.adapter!!.itemCount)
        val similarCard = cards.getChildAt(1).findViewById<RecyclerView>(R.id.recyclerView)!!
        // the card fills on a worker thread; which pictures look alike is SimilarPhotoTest's
        waitFor { similarCard.adapter!!.itemCount > 0 }

        cacheCard.row(0).performClick()
        // A cache row opens PhotoActivity with the "cache" key.
        assertEquals("cache", shadowOf(clean).nextStartedActivity.getStringExtra(PhotoActivity.KEY))
        clean.findViewById<View>(R.id.clean)!!.performClick()
        confirmDialog()
        // Cleaning the cache card empties garbageImg once the files are deleted.
        waitFor { CleanFragment2.garbageImg.isEmpty() }
        assertTrue(cache.none { it.exists() })

        similarCard.row(0).performClick()
        val intent = shadowOf(clean).nextStartedActivity
        assertEquals(SimilarPhotoActivity::class.java.name, intent.component!!.className)
        val similar = Robolectric.buildActivity(SimilarPhotoActivity::class.java, intent).setup().get()
        val list = similar.findViewById<RecyclerView>(R.id.recyclerView)!!
        // This list fills asynchronously, just like the card.
        waitFor { list.adapter!!.itemCount == 3 }
        assertEquals(3, list.adapter!!.itemCount) // the group's heading and its two look-alikes
        // The heading's allChoose selects both look-alikes at once.
        list.row(0).findViewById<View>(R.id.allChoose)!!.performClick()
        similar.findViewById<View>(R.id.clean)!!.performClick()
        confirmDialog()
        waitFor { list.adapter!!.itemCount == 0 }
        assertFalse(alike1.exists() || alike2.exists())
        // With nothing left, the bottom bar is hidden.
        assertEquals(View.GONE, similar.findViewById<View>(R.id.bottomButton)!!.visibility)
    }

    @Test
    fun eachAlbumAndVideoKindHoldsItsOwnFiles() {
        val camera = file("DCIM/Camera/a.jpg")
        val shot = file("Pictures/Screenshots/s.png")
        val other = file("Download/o.webp")
        val video = file("DCIM/Camera/v.mp4")
        // Opens PhotoActivity for one album key, waits for its months to load, and flattens them
        // into a list of picture paths.
        fun album(key: String) = Robolectric.buildActivity(PhotoActivity::class.java,
            Intent().putExtra(PhotoActivity.KEY, key)).setup().get().also { a -> waitFor { a.mapData.isNotEmpty() } }
                .mapData.values.flatten().filterIsInstance<ImageBean>().map { it.absolutePath }
        assertEquals(listOf(camera.path), album(PhotoActivity.VALUE_CAMERA))
        assertEquals(listOf(shot.path), album(PhotoActivity.VALUE_SCREENSHOTS))
        // A .webp file under Download counts as an "other" picture.
        assertEquals(listOf(other.path), album(PhotoActivity.VALUE_OTHER))
        val videos = Robolectric.buildActivity(VideoActivity::class.java,
            Intent().putExtra(VideoActivity.KEY, VideoActivity.VALUE_CAMERA)).setup().get()
        waitFor { videos.listData.isNotEmpty() }
        // The camera video kind lists the DCIM/Camera video as its one AllFileBean.
        assertEquals(listOf(video.path), videos.listData.filterIsInstance<com.elmemex.cleaning.bean.AllFileBean>().map { it.absolutePath })
    }
}
