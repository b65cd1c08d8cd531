/*
 * Lists files grouped into dated sections, lets the user check them, and deletes the checked ones.
 * initView reads the arguments and sets up the list, then asks the shared ScanP presenter to scan
 * the given paths. The presenter reports results through onNext and onComplete. Results are kept
 * in map, where each group key holds a list whose first element is a TitleBean_Group, followed by
 * that group's AllFileBean items. The adapter reads the same map. Checking is tracked in two
 * places that must agree: each item's isCheck flag, and the stack set of checked files.
 */
package com.elmemex.cleaning.ui.fragment

import android.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpFragment
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.QQAndWeFileFragAdapter
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.utils.Language
import com.elmemex.cleaning.utils.MonthIndexMap
import com.elmemex.cleaning.utils.language
import com.elmemex.cleaning.utils.toAppOpenFile

import java.io.File

/**
 * QQ/微信缓存专清
 */
class QQAndWeFileFragment : BaseMvpFragment<QQAndWeFileFragment, ScanP?>(), ItemOnClick<Any>, ScanP.FileView {
    companion object{

        const val PATH_KEY = "path"
        const val LABEL = "label"
        const val STYLE_KEY = "stly"
        const val STYLE_LIST = 0
        const val STYLE_GRID = 1
    }

    /**
     * The presenter is ScanP.single, one shared instance, not one created per fragment.
     */
    override fun createPresenter(): ScanP? = ScanP.single
    override fun getLayoutId() = R.layout.frag_qq_and_we_file_clean
    private var path: ArrayList<String>? = null
    private var style = 0
    var adapter: QQAndWeFileFragAdapter? = null
    /**
     * Holds the checked files that the clean button will delete and that upText counts. Being a
     * set, an item added twice is held once.
     */
    var stack = hashSetOf<AllFileBean>()
    override fun initView() {
        super.initView()
        path = arguments?.getStringArrayList(PATH_KEY)
        style = arguments?.getInt(STYLE_KEY) ?: 0
        requireView().requireViewById<TextView>(R.id.label).text = arguments?.getString(LABEL)
        // STYLE_LIST gives a single-column list. Any other style gives a 4-column grid.
        val manager = if (style == STYLE_LIST) LinearLayoutManager(context)
        else GridLayoutManager(context, 4)
        requireView().requireViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        // The adapter receives this same map instance, so changes to map appear only after
        // notifyDataSetChanged.
        adapter = QQAndWeFileFragAdapter(context!!, map)
        adapter?.itemOnClick = this
        requireView().requireViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        initClick()
        loadingDialog?.setTitleText(R.string.loading)
        loadingDialog?.show()
        // Results arrive asynchronously through onNext, possibly in several batches, and end with
        // onComplete, which also dismisses the loading dialog.
        mPresenter?.requestData(path)
    }

    private fun initClick() {
        requireView().requireViewById<Button>(R.id.clean).setOnClickListener {
            // Files are deleted off the main thread. The map and adapter updates are posted back
            // to the main handler, because views may only change there. The thread works on a
            // copy of the selection; a file that can't be deleted stays listed and selected.
            val checked = ArrayList(stack)
            val thread = Thread(Runnable {
                // A file counts as gone if it no longer exists or if delete succeeds, so a file
                // already removed elsewhere is still dropped from the list.
                val gone = checked.filter { File(it.absolutePath).let { file -> !file.exists() || file.delete() } }
                BaseConstant.mainHandler.post {
                    // The keys are copied to a list first, because removing entries from map while
                    // iterating its live key set would throw.
                    for (group in map.keys.toList()) {
                        map[group]?.removeAll(gone)
                        // a group left with only its title is dropped
                        if (map[group]?.all { it is TitleBean_Group } == true) {
                            map.remove(group)
                        }
                    }
                    stack.removeAll(gone)
                    adapter?.notifyDataSetChanged()
                    // the screen may be gone by now
                    if (view != null) upText()
                }
            })
            // The count shown in the dialog is the size of stack when the button is clicked. The
            // thread's copy was taken at the same moment.
            AlertDialog.Builder(context)
                    .setTitle(R.string.deleteFile)
                    .setMessage(String.format(resources.getString(R.string.askDelete), "${stack.size}"))
                    .setNegativeButton(R.string.no) { _, _ -> }
                    .setPositiveButton(R.string.yes) { _, _ ->
                        try {
                            // Any exception from starting the thread is swallowed, and then
                            // nothing is deleted.
                            thread.start()
                        } catch (e: Exception) {
                        }
                    }.show()
        }
        // Toggles the header's selected state and applies the new state to every file and title,
        // adding files to stack or removing them.
        requireView().requireViewById<ImageView>(R.id.allChoose).setOnClickListener { view ->
            view.isSelected = !view.isSelected
            val check = view.isSelected
            // Iterates over a copy of the keys. An exception in one group is swallowed and the
            // loop moves on to the next group.
            for (n in map.keys.toIntArray()) {
                try {
                    map[n]?.forEach {
                        when (it) {
                            is AllFileBean -> {
                                it.isCheck = check
                                if (check) {
                                    stack.add(it)
                                } else {
                                    stack.remove(it)
                                }
                            }
                            is TitleBean_Group -> {
                                it.isCheck = check
                            }
                            else -> {
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            upText()
            adapter?.notifyDataSetChanged()
        }
    }

    val map = hashMapOf<Int, ArrayList<Any>>()
    override fun onNext(fileBeans: MutableList<AllFileBean>) {
        loadingDialog?.let {
            if (it.isShowing)
                it.dismiss()
        }
        for (allFileBean in fileBeans) {
            // A bean with a null group ends the whole call. Later beans in the batch are not
            // added, and the adapter is not notified.
            val group = allFileBean.group ?: return
            val groupList: ArrayList<Any>?
            if (!map.containsKey(group)) {
                groupList = ArrayList()
                val titleBean = TitleBean_Group()
                if (language != Language.zh_CN) {
                    // Outside zh_CN, the month's name is looked up in MonthIndexMap, falling back
                    // to Undecimber when no entry matches.
                    titleBean.title =
                            "${(MonthIndexMap.values().find {
                                allFileBean.month == it.month
                            } ?: MonthIndexMap.Undecimber).name} ${allFileBean.year}"
                } else
                    titleBean.title = "${allFileBean.year}年${allFileBean.month + 1}月"
                groupList.add(titleBean)
                map[group] = groupList
            } else {
                groupList = map[group]
            }
            groupList?.add(allFileBean)
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Dismisses the dialog only while the fragment is still attached.
     */
    override fun onComplete() {
        loadingDialog?.let {
            if (it.isShowing&&isAdded)
                it.dismiss()
        }
        // A scan that found nothing hides the select-all row.
        if (map.isEmpty() && view != null)
            requireView().requireViewById<RelativeLayout>(R.id.relative).visibility = View.GONE
    }

    /**
     * Tapping a file row opens that file with an external app. Title rows are ignored.
     */
    override fun onMyClick(view: View, t: Any) {
        super.onMyClick(view, t)
        if (t is AllFileBean&&t.absolutePath!=null) {
            toAppOpenFile(File(t.absolutePath!!))
        }
    }

    /**
     * Position indexes the group's whole list, title included, so position 1 is the group's first
     * file. The adapter is expected to have already set the item's isCheck before this call.
     */
    override fun onGroupItemCheck(group: Int, position: Int, isCheck: Boolean) {
        super.onGroupItemCheck(group, position, isCheck)
        val item = map[group]?.get(position) ?: return
        if (item is AllFileBean) {
            if (!isCheck) {
                stack.remove(item)
            } else {
                stack.add(item)
            }
        }
        val list = map[group] ?: return
        // The group's title is checked only when every file in the group now is; an unchecked
        // file unchecks it and select-all.
        if (!isCheck || list.all { it is TitleBean_Group || (it as? AllFileBean)?.isCheck == isCheck }) {
            if (!isCheck) requireView().requireViewById<ImageView>(R.id.allChoose).isSelected = false
            for (any in list) {
                when (any) {
                    is AllFileBean -> {
                    }
                    is TitleBean_Group -> {
                        any.isCheck = isCheck
                    }
                }
            }
            adapter?.notifyDataSetChanged()
        }
        upText()
    }

    /**
     * Sets every file in the group to isCheck. Stack is updated only for files whose state
     * actually changes, so no file is removed or added twice.
     */
    override fun onGroupTitleCheck(group: Int, isCheck: Boolean) {
        super.onGroupTitleCheck(group, isCheck)
        val list = map[group] ?: return
        for (any in list) {
            when (any) {
                is AllFileBean -> {
                    if (isCheck != any.isCheck) {
                        any.isCheck = isCheck
                        if (!isCheck) {
                            stack.remove(any)
                        } else {
                            stack.add(any)
                        }
                    }
                }
            }
        }
        // Select-all follows the new state only when every title's flag matches it. This method
        // changes file flags only, so each title's flag is read as it was set before this call.
        if (map.values.all { it.all { it is AllFileBean || (it as? TitleBean_Group)?.isCheck == isCheck } })
            requireView().requireViewById<ImageView>(R.id.allChoose).isSelected = isCheck
        upText()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Syncs the bottom bar with stack. It is hidden when nothing is checked; otherwise it is shown
     * with the checked count in the clean button's text. It requires the fragment's view to exist.
     */
    fun upText() {
        if (stack.isEmpty()) {
            requireView().requireViewById<LinearLayout>(R.id.bottomButton)
                    ?.visibility = View.GONE

        } else {
            requireView().requireViewById<LinearLayout>(R.id.bottomButton)
                    ?.visibility = View.VISIBLE
            requireView().requireViewById<Button>(R.id.clean).text =
                    String.format(
                            resources.getString(R.string.cleanFielTip),
                            "${stack.size}"
                    )
        }
    }

}
