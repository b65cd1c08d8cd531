/*
 * Lists the files of one document type as checkable rows, taken first from DocActivity2.docList
 * and then from files the shared ScanP presenter reports through addData. The tab title passed
 * under KEY decides which extensions from titleMapFormat are kept. Checking rows, one at a time or
 * with the select-all icon, puts their beans on stack, and upText turns the stack's size into the
 * bottom button's visibility and count. The clean button asks for confirmation, deletes the
 * checked files on a worker thread, then drops the deleted beans from stack, listData and docList
 * on the main thread.
 */
package com.elmemex.cleaning.ui.fragment

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpFragment
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.DocFragAdapter
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.ui.activity.DocActivity2
import com.elmemex.cleaning.utils.toAppOpenFile
import java.io.File
import java.util.Stack

class DocFragment : BaseMvpFragment<DocFragment, ScanP>(), ItemOnClick<Any>, ScanP.DocView {
    companion object {
        const val KEY = "title"
        val tabTitle = listOf("DOC", "PDF", "PPT", "XLS", "TXT")
        /**
         * Maps each tab title to the extensions that are compared exactly with AllFileBean.format,
         * e.g. "PPT" keeps "ppt" and "pptx". A format missing from every list appears on no tab.
         */
        val titleMapFormat =
            HashMap<String, List<String>>().apply {
                tabTitle.forEach {
                    when (it) {
                        tabTitle[0] -> {
                            this[it] = listOf("doc", "docx")
                        }
                        tabTitle[1] -> {
                            this[it] = listOf("pdf")
                        }
                        tabTitle[2] -> {
                            this[it] = listOf("ppt", "pptx")
                        }
                        tabTitle[3] -> {
                            this[it] = listOf("xls", "xlsx")
                        }
                        tabTitle[4] -> {
                            this[it] = listOf("txt")
                        }
                    }
                }
            }
    }

    /**
     * The presenter is ScanP.single, the same instance that is reused each time this fragment is
     * created.
     */
    override fun createPresenter() = ScanP.single

    override fun getLayoutId() = R.layout.frag_doc_clean

    var adapter: DocFragAdapter? = null
    /**
     * Holds the checked beans in the order they were checked. Its size is the count shown on the
     * clean button and in the delete prompt.
     */
    var stack: Stack<AllFileBean> = Stack()
    var listData = ArrayList<AllFileBean>()
    private var docType: String = tabTitle[0]

    override fun initView() {
        super.initView()
        // With no argument the fragment falls back to the DOC tab.
        docType = arguments?.getString(KEY) ?: tabTitle[0]
        val manager = LinearLayoutManager(context)
        view!!
            .requireViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        // initData fills listData before the adapter is built, so the adapter starts with the
        // files that were already collected.
        initData()
        adapter =
            DocFragAdapter(
                context!!,
                listData
            )
        adapter?.itemOnClick = this
        view!!
            .requireViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        initClick()
        // A scan is requested only when nothing matched. The loading dialog then closes on the
        // first matching addData or in onComplete.
        if (listData.isEmpty()) {
            loadingDialog?.setTitleText(R.string.loading)
            loadingDialog?.show()
            mPresenter.requestData()
        }
    }

    private fun initClick() {
        view!!.requireViewById<Button>(R.id.clean).setOnClickListener {
            // Deletes the checked files off the main thread, then refreshes the list
            val checked = ArrayList(stack)
            // A new thread is built on each click but started only from the Yes button; choosing
            // No leaves it unstarted.
            val thread = Thread {
                // Works on a copy of the checked beans; a file that can't be deleted stays listed
                // and checked.
                val gone = checked.filter { File(it.absolutePath).let { src -> !src.exists() || src.delete() } }
                // The stack, the lists and the views change only on the main thread, so the
                // refresh is posted back after all deletions finish; the screen may be gone by then.
                BaseConstant.mainHandler.post {
                    stack.removeAll(gone)
                    listData.removeAll(gone)
                    DocActivity2.docList.removeAll(gone)
                    adapter?.notifyDataSetChanged()
                    if (view != null) upText()
                }
            }
            AlertDialog.Builder(context).apply {
                setTitle(R.string.deleteFile)
                // The count is read when the dialog is built, with the copy above, so it matches
                // the number of checked items.
                setMessage(
                    String.format(
                        resources.getString(R.string.askDelete),
                        stack.size.toString()
                    )
                )
                setNegativeButton(R.string.no) { _, _ -> }
                setPositiveButton(R.string.yes) { _, _ ->
                    thread.start()
                }
                show()
            }
        }

        view!!.requireViewById<ImageView>(R.id.allChoose).setOnClickListener {
            // Toggles select-all. Selecting pushes each bean only if it is not already on the
            // stack, so no bean appears twice; deselecting removes every listed bean.
            it.isSelected = !it.isSelected
            listData.forEach { bean ->
                bean.check = it.isSelected
                if (it.isSelected) {
                    if (!stack.contains(bean)) {
                        stack.push(bean)
                    }
                } else {
                    stack.remove(bean)
                }
            }
            upText()
            adapter?.notifyDataSetChanged()
        }
    }

    private fun initData() {
        val list = mutableListOf<AllFileBean>()
        DocActivity2.docList.forEach {
            // The == true check treats an unknown docType, which has no extension list, as no
            // match.
            if (titleMapFormat[docType]?.contains(it.format) == true) {
                list.add(it)
            }
        }
        listData.addAll(list)
        // Hides the list area when no matching documents were already collected; addData shows it
        // again.
        if (list.isEmpty()) {
            view!!.requireViewById<RelativeLayout>(R.id.relative).visibility = View.GONE
        }
    }

    override fun onComplete() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }

    override fun addData(fileBean: AllFileBean) {
        // Reports that arrive after the fragment is detached are ignored, because the view lookups
        // below need an attached view.
        if (!isAdded) return
        if (titleMapFormat[docType]?.contains(fileBean.format) == true) {
            if (loadingDialog?.isShowing == true) {
                if (titleMapFormat[docType]?.contains(fileBean.format) == true) {
                    loadingDialog?.dismiss()
                }
            }
            // Adds a matching file at the end of the list; files of other types are dropped for
            // this tab.
            listData.add(fileBean)
            view!!.requireViewById<RelativeLayout>(R.id.relative).visibility = View.VISIBLE
            // Notifies the last position, e.g. the third file added inserts at index 2.
            adapter?.notifyItemInserted(listData.size - 1)
        }
    }


    override fun onMyClick(view: View, t: Any) {
        super<ItemOnClick>.onMyClick(view, t)
        when (t) {
            is AllFileBean -> {
                t.apply {
                    // Beans without a path are not opened.
                    if (absolutePath != null) {
                        toAppOpenFile(this@DocFragment, File(absolutePath!!))
                    }
                }
            }
        }
    }

    override fun onCheckItem(t: Any, isCheck: Boolean) {
        super<ItemOnClick>.onCheckItem(t, isCheck)
        // index stays 0 when t is not an AllFileBean, so row 0 is the one refreshed.
        var index = 0
        when (t) {
            is AllFileBean -> {
                t.apply {
                    check = isCheck
                    // indexOf relies on the bean being the same object or equal to one in
                    // listData.
                    index = listData.indexOf(this)
                    if (isCheck) {
                        stack.push(this)
                    } else {
                        stack.remove(this)
                    }
                }
            }
        }
        upText()
        adapter?.notifyItemChanged(index)
    }

    /**
     * Hides the bottom bar when nothing is checked. Otherwise it shows the bar with the checked
     * count, e.g. 3 checked beans put "3" into cleanFielTip.
     */
    fun upText() {
        if (stack.isEmpty()) {
            view!!.requireViewById<LinearLayout>(R.id.bottomButton).visibility = View.GONE
        } else {
            view!!.requireViewById<LinearLayout>(R.id.bottomButton).visibility = View.VISIBLE
            view!!.requireViewById<Button>(R.id.clean).text = String.format(
                resources.getString(R.string.cleanFielTip),
                stack.size.toString()
            )
        }
    }
}
