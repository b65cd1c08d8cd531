/*
 * Finds groups of similar photos on a worker thread and shows them in a four-column grid, each
 * group as a date-range header followed by its photos. Every UI change is posted back through the
 * main-looper handler. Checking a photo or a header fills deleteSet, which sets the count on the
 * delete button. Confirming the dialog deletes the checked files on another thread, then removes
 * the checked rows and refreshes the grid.
 */
package com.elmemex.cleaning.ui.activity

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import android.view.View
import android.widget.Toast
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.SimilarPhotoAdapter
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.Language
import com.elmemex.cleaning.utils.MonthIndexMap
import com.elmemex.cleaning.utils.PhotoRepository
import com.elmemex.cleaning.utils.SimilarPhoto
import com.elmemex.cleaning.utils.language
import com.elmemex.cleaning.utils.toAppOpenFile
import kotlinx.android.synthetic.main.act_similar_photo_clean.*
import java.io.File

class SimilarPhotoActivity : BaseActivity(), ItemOnClick<Any> {
    /**
     * Only photo rows open a file; a header click does nothing more than the base handling.
     */
    override fun onMyClick(view: View, t: Any) {
        super.onMyClick(view, t)
        if (t is ImageBean) {
            toAppOpenFile(File(t.absolutePath))
        }
    }

    /**
     * The position indexes the same list the adapter was given in initView. Checking the header at
     * 0 with photos at 1 to 3 and the next header at 4 adds those three photos and stops at 4.
     */
    override fun onCheckItemPos(position: Int, isCheck: Boolean) {
        super.onCheckItemPos(position, isCheck)
        val any = list[position]
        when (any) {
            is ImageBean -> {
                if (isCheck) {
                    deleteSet.add(any)
                } else {
                    deleteSet.remove(any)
                }
                upText()
            }
            is TitleBean_Group -> {
                for (index in position + 1 until list.size) {
                    // The first row that is not a photo is the next group's header, so the walk
                    // stays inside this group.
                    val bean = list[index] as? ImageBean ?: break
                    if (isCheck) {
                        deleteSet.add(bean)
                    } else {
                        deleteSet.remove(bean)
                    }
                }
                upText()
            }
        }
    }

    /**
     * This is a flat sequence of rows: each header is directly followed by the photos of its
     * group.
     */
    private val list = ArrayList<Any>()


    private lateinit var adapter: SimilarPhotoAdapter
    override fun getLayoutId() = R.layout.act_similar_photo_clean
    /**
     * It is a set, so a photo checked both by itself and through its header is counted once. Its
     * size is shown on the button and in the dialog.
     */
    private val deleteSet by lazy {
        HashSet<ImageBean>()
    }
    override fun initView() {
        barTitle.setText(R.string.SimilarPictures)
        // Four photos per row.
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        adapter = SimilarPhotoAdapter(this, list)
        recyclerView.adapter = adapter
        adapter.itemOnClick = this
        // The loading view stays until initData's last post runs.
        showLoading()
        initClick()
    }

    /** True while a delete runs, so a second one is refused. */
    private var isDeleting = false

    private fun initClick() {
        barBack.setOnClickListener { finish() }
        clean.setOnClickListener {
            // Checked headers are removed along with photos. Only ImageBeans have a file to
            // delete. They are taken here on the main thread, where groups are still added; the
            // dialog is modal, so this is also what the user confirms.
            val checked = list.filter { (it is ImageBean && it.isCheck) || (it is TitleBean_Group && it.isCheck) }
            // A new thread is built on each click but started only by the positive button, so
            // cancelling the dialog just drops it.
            val thread = Thread {
                // The files go here; the list, which the adapter reads on the main thread, is
                // changed in the post below.
                checked.forEach { if (it is ImageBean) File(it.absolutePath).delete() }
                // The UI refresh is posted to the main thread because this runs on a worker
                // thread.
                handler.post {
                    list.removeAll(checked.toSet())
                    // photos checked while the files went stay selected
                    deleteSet.removeAll(checked.filterIsInstance<ImageBean>().toSet())
                    isDeleting = false
                    adapter.notifyDataSetChanged()
                    upText()
                }
            }
            // isDeleting becomes true only after the user confirms, and the post at 97 clears it.
            if (!isDeleting) {
                AlertDialog.Builder(this).setTitle(R.string.deleteFile)
                    .setMessage(String.format(resources.getString(R.string.askDelete), deleteSet.size.toString()))
                    .setNegativeButton(R.string.no) { _, _ -> }
                    .setPositiveButton(R.string.yes) { _, _ ->
                        isDeleting = true
                        thread.start()
                    }.show()
            } else {
                Toast.makeText(this, R.string.runDelete, Toast.LENGTH_SHORT).show()
            }

        }
    }

    override fun initData() {
        // The photo list is fetched on the calling thread; only the grouping runs on the worker.
        val photo = PhotoRepository.getPhoto(this)
        Thread {
            // Each group found yields one header plus its photos.
            SimilarPhoto.find(this, photo).forEach {
                // maxWith under natural order gives the newest photo, the latest modified file.
                val newest = it.photos?.maxWith { o1, o2 -> o1.fileLastModified.compareTo(o2.fileLastModified) }
                // The negated comparator makes maxWith return the oldest photo, the earliest file.
                val oldest = it.photos?.maxWith { o1, o2 -> -o1.fileLastModified.compareTo(o2.fileLastModified) }

                // A group whose photos are null has no newest or oldest photo and is skipped.
                if (newest != null && oldest != null) {
                    val newData = TitleBean_Group()
                    // Title spans from the oldest to the newest photo of the group
                    newData.title =
                        when (language) {
                            // The one-day form is used when year, month and day all match. The
                            // month is printed plus one, so oldest.month 0 with day 5 reads 1月5日.
                            Language.zh_CN -> if (newest.month == oldest.month && newest.year == oldest.year && newest.day == oldest.day) {
                                "${oldest.year}年${oldest.month + 1}月${oldest.day}日"
                            } else {
                                "${oldest.year}年${oldest.month + 1}月${oldest.day}日-${newest.year}年${newest.month + 1}月${newest.day}日"
                            }
                            else -> if (newest.month == oldest.month && newest.year == oldest.year && newest.day == oldest.day) {
                                "${oldest.day} ${MonthIndexMap.values().firstOrNull { month -> month.month == oldest.month }?.name ?: MonthIndexMap.Undecimber.name} ${oldest.year}"
                            } else {
                                "${MonthIndexMap.values().firstOrNull { month -> month.month == oldest.month }?.name ?: MonthIndexMap.Undecimber.name} ${oldest.day}, ${oldest.year} to ${MonthIndexMap.values().firstOrNull { month -> month.month == newest.month }?.name
                                    ?: MonthIndexMap.Undecimber.name} ${newest.day}, ${newest.year}"
                            }
                        }

                    // The header goes first so that a header check, which walks forward, finds
                    // this group's photos.
                    val insertData = ArrayList<Any>()
                    insertData.add(newData)
                    insertData.addAll(it.photos!!)
                    // Each group is posted on its own, so the grid fills in as groups are found.
                    handler.post {
                        adapter.addAll(insertData)
                    }
                }
            }
            // This goes on the same main-looper queue after every group's post, so loading ends
            // only after all groups are added.
            handler.post {
                dismissLoading()
            }
        }.start()
    }

    /**
     * Worker threads post their UI work through this handler to the main thread.
     */
    internal val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Runs after each check change and after a delete. The bottom bar is hidden while nothing is
     * selected.
     */
    internal fun upText() {
        if (deleteSet.isEmpty()) {
            bottomButton.visibility = View.GONE
        } else {
            bottomButton.visibility = View.VISIBLE
            clean.text = String.format(resources.getString(R.string.deletePicC), deleteSet.size.toString())
        }
    }
}
