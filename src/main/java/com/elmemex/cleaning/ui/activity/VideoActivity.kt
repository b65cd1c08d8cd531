/*
 * Lists videos found by the shared ScanP presenter, grouped under month headings, and lets the
 * user select and delete them. initView reads the intent's KEY extra into flag, which sets the
 * title and, through inFolder, decides which paths onNext keeps. It then starts the scan, whose
 * results arrive in onNext. onNext files each bean into mapData under its group key, each list
 * starting with a TitleBean_Group heading, and flattens those lists into listData, the adapter's
 * backing list. Checked files are held in stack, which onCheckItem, the select-all button and
 * deletion keep in step with each item's check flag, and upText shows the count.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.View
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.VideoAdapter
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.Language
import com.elmemex.cleaning.utils.MonthIndexMap
import com.elmemex.cleaning.utils.language
import com.elmemex.cleaning.utils.toAppOpenFile
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.act_video_clean.*
import java.io.File

class VideoActivity : BaseMvpActivity<VideoActivity, ScanP>(), ItemOnClick<Any>, ScanP.VideoView {

    companion object {
        const val KEY = "key_v"
        //下载
        const val VALUE_DOWNLOAD = "value_download"
        //相机
        const val VALUE_CAMERA = "value_camera"
    }

    override fun createPresenter(): ScanP {
        return ScanP.single
    }

    /**
     * Null when the extra is missing; then no title is set and inFolder accepts every path.
     */
    private var flag: String? = null

    override fun getLayoutId(): Int = R.layout.act_video_clean


    @Suppress("NAME_SHADOWING")
    override fun initView() {
        flag = intent.getStringExtra(KEY)
        flag?.run {
            when (this) {
                VALUE_DOWNLOAD -> {
                    this@VideoActivity.barTitle.setText(R.string.downVideo)
                }
                VALUE_CAMERA -> {
                    this@VideoActivity.barTitle.setText(R.string.myVideo)
                }
            }
        }

        // The adapter is given listData itself, so later changes to the list only need a
        // notifyDataSetChanged.
        adapter = VideoAdapter(this@VideoActivity, listData)
        adapter?.itemOnClick = this
        recyclerView.layoutManager = LinearLayoutManager(this@VideoActivity)
        recyclerView.adapter = adapter


        initClick()


        // Kept so onDestroy can dispose of the scan and stop onNext calls after the screen is
        // gone.
        disposable = mPresenter.requestData()

    }

    var adapter: VideoAdapter? = null
    /**
     * Flat rows in display order: each month heading followed by its files, larger group keys
     * first.
     */
    val listData = ArrayList<Any>()
    /**
     * Selected files; being a set, checking the same file twice counts it once in the delete
     * label.
     */
    val stack = HashSet<AllFileBean>()
    private var disposable: Disposable? = null

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    private fun initClick() {
        barBack.setOnClickListener {
            finish()
        }
        allChoose.setOnClickListener {
            // The button's own selected state is the select-all toggle; every row, headings
            // included, takes the new value.
            it.isSelected = !it.isSelected
            val realSelect = it.isSelected
            for (i in 0 until listData.size) {
                val item = listData[i]
                if (item is AllFileBean) {
                    item.check = realSelect
                    if (realSelect) {
                        stack.add(item)
                    } else {
                        stack.remove(item)
                    }
                } else if (item is TitleBean_Group) {
                    item.check = realSelect
                }
            }
            upText()
            adapter?.notifyDataSetChanged()
        }
        clean.setOnClickListener {
            // A copy of stack taken on the main thread (the dialog is modal, so it is the one
            // confirmed), so the set can change there while files are deleted.
            val selected = stack.toHashSet()
            // Built here but started only from the yes button, so cancelling deletes nothing.
            val deleteThread = Thread(Runnable {
                selected.forEach {
                    val file = File(it.absolutePath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                // List and set changes go back to the main thread, where the adapter and stack are
                // read.
                BaseConstant.mainHandler.post {
                    listData.removeAll(selected)
                    // a month left with only its heading leaves both lists, as on the photo screen
                    mapData.values.removeAll { list -> list.removeAll(selected); list.size == 1 && listData.removeAll(list) }
                    stack.removeAll(selected)
                    adapter?.notifyDataSetChanged()
                    upText()
                }
            })
            // The dialog count is stack.size, which equals the copy's size at this point.
            AlertDialog.Builder(this)
                    .setTitle(R.string.deleteFile)
                    .setMessage(String.format(resources.getString(R.string.askDeleteVideo),
                            stack.size.toString()))
                    .setNegativeButton(R.string.no) { d, w ->

                    }
                    .setPositiveButton(R.string.yes) { d, w ->
                        deleteThread.start()
                        // Rows leave the list as soon as the user confirms, before the deletion
                        // thread finishes, and the adapter is told at once; the main-thread post
                        // removes them again and takes them out of stack.
                        listData.removeAll(selected)
                        adapter?.notifyDataSetChanged()
                    }
                    .show()
        }
    }

    /**
     * Group key to that month's rows; entries persist across onNext calls, so later batches add to
     * existing months.
     */
    private val mapData by lazy { HashMap<Int, ArrayList<Any>>() }

    /**
     * Rebuilds listData from all of mapData after each batch, so rows from earlier batches stay
     * shown.
     */
    override fun onNext(fileBeans: List<AllFileBean>) {

        // 按年+月分组
        var flagEmpty = true
        for (bean in fileBeans) {
            // Any exception while filing one bean skips only that bean.
            try {
                // A file without a group, or outside this screen's folder, is skipped.
                val key = bean.group ?: continue
                if (!inFolder(bean.absolutePath ?: "")) continue
                val group = if (!mapData.containsKey(key)) {
                    val arrayList = arrayListOf<Any>()
                    val textGroup = TitleBean_Group()
                    // Chinese titles add one to bean.month, e.g. year 2023 and month 2 read
                    // 2023年3月. Other languages use the name of the MonthIndexMap entry with the
                    // same month, or Undecimber when none matches.
                    textGroup.title = if (language == Language.zh_CN)
                        "${bean.year}年${bean.month + 1}月" else {
                        val values = MonthIndexMap.values()
                        val m: MonthIndexMap? = values.find { month -> month.month == bean.month }
                        "${(m ?: MonthIndexMap.Undecimber).name} ${bean.year}"
                    }
                    arrayList.add(textGroup)
                    mapData[key] = arrayList
                    arrayList
                } else {
                    mapData[key]
                }
                group?.add(bean)
                if (mapData.isNotEmpty()) {
                    flagEmpty = false
                }
                if (flagEmpty) {
                    relative.visibility = View.GONE
                }
            } catch (e: Exception) {
                continue
            }
        }
        listData.clear()
        // Keys are sorted by their negation, so larger keys come first: keys 5, 9, 7 give the
        // order 9, 7, 5.
        mapData.keys.toList().sortedBy { -it }.forEach {
            val list = mapData[it]
            if (list != null) {
                list.forEach {
                    listData.add(it)
                }
            }
        }
        // relative is hidden only when nothing is listed and this batch filed no file.
        if (listData.isEmpty() && flagEmpty) {
            relative.visibility = View.GONE
        }
        adapter?.notifyDataSetChanged()
    }

    override fun onMyClick(view: View, t: Any) {
        super.onMyClick(view, t)
        if (t is AllFileBean) {
            // A file without a path opens nothing.
            if (t.absolutePath != null) {
                val file = File(t.absolutePath)
                toAppOpenFile(this, file)
            }
        }
    }

    override fun onCheckItem(t: Any, isCheck: Boolean) {
        super.onCheckItem(t, isCheck)
        if (t is AllFileBean) {
            t.check = isCheck
            if (isCheck) {
                stack.add(t)
            } else {
                stack.remove(t)
            }
        } else if (t is TitleBean_Group) {
            t.check = isCheck
            // Walks the rows after the heading up to the next non-file row, so with [H1, a, b, H2,
            // c] checking H1 changes a and b only.
            ARRAY_LIST@ for (i in (listData.indexOf(t) + 1) until listData.size) {
                val item = listData[i]
                if (item !is AllFileBean) {
                    break@ARRAY_LIST
                }
                item.check = isCheck
                if (isCheck) {
                    stack.add(item)
                } else {
                    // When unchecking with nothing selected, the loop stops here and the rows
                    // after this one keep their check flag.
                    if (stack.isEmpty()) {
                        break@ARRAY_LIST
                    }
                    stack.remove(item)
                }
            }
        }
        upText()
        adapter?.notifyDataSetChanged()
    }

    /** Camera videos lie under the camera folder, downloaded ones under the download folder. */
    private fun inFolder(path: String) = when (flag) {
        // A substring test on the whole path, not a prefix check.
        VALUE_CAMERA -> path.contains(Constant.CAMERA)
        VALUE_DOWNLOAD -> path.contains(Constant.DOWNLOAD)
        else -> true
    }

    /**
     * Hides the delete bar when nothing is selected; otherwise writes the selected count into the
     * clean button's label.
     */
    fun upText() {
        if (stack.isEmpty()) {
            bottomButton.visibility = View.GONE
        } else {
            bottomButton.visibility = View.VISIBLE
            clean.text = String.format(resources.getString(R.string.deleteVideoC), stack.size.toString())
        }
    }

}
