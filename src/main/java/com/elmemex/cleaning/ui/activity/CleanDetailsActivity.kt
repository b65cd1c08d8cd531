/*
 * Shows a finished scan as a sectioned list, lets the user check entries, and deletes the checked
 * files. The open members supply the sections, the event posted after a clean, a gate on cleaning
 * and the way the scan is dropped; by default they read and clear CleanFragment2's shared list.
 * Every check or uncheck passes through onCheckItem, which keeps cleanSize and cleanFile in step
 * and shows or hides the bottom button. Pressing clean deletes cleanFile on a separate thread,
 * posts finishState and CLEAN_COM, and opens CompleteActivity with the total.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.SectionAdapter
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.bean.SectionHeader
import com.elmemex.cleaning.bean.SectionItem
import com.elmemex.cleaning.ui.fragment.CleanFragment2
import com.elmemex.cleaning.utils.getSizeString
import com.qmuiteam.qmui.widget.section.QMUISection

import java.io.File

import kotlinx.android.synthetic.main.act_clean_detail_clean.*
import org.greenrobot.eventbus.EventBus

open class CleanDetailsActivity : BaseActivity(), ItemOnClick<GarbageBean> {
    /** The scan result shown: each section's title and entries. */
    open val sections: List<Pair<String, List<GarbageBean>>> get() = CleanFragment2.listData

    /** Posted once a clean is done, for the screen that scanned. */
    open val finishState: Any get() = CleanFragment2.ScanState.finishClean

    /** Whether the clean may go ahead; a screen that can't lets the user know itself. */
    open fun mayClean() = true

    /** Drops the scan result, after its checked files are deleted. */
    open fun clearScan() = CleanFragment2.listData.clear()

    /**
     * Built in initView and destroyed in onDestroy; if initView never ran, the ?. call skips
     * destroy.
     */
    private var adController: AdController? = null
    var cleanSize = 0L //文件大小
    private val mAdapter: SectionAdapter by lazy { SectionAdapter() }
    /**
     * Files to delete on clean; as a set it holds each file once, even when two checked entries
     * reach it.
     */
    var cleanFile = HashSet<File>()

    override fun getLayoutId(): Int = R.layout.act_clean_detail_clean

    override fun initView() {

        section_layout.setLayoutManager(LinearLayoutManager(this))
        section_layout.setAdapter(mAdapter, true)
        val data: ArrayList<QMUISection<SectionHeader, SectionItem>> = arrayListOf()

        // One section per entry: the first value is the header title, the second the beans for
        // that section.
        sections.forEach { section ->
            data.add(createSection(section.first, ArrayList<SectionItem>(section.second.size).apply {
                section.second.forEach {
                    // items checked on an earlier visit count towards this clean
                    if (it.isChack) onCheckItem(it, true)
                    SectionItem().apply {
                        this.data = it
                        add(this)
                    }
                }
            }))
        }
        // Handing the adapter this activity routes the user's checks into onCheckItem.
        mAdapter.setData(data)
        mAdapter.itemOnClick = this

        initClick()

        adController = AdController.Builder(this)
            .setPage("see_detail")
            .setContainer(frameLayout)
            .setBannerContainer(frameLayoutBanner)
            .create()
        adController?.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        adController?.destroy()
    }

    private fun initClick() {
        barBack.setOnClickListener { finish() }
        barTitle.setText(R.string.assuredClean)
        clean.setOnClickListener {
            // Nothing happens when no size is checked or when mayClean refuses.
            if (cleanSize <= 0 || !mayClean())
                return@setOnClickListener
            // Deletion and clearing run on a new thread, so the events, CompleteActivity and
            // finish below go ahead without waiting for them; the result of each delete is
            // ignored.
            Thread(Runnable {
                cleanFile.forEach {
                    it.delete()
                }
                clearScan()
            }).start()
            EventBus.getDefault().post(finishState)
            EventBus.getDefault().post(CLEAN_COM)
            val intent = Intent(this@CleanDetailsActivity, CompleteActivity::class.java)
            // CompleteActivity receives the checked total under "size_key".
            intent.putExtra("size_key", cleanSize)
            startActivity(intent)
            finish()
        }
    }

    private fun createSection(
        headerTitle: String,
        items: ArrayList<SectionItem>
    ): QMUISection<SectionHeader, SectionItem> {
        val header = SectionHeader().apply {
            title = headerTitle
            // A header starts checked only when its section has items and every item is checked;
            // an empty section's header starts unchecked.
            isChack = items.isNotEmpty() && items.all { it.data?.isChack == true }
        }
        // The section gets its own list rather than the one passed in.
        val list = arrayListOf<SectionItem>()
        list.addAll(items)
        return QMUISection(header, list, true)
    }

    /**
     * Keeps the running total and file set in step with the checks. For example, with cleanSize 0,
     * checking an entry of size 4096 gives 4096 and shows the button with that size formatted;
     * unchecking it brings the total back to 0 and hides the button.
     */
    override fun onCheckItem(t: GarbageBean, isCheck: Boolean) {
        super.onCheckItem(t, isCheck)
        // an entry's files are its own and those of its folders
        val files = t.garbageFile.orEmpty() + t.items.flatMap { it.getFiles() }
        if (isCheck) {
            cleanSize += t.fileSize
            cleanFile.addAll(files)
        } else {
            cleanSize -= t.fileSize
            cleanFile.removeAll(files.toSet())
        }
        if (cleanSize > 0) {
            bottomButton.visibility = View.VISIBLE
            clean.text = String.format(resources.getString(R.string.cleanVar), cleanSize.getSizeString())
        } else {
            bottomButton.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Posted on EventBus after every clean, right after finishState.
         */
        const val CLEAN_COM = "clean_com"
    }
}
