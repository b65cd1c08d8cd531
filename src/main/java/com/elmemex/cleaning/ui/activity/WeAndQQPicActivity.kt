/*
 * Lists the picture files held by an open WeChatAndQQCleanActivity for one chosen entry, sorted by
 * last-modified time into three age sections in a four-column grid, and deletes the ones the user
 * selects. initView loads the sections off the main thread. Header and item callbacks from
 * PhotoAdapter2 add to and remove from the shared selection set `stack`. upText keeps the bottom
 * delete bar in step with that set. The clean button deletes the selected files on a worker
 * thread, then prunes the sections and clears the set back on the main thread.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norritra.sign.AccountManager
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.base.baseclass.BaseSectionAdapter2
import com.elmemex.base.baseclass.UserActivityManager
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.PhotoAdapter2
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.SizeSectionData
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.utils.getAMonthAgo
import com.elmemex.cleaning.utils.getThreeMonthAgo
import com.elmemex.cleaning.utils.toAppOpenFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listens to its own adapter: selection callbacks feed `stack`, and the all-chooser callback keeps
 * the select-all toggle in step with the adapter.
 */
class WeAndQQPicActivity : BaseActivity2(),
    BaseSectionAdapter2.ItemSelectListener2<TitleBean_Group, ImageBean, SizeSectionData<TitleBean_Group, ImageBean>>,
    BaseSectionAdapter2.AllChooserListener {

    /**
     * Each group value is also the id of its section: 1 for newer than a month, 3 for a month to
     * three months, 4 for older than three months.
     */
    companion object {
        const val KEY = "we_and_qq_pic_key"
        const val TITLE_KEY = "title_key"
        const val A_MONTH_AFTER = 1
        const val THREE_MONTH_AFTER = 3
        const val THREE_MONTH_AGO = 4
    }

    /**
     * Stays null when initView returns early, so every later `adapter?.` call then does nothing.
     */
    private var adapter: PhotoAdapter2? = null
    /**
     * Being a set, adding the same bean again from a header and then an item still counts it once
     * in the shown totals. The worker thread reads this set while deleting, and the main thread
     * clears it afterwards.
     */
    private val stack = HashSet<ImageBean>()

    override fun getLayoutId(): Int {
        return R.layout.frag_we_and_qq_pic_clean
    }

    /**
     * Resolved on first use and then cached. It is null when no WeChatAndQQCleanActivity is on the
     * activity stack, and the screen then stays empty.
     */
    private val act by lazy {
        UserActivityManager.getInstance().mActivityStack.firstOrNull { it is WeChatAndQQCleanActivity } as? WeChatAndQQCleanActivity
    }
    /**
     * -1 when the extra is missing, which initView treats as nothing to show.
     */
    private val key by lazy {
        intent?.getIntExtra(KEY, -1) ?: -1
    }

    override fun initView() {
        setContentText(intent.getStringExtra(TITLE_KEY) ?: "")
        act ?: return
        if (key == -1) {
            return
        }
        val list = mutableListOf<SizeSectionData<TitleBean_Group, ImageBean>>()
        findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = GridLayoutManager(this, 4)
        adapter = PhotoAdapter2(list).apply { selectListener = this@WeAndQQPicActivity }
        adapter?.allChooserListener = this
        findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
        showLoadingDialog()
        lifecycleScope.launch {
            // the files are checked off the main thread
            val list = withContext(Dispatchers.IO) { getData() }
            runOnUiThread {
                // Only the last section that has items is opened. Empty sections stay in the list
                // after loading and are dropped only after a delete.
                list.lastOrNull { it.items.isNotEmpty() }?.isFold = false
                adapter?.setData(list)
                dismissLoadingDialog()
            }
        }
    }


    /**
     * Returns all three sections, even empty ones, or an empty list if the entry is missing.
     */
    private fun getData(): List<SizeSectionData<TitleBean_Group, ImageBean>> {
        act?.map?.get(key)?.fileList?.let { fileList ->
            var i = 0
            // Prunes the shared file list in place, dropping paths that no longer exist or are not
            // files. The index advances only when an entry is kept, so no entry is skipped after a
            // removal.
            while (i < fileList.size) {
                if (fileList[i].exists() && fileList[i].isFile) {
                    i++
                } else {
                    fileList.removeAt(i)
                }
            }
            val aMonthAgo = getAMonthAgo()
            val threeMonthAgo = getThreeMonthAgo()
            // A time after aMonthAgo gives 1. A time between threeMonthAgo and aMonthAgo gives 3.
            // Anything at or before threeMonthAgo gives 4. The comparisons are strict, so a time
            // exactly equal to aMonthAgo falls into group 3.
            fun findGroup(time: Long): Int {
                return if (time > aMonthAgo) {
                    A_MONTH_AFTER
                } else if (time > threeMonthAgo) {
                    THREE_MONTH_AFTER
                } else {
                    THREE_MONTH_AGO
                }
            }
            val list = fileList.map { ImageBean(it) }.map {
                it.group = findGroup(it.fileLastModified)
                it
            }
            val sections = ArrayList<SizeSectionData<TitleBean_Group, ImageBean>>()
            sections.add(SizeSectionData<TitleBean_Group, ImageBean>().apply {
                groupData = TitleBean_Group().apply { title = getString(R.string.aMonthAgo) }
                id = A_MONTH_AFTER
            })
            sections.add(SizeSectionData<TitleBean_Group, ImageBean>().apply {
                groupData = TitleBean_Group().apply { title = getString(R.string.threeMonthAgo) }
                id = THREE_MONTH_AFTER
            })
            sections.add(SizeSectionData<TitleBean_Group, ImageBean>().apply {
                groupData = TitleBean_Group().apply { title = getString(R.string.threeMonthAfter) }
                id = THREE_MONTH_AGO
            })
            // Adds each image to the section whose id equals its group. If none matches, a new
            // section with that id and the matching title is created and appended.
            for (image in list) {
                (sections.find { it.id == image.group } ?: SizeSectionData<TitleBean_Group, ImageBean>().apply {
                    groupData = TitleBean_Group().apply {
                        title = when (image.group) {
                            A_MONTH_AFTER -> {
                                getString(R.string.aMonthAgo)
                            }
                            THREE_MONTH_AFTER -> {
                                getString(R.string.threeMonthAgo)
                            }
                            else -> {
                                getString(R.string.threeMonthAfter)
                            }
                        }
                    }
                    id = image.group
                    sections.add(this)
                }).addItem(image)
            }
            return sections
        }
        return emptyList()
    }


    override fun initListener() {

        findViewById<Button>(R.id.clean)!!.setOnClickListener {
            // Non-VIP users are sent to OpeningMemberActivity and nothing is deleted.
            if (!AccountManager.isVip()) {
                startActivity(Intent(this, OpeningMemberActivity::class.java))
                return@setOnClickListener
            }
            adapter?.getData()?.let {
                // The adapter's sections are copied into a new list so that pruning it does not
                // change the list the adapter is showing; the sections themselves are the
                // adapter's, so they are pruned on the main thread only.
                val list = ArrayList(it)
                // Calls delete on a FileR for each selected path, then hands the pruning to the
                // main thread.
                val runnable = Runnable {
                    stack.forEach {
                        FileR(it.absolutePath).delete()
                    }
                    BaseConstant.getMainHandler().post {
                        // For example, with sections A (2 items, both selected) and B (3 items, 1
                        // selected), A is removed while i stays 0, then B keeps 2 items and i
                        // becomes 1.
                        var i = 0
                        while (i < list.size) {
                            // Pruning uses the same stack that was just deleted from disk, each
                            // section removing only its own items so that its size drops by just
                            // those. Sections left with no items are dropped, and the index only
                            // advances when a section stays.
                            list[i].removeAllItem(list[i].items.filter { it in stack })
                            if (list[i].items.isEmpty()) {
                                list.removeAt(i)
                            } else {
                                i++
                            }
                        }
                        // The set is cleared only after pruning, because the filter above needs
                        // it. upText then hides the bottom bar.
                        stack.clear()
                        upText()
                        dismissLoadingDialog()
                        adapter?.setData(list)
                    }
                }
                val deleteThread = Thread(runnable)
                // A showing loading dialog means a delete is already running, so only a toast
                // appears.
                if (loadingDialog?.isShowing != true) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.deleteFile)
                        .setMessage(getString(R.string.askDelete).format(stack.size.toString()))
                        .setNegativeButton(R.string.no) { dialog, which -> }
                        .setPositiveButton(R.string.yes) { dialog, which ->
                            showLoadingDialog()?.setCancelable(false)?.setTitleText(R.string.runDelete)
                            deleteThread.start()
                        }
                        .show()
                } else Toast.makeText(this, R.string.runDelete, Toast.LENGTH_SHORT).show()
            }
        }

        // Flips the toggle first, then acts only if some section header still differs from the new
        // state. This stops a repeat notify when the adapter has already set every header.
        findViewById<ImageView>(R.id.allSelector)!!.setOnClickListener { view ->
            view.setSelected(!view.isSelected())
            adapter?.getData()?.firstOrNull {
                it.groupData?.isCheck != view.isSelected()
            }?.let {
                adapter?.getData()?.forEach { treeData ->
                    treeData.groupData?.isCheck = view.isSelected()
                    // Passes the change through the header callback so that `stack` and the button
                    // count change together with the checks.
                    onSelectHeader(view.isSelected(), treeData)
                    treeData.items.forEach {
                        it.isCheck = view.isSelected()
                    }
                }
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * With an empty set the bottom bar is hidden. Otherwise the clean button shows the count, e.g.
     * three selected files fill "3" into R.string.deletePicC.
     */
    private fun upText() {
        if (stack.isEmpty()) {
            findViewById<LinearLayout>(R.id.bottomButton)!!.visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.bottomButton)!!.visibility = View.VISIBLE
            findViewById<Button>(R.id.clean)!!.setText(getString(R.string.deletePicC).format(stack.size.toString()))
        }
    }

    /**
     * The adapter reports whether every item is selected, and the toggle mirrors that without
     * firing its own click logic.
     */
    override fun onChooserChange(isAllSelector: Boolean) {
        findViewById<ImageView>(R.id.allSelector)!!.setSelected(isAllSelector)
    }


    /**
     * Adds or removes all of the section's items at once. Removing items that were never selected
     * does nothing.
     */
    override fun onSelectHeader(isSelect: Boolean, treeData: SizeSectionData<TitleBean_Group, ImageBean>) {
        if (isSelect) {
            stack.addAll(treeData.items)
        } else {
            stack.removeAll(treeData.items)
        }
        upText()
    }

    override fun onSelectSubItem(isSelect: Boolean, treeData: SizeSectionData<TitleBean_Group, ImageBean>, subItem: ImageBean) {
        if (isSelect) {
            stack.add(subItem)
        } else {
            stack.remove(subItem)
        }
        upText()
    }

    /**
     * Opens the tapped file through toAppOpenFile, leaving the selection unchanged.
     */
    override fun onClickSubItem(treeData: SizeSectionData<TitleBean_Group, ImageBean>, subItem: ImageBean) {
        toAppOpenFile(this, FileR(subItem.absolutePath))
    }

}
