/*
 * Shows the image files of one entry held by the open WeChatAndQQCleanActivity as a four-column
 * grid, grouped by month under title rows. initView filters the entry's file list, wraps each file
 * in an ImageBean and builds mapData, which the PhotoAdapter renders. Checks from the adapter
 * callbacks and the all-choose toggle keep each bean's check flag and the stack set of selected
 * images in step. A confirmed delete runs on a background thread, then posts back to the main
 * thread to update the counts, the set, the grid and the bottom button.
 */
package com.elmemex.cleaning.ui.fragment

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.baseclass.UserActivityManager
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.PhotoAdapter
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.bean.WeChatAndQQItemBean
import com.elmemex.cleaning.ui.activity.WeAndQQManagerActivity
import com.elmemex.cleaning.ui.activity.WeChatAndQQCleanActivity
import com.elmemex.cleaning.utils.Language
import com.elmemex.cleaning.utils.MonthIndexMap
import com.elmemex.cleaning.utils.language
import com.elmemex.cleaning.utils.toAppOpenFile

import java.io.File

class WeAndQQPicFragment : BaseFragment(), ItemOnClick<Any> {
    companion object {
        val KEY: String = "key"
    }

    /**
     * Takes the first WeChatAndQQCleanActivity found in the activity stack, or null if none is
     * there; evaluated once.
     */
    private val act: WeChatAndQQCleanActivity? by lazy {
        UserActivityManager.getInstance().mActivityStack
            .filterIsInstance<WeChatAndQQCleanActivity>().firstOrNull()
    }

    /**
     * Bound to the main looper so the delete thread can hand its results back to the UI thread.
     */
    val handler by lazy { Handler(Looper.getMainLooper()) }
    private var adapter: PhotoAdapter? = null
    /**
     * The images currently selected; its size drives the button text and the delete prompt.
     */
    val stack = HashSet<ImageBean>()
    override fun getLayoutId(): Int = R.layout.frag_we_and_qq_pic_clean

    /**
     * Maps a month group to a list whose first element is that group's TitleBean_Group, followed
     * by its ImageBeans in file-list order.
     */
    val mapData = HashMap<Int, ArrayList<Any>>()
    /**
     * The entry key from the arguments; -1 when there are no arguments or the key is missing.
     */
    val key by lazy { arguments?.getInt(KEY, -1) ?: -1 }
    override fun initView() {
        super.initView()
        // Without the activity or a valid key the grid stays empty and no click handlers are set.
        if (act == null) {
            return
        }
        if (key == -1) {
            return
        }

        // A missing entry or a null file list also leaves the screen unwired.
        val item = act!!.map[key]
        item?.let {
            item.fileList?.let { list ->
                // Drop entries that no longer exist or are not regular files
                var i = 0
                // The index only advances when the file is kept, because remove shifts the next
                // element into slot i.
                while (i < list.size) {
                    if (list[i].exists() && list[i].isFile) {
                        i++
                    } else {
                        list.remove(list[i])
                    }
                }
                val imageBeans = ArrayList<ImageBean>(list.size)
                for (file in list) {
                    imageBeans.add(ImageBean().apply {
                        this.fileLastModified = file.lastModified()
                        this.fileSize = file.length()
                        this.absolutePath = file.absolutePath
                        // With year 2023 and month 4 the group is 2023*12+4 = 24280, so every file
                        // in the same year and month shares one key.
                        this.group = this.year * 12 + this.month
                    })
                }
                for (bean in imageBeans) {
                    // The first bean of a group creates its list and puts the title row in first.
                    // Month is treated as zero-based, so month 4 gives "2023年5月" in Chinese.
                    val data = if (!mapData.containsKey(bean.group)) {
                        ArrayList<Any>().also {
                            mapData[bean.group] = it
                            it.add(TitleBean_Group().apply {
                                this.title =
                                    if (language == Language.zh_CN) "${bean.year}年${bean.month + 1}月" else MonthIndexMap.values()
                                        .firstOrNull() { it.month == bean.month }
                                        ?.let { "${it.name} ${bean.year}" }
                                        ?: "${MonthIndexMap.Undecimber.name} ${bean.year}"
                            })
                        }
                    } else {
                        mapData[bean.group]
                    }
                    data?.add(bean)
                }
                // The adapter gets the mapData instance itself, so later changes to the map show
                // up on notifyDataSetChanged.
                view!!.findViewById<RecyclerView>(R.id.recyclerView)!!.let {
                    it.layoutManager = GridLayoutManager(context, 4)

                    adapter = PhotoAdapter(
                        context!!,
                        mapData
                    )
                    adapter?.itemOnClick = this@WeAndQQPicFragment
                    view!!.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
                }
                // Clicks are wired only once the grid has data.
                initClick()
            }
        }
    }

    /** True while a delete runs, so a second one is refused. */
    private var isDeleting = false

    private fun initClick() {
        view!!.findViewById<Button>(R.id.clean)!!.setOnClickListener {

            // A new thread is built on every click, but it only starts when the dialog is
            // confirmed.
            val thread = Thread {
                isDeleting = true
                // a file that can't be deleted stays listed and selected
                val deleted = ArrayList<ImageBean>()
                stack.iterator().forEach {
                    val file = File(it.absolutePath)
                    // An image counts as deleted only if the file exists and delete returns true.
                    if (file.exists() && file.delete()) {
                        deleted.add(it)
                        // The group's list is copied, the matching bean is taken out and the copy
                        // is stored back. The break stops the index loop after the removal has
                        // shortened the list.
                        var data = mapData[it.group]?.let { it1 -> ArrayList(it1) }
                        data?.let { it1 ->
                            for (i in 0 until it1.size){
                                val element = it1[i]
                                if (element is ImageBean && (element == it)) {
                                    it1.remove(element)
                                    mapData[it.group] = it1
                                    break
                                }
                            }
                        }
                        // A group with only its title left is dropped from the map, so it no longer
                        // gets a title row.
                        if (data == null || data.all { it1 -> it1 is TitleBean_Group }) {
                            mapData.remove(it.group)
                        }
                    }
                }
                // Runs after every selected file has been tried, so the count and the set are
                // updated in one step.
                handler.post {
                    isDeleting = false
                    (context as? WeAndQQManagerActivity)?.setCount(key, deleted.size)
                    // Only deleted images leave the selection, so failed ones stay counted in the
                    // button text.
                    stack.removeAll(deleted)
                    loadingDialog.dismiss()
                    // the screen may be gone by now, e.g. after a rotation
                    if (view == null) return@post
                    // No image remains selected from the earlier all-choose, so the toggle is
                    // cleared.
                    view!!.findViewById<LinearLayout>(R.id.allChoose)!!.isSelected =
                        false

                    adapter?.notifyDataSetChanged()
                    upText()
                }
            }
            // While a delete is running, a further click only shows a toast.
            if (!isDeleting) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.deleteFile)
                    .setMessage(String.format(getString(R.string.askDelete), stack.size.toString()))
                    .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(R.string.yes) { dialog, which ->
                        loadingDialog.setCancelable(false)
                        loadingDialog.setTitleText(R.string.runDelete)
                        loadingDialog.show()
                        thread.start()
                    }
                    .show()
            } else {
                Toast.makeText(context, R.string.runDelete, Toast.LENGTH_SHORT).show()
            }
        }

        view!!.findViewById<LinearLayout>(R.id.allChoose)!!.setOnClickListener {
            it.isSelected = !it.isSelected
            // Sets every title and image in every group to the new toggle state, adding images to
            // the selection or removing them from it.
            mapData.keys.iterator().forEach { groupKey ->
                mapData[groupKey]?.apply {
                    for (data in this) {
                        when (data) {
                            is TitleBean_Group -> data.check = it.isSelected
                            is ImageBean -> {
                                data.check = it.isSelected
                                if (data.check) {
                                    stack.add(data)
                                } else {
                                    stack.remove(data)
                                }
                            }
                        }
                    }

                }
            }
            upText()
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only image items react: a bean without a path is ignored, and otherwise the file is opened.
     */
    override fun onMyClick(view: View, t: Any) {
        super.onMyClick(view, t)
        when (t) {
            is ImageBean -> {
                t.absolutePath ?: return
                toAppOpenFile(this, File(t.absolutePath!!))
            }
        }
    }

    /**
     * The position indexes the group's list, where index 0 is the title row, so it only acts when
     * that slot holds an ImageBean.
     */
    override fun onGroupItemCheck(group: Int, position: Int, isCheck: Boolean) {
        super.onGroupItemCheck(group, position, isCheck)
        mapData[group]?.let {
            val item = it[position]
            when (item) {
                is ImageBean -> {
                    item.check = isCheck
                    if (isCheck) {
                        stack.add(item)
                    } else {
                        stack.remove(item)
                    }
                    // isAll is true when every image in the group now has the same check state as
                    // this click. The group title is checked only then, and unchecked by any
                    // unchecked image.
                    val isAll = !it.any { it is ImageBean && it.check != isCheck }
                    // Checking one image while others in the group are still unchecked changes
                    // neither the title nor the all-choose state, and no grid refresh is made.
                    // Only the button text updates.
                    if (isAll || !isCheck) {
                        mapData[group]?.apply {
                            forEach {
                                if (it is TitleBean_Group) {
                                    it.check = isCheck
                                }
                            }
                        }
                        upAllChoose()
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
        upText()
    }

    override fun onGroupTitleCheck(group: Int, isCheck: Boolean) {
        super.onGroupTitleCheck(group, isCheck)
        // Applies the title's state to every image in the group, keeping the selection set in
        // step.
        mapData[group]?.apply {
            for (item in this) {
                when (item) {
                    is ImageBean -> {
                        item.check = isCheck
                        if (isCheck) {
                            stack.add(item)
                        } else {
                            stack.remove(item)
                        }
                    }
                    is TitleBean_Group -> {
                        item.check = isCheck
                    }
                }
            }
        }
        upAllChoose()
        upText()
        adapter?.notifyDataSetChanged()
    }

    private fun upAllChoose() {
        // The toggle is on only when no group title is unchecked; with an empty map this is also
        // true.
        val isAllChecked = !mapData.values.any { data ->
            data.any {
                if (it is TitleBean_Group) {
                    !it.check
                } else {
                    false
                }
            }
        }
        view!!.findViewById<LinearLayout>(R.id.allChoose)!!.isSelected = isAllChecked
    }

    fun upText() {
        // An empty selection hides the bottom bar; otherwise the clean button shows the selected
        // count.
        if (stack.isEmpty()) {
            view!!.findViewById<LinearLayout>(R.id.bottomButton)!!.visibility = View.GONE
        } else {
            view!!.findViewById<LinearLayout>(R.id.bottomButton)!!.visibility = View.VISIBLE
            view!!.findViewById<Button>(R.id.clean)!!.text =
                String.format(getString(R.string.deletePicC), stack.size.toString())
        }
    }
}
