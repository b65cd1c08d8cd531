/*
 * Scans directories on a background coroutine and turns each file into an item through the
 * subclass's onNextFile. Items are grouped by last-modified time into sections of a four-column
 * grid. Selection callbacks add items to deleteStack or remove them, and upText redraws the delete
 * button from that set. The button deletes the selected files off the UI thread and then removes
 * them from both the adapter and the set. onDestroy cancels the scan and closes any delete dialog
 * still showing.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import com.norritra.sign.AccountManager
import com.elmemex.base.baseclass.BaseSectionAdapter
import com.elmemex.base.baseclass.SectionData
import com.elmemex.base.widget.loaddialog.LoadingDialog
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.AbsPhotoAdapter
import com.elmemex.cleaning.adapter.FileSectionData
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.UIConst
import com.elmemex.cleaning.ui.activity.OpeningMemberActivity
import com.elmemex.cleaning.utils.toAppOpenFile
import kotlinx.android.synthetic.main.fragment_abs_photo_clean.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Date

abstract class AbsPhotoFragment<T : AllFileBean> :
    Fragment(R.layout.fragment_abs_photo_clean), BaseSectionAdapter.ItemSelectListener<TitleBean_Group, T> {

    private var job: Job? = null
    /** The delete's loading dialog, dismissed in onDestroy if the delete is still running. */
    private var deleteDialog: LoadingDialog? = null
    protected val deleteStack = HashSet<T>()  //要删除的数据
    protected val countFile : MutableLiveData<Int> = MutableLiveData(0)
    /**
     * Builds a section for an item, with its id taken from item.group. The title comes from
     * UIConst.idToTitle, or a fixed fallback string if the group has no entry. group!! throws when
     * group is null, so items must pass through adapterAddItem, which sets group, before they
     * reach the adapter.
     */
    protected val adapter = AbsPhotoAdapter<T>(emptyList()) { item ->
        FileSectionData<T>().apply {
            val titleBean = TitleBean_Group()
            titleBean.title = UIConst.idToTitle.firstOrNull { item.group == it.first }?.second ?: "出错了"
            id = item.group!!
            this.addItem(item)
            groupData = titleBean
        }
    }

    protected abstract fun getPath(): List<String>?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = getPath()
        // With a null or empty path list, no scan starts and onComplete is never called.
        if (!path.isNullOrEmpty()) {
            // The coroutine is not tied to the fragment's lifecycle, so onDestroy must cancel job.
            job = GlobalScope.launch {
                path.map { FileR(it) }.forEach {
                    // Cancellation is checked before each directory. Returning here skips
                    // onComplete.
                    if (!isActive) return@launch
                    if (!it.exists()) return@forEach
                    // The callback returns false once the job is cancelled; otherwise it returns
                    // whatever isNextFile returns, which is true by default.
                    FileManager.scanDirFile2(it) { file ->
                        val fileData = onNextFile(file)
                        // LiveData.value must be set on the main thread. If the fragment has lost
                        // its activity, the item is dropped.
                        fileData ?.run { activity?.runOnUiThread {
                            // This read-modify-write only runs on the main thread, so no count is
                            // lost. For example, 3 becomes 4.
                            val i = countFile.value ?: 0
                            countFile.value = i+1
                            adapterAddItem(this)
                        } }
                        if (!isActive) {
                            return@scanDirFile2 false
                        }
                        isNextFile()
                    }
                }
                // This runs on the background thread once the directory loop finishes.
                onComplete()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabRecyclerView.layoutManager = GridLayoutManager(context, 4)
        tabRecyclerView.adapter = adapter
        tabRecyclerView.itemAnimator = null
        adapter.itemSelectListener = this
        initListener()
    }

    protected fun initListener(){
        tabClean.setOnClickListener {   //清理文件
            // Users who are not VIP are sent to the membership screen before the selection is even
            // checked.
            if (!AccountManager.isVip()) {
                startActivity(Intent(requireContext(), OpeningMemberActivity::class.java))
                return@setOnClickListener
            }
            if (deleteStack.isEmpty()) return@setOnClickListener
            val context = context ?: return@setOnClickListener
            // The dialog can't be cancelled, so it stays up until the deletes finish. It is kept
            // in a field so onDestroy can dismiss it.
            val dialog = LoadingDialog(context).setCancelable(false)
                .setTitleText("正在删除...")
            deleteDialog = dialog
            dialog.show()
            GlobalScope.launch {
                // Deletes run off the UI thread; only the files that are gone leave the adapter and
                // the set, one that can't be deleted stays listed and selected.
                val deleted = deleteStack.filter { FileR(it.absolutePath).run { delete() || !exists() } }
                activity?.runOnUiThread {
                    adapter.removeAllItem(deleted)
                    deleteStack.removeAll(deleted)
                    dialog.dismiss()
                    upText()  //更新ui
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
        deleteDialog?.dismiss()
    }

    /**
     * 根据修改时间判断将其归类到那一个组里面
     */
    protected open fun adapterAddItem(item: T) = item.run {
        // The checks run from newest to oldest, and the first match wins. A date after
        // todayZeroTime gets 0. A date not after todayZeroTime but after monthWithinTime gets 1.
        // Anything not after sixMonthWithinTime gets 4.
        val date = Date(fileLastModified)
        group = when {
            UIConst.todayZeroTime.before(date) -> 0
            UIConst.monthWithinTime.before(date) -> 1
            UIConst.threeMonthWithinTime.before(date) -> 2
            UIConst.sixMonthWithinTime.before(date) -> 3
            else -> 4
        }
        adapter.addItem(item);
    }

    protected abstract fun onNextFile(file: FileR): T?

    protected open fun isNextFile() = true

    protected abstract fun onComplete()

    protected fun upText() {
        // An empty selection hides the button. Otherwise the button shows the total size and
        // count; for example, files of 1 MB and 2 MB give about 3 MB and 2 files.
        if (deleteStack.isEmpty()) {
            view?.findViewById<TextView>(R.id.tabClean)?.visibility = View.GONE
        } else {
            val totalSize = deleteStack.sumOf { it.fileSize }
            view?.findViewById<TextView>(R.id.tabClean)?.visibility = View.VISIBLE
            tabClean.text = "删除${Formatter.formatFileSize(context, totalSize)}，${deleteStack.size}个文件"
        }
    }

    override fun onSelectHeader(isSelect: Boolean, treeData: SectionData<TitleBean_Group, T>) {
        if(isSelect){
            // Because deleteStack is a HashSet, re-adding items that are already selected creates
            // no duplicates.
            deleteStack.addAll(treeData.items)
        }else{
            deleteStack.removeAll(treeData.items)
        }
        upText()
    }

    override fun onSelectSubItem(
        isSelect: Boolean,
        treeData: SectionData<TitleBean_Group, T>,
        subItem: T
    ) {
        if(isSelect){
            deleteStack.add(subItem)
        }else{
            deleteStack.remove(subItem)
        }
        upText()
    }


    override fun onClickSubItem(treeData: SectionData<TitleBean_Group, T>, subItem: T) {
        // A tap, as opposed to selection, hands the item's path to toAppOpenFile.
        toAppOpenFile(this, FileR(subItem.absolutePath))
    }

}
