/*
 * Lists short-video files grouped by app in a four-column grid, lets the user check them, and
 * deletes the checked files after a confirmation dialog. initView asks the presenter for data.
 * Each onNext call then appends one group header and its file items to the list the adapter reads.
 * Check callbacks from the adapter keep selectedSet in step with that list, and upText shows the
 * checked count on the bottom button. Files are deleted on a worker thread, then the list, the
 * selection and the screen are updated back on the main thread.
 */
package com.elmemex.cleaning.ui.activity

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import android.view.View
import android.widget.Toast

import com.elmemex.base.baseclass.BaseMvpActivity
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.ShortVideoAdapter
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.presenter.ShortVideoActivityP
import com.elmemex.cleaning.utils.getIcon
import com.elmemex.cleaning.utils.getLabel
import com.elmemex.cleaning.utils.toAppOpenFile
import kotlinx.android.synthetic.main.act_shortvideo_clean.*

import java.io.File

/** The short-video clean screen; CleanFragment2 starts it by this name. */
typealias ShortVideoDesActivity2 = ShortVideoDesActivity

class ShortVideoDesActivity : BaseMvpActivity<ShortVideoDesActivity, ShortVideoActivityP>(), ItemOnClick<Any> {

    override fun createPresenter(): ShortVideoActivityP {
        return ShortVideoActivityP()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_shortvideo_clean
    }

    /**
     * Set in initView, which must run before onNext or any check callback reaches it.
     */
    private lateinit var adapter: ShortVideoAdapter

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * A flat list of TitleBean_Group headers, each followed by its ImageBean items. Adapter
     * positions index straight into it, so a header's items are the ImageBeans after it up to the
     * next non-ImageBean.
     */
    private val list by lazy { ArrayList<Any>() }
    /**
     * Holds only checked ImageBeans, never headers. Its size is the count shown in the dialog and
     * on the button.
     */
    private val selectedSet by lazy { HashSet<ImageBean>() }

    override fun initView() {
        StatusBarUtil.setImmersiveStatusBar(this, true)

        barTitle.text = getString(R.string.videoClean)
        adapter = ShortVideoAdapter(this, list)
        adapter.itemOnClick = this
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = adapter
        mPresenter.requestData()
        initClick()
    }

    /** True while a delete runs, so a second one is refused. */
    private var isDeleting = false

    private fun initClick() {
        barBack.setOnClickListener {
            finish()
        }
        clean.setOnClickListener {
            // Checked videos and their checked group headers, taken on the main thread; the dialog
            // is modal, so this is also what the user confirms.
            val checked = list.filter { (it is ImageBean && it.isCheck) || (it is TitleBean_Group && it.isCheck) }
            // A thread is built on every tap, but it is started only from the dialog's positive
            // button.
            val thread = Thread(Runnable {
                // The files go here, the list, which the adapter reads on the main thread, is
                // changed in the post below.
                checked.forEach { if (it is ImageBean) File(it.absolutePath).delete() }
                handler.post {
                    list.removeAll(checked.toSet())
                    // The deleted leave selectedSet, so the count in upText() drops by them and the
                    // bottom button hides when nothing else is checked.
                    selectedSet.removeAll(checked.filterIsInstance<ImageBean>().toSet())
                    isDeleting = false
                    adapter.notifyDataSetChanged()
                    upText()
                    if (list.isEmpty() && blank.visibility != View.VISIBLE) {
                        blank.visibility = View.VISIBLE
                        blankText.setText(R.string.alreadyClean)
                    }
                }
            })
            if (!isDeleting) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.deleteFile)
                        .setMessage(String.format(resources.getString(R.string.askDelete), selectedSet.size.toString()))
                        .setNegativeButton(R.string.no) { _, _ ->
                        }
                        .setPositiveButton(R.string.yes) { _, _ ->
                            // set on the main thread before the worker runs, so a tap meanwhile is refused
                            isDeleting = true
                            thread.start()
                        }
                        .show()
            } else {
                Toast.makeText(this, R.string.runDelete, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Called once per app type. An empty list returns before a header is added, so an app with no
     * files gets no group. The header's itemSize is the sum of its file lengths; for example,
     * files of 2 MB and 3 MB give 5 MB. The blank view is hidden on the first non-empty result.
     */
    fun onNext(listFile: List<File>, type: ShortVideoActivityP.ShortVideoType) {
        if (listFile.isEmpty())
            return
        if (blank.visibility == View.VISIBLE) {
            blank.visibility = View.GONE
        }
        val groupData = TitleBean_Group()
        // A fixed label is used when getLabel returns null.
        groupData.title = getLabel(type.packageName) ?: "未知"
        groupData.iconD = getIcon(type.packageName)
        list.add(groupData)
        listFile.forEach {
            groupData.itemSize += it.length()
            val imageBean = ImageBean()
            imageBean.absolutePath = it.absolutePath
            imageBean.fileSize = it.length()
            list.add(imageBean)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onMyClick(view: View, t: Any) {
        // Only file items open a file; taps on headers are ignored.
        if(t is ImageBean)
            toAppOpenFile(this, File(t.absolutePath))
    }

    /**
     * For a header, every ImageBean after it up to the next non-ImageBean is added or removed. For
     * example, a header at 0 with items at 1 to 3 and the next header at 4 changes 1, 2 and 3. The
     * button text is refreshed in both cases.
     */
    override fun onCheckItemPos(position: Int, isCheck: Boolean) {
        val item = list[position]
        if (item is ImageBean) {
            if (isCheck) {
                selectedSet.add(item)
            } else {
                selectedSet.remove(item)
            }
        } else if(item is TitleBean_Group) {
            for (index in position + 1 until list.size) {
                val img = list[index]
                if(img !is ImageBean)
                    break
                if (isCheck) {
                    selectedSet.add(img)
                } else {
                    selectedSet.remove(img)
                }
            }
        }
        upText()
    }

    /**
     * Hides the bottom button when nothing is checked. Otherwise it shows the button with the
     * checked count formatted into the string.
     */
    private fun upText() {
        if (selectedSet.isEmpty()) {
            bottomButton.visibility = View.GONE
        } else {
            bottomButton.visibility = View.VISIBLE
            clean.text = String.format(resources.getString(R.string.deleteShortVideoC), selectedSet.size.toString())
        }
    }
}
