/*
 * Lists the music files found by a scan, so the user can open them or check some and delete them.
 * The companion list musicList holds what the scan found. initView copies it into listData for the
 * adapter. Each later music event from HomeActivity2P appends the newest entry of musicList.
 * Checking an item pushes it onto cleanStack and adds its size to cleanSize, which shows the clean
 * bar. The clean button removes the checked items from both lists and deletes their files.
 */
package com.elmemex.cleaning.ui.activity

import androidx.recyclerview.widget.LinearLayoutManager
import android.view.View

import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.MusicAdapter
import com.elmemex.cleaning.bean.MusicBean
import com.elmemex.cleaning.presenter.HomeActivity2P
import com.elmemex.cleaning.utils.getSizeString
import com.elmemex.cleaning.utils.toAppOpenFile

import java.io.File
import java.util.Stack

import kotlinx.android.synthetic.main.act_music_clean.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MusicActivity : BaseActivity(),ItemOnClick<MusicBean> {

    companion object {
        /**
         * It lives in the companion object, so it outlives this activity. That is why onDestroy
         * clears the check flags on its items.
         */
        val musicList: ArrayList<MusicBean> = arrayListOf()
    }

    private var adController: AdController? = null
    lateinit var adapter: MusicAdapter
    internal val listData = arrayListOf<MusicBean>()
    /**
     * Holds the items now checked. Unchecking removes the item by equality, so the stack order is
     * never used.
     */
    internal var cleanStack = Stack<MusicBean>()
    /**
     * Running total of the checked items' sizes, with a null size counted as zero. It is shown in
     * the clean button's label.
     */
    private var cleanSize = 0L

    override fun getLayoutId() = R.layout.act_music_clean

    override fun initView() {
        // EventBus throws if an already registered subscriber registers again, so the call is
        // guarded.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        barTitle.setText(R.string.musicManager)
        barBack.setOnClickListener { finish() }

        recyclerView.layoutManager = LinearLayoutManager(this)

        // Copies only the files found so far. Later finds arrive one at a time through onNextFile.
        listData.addAll(musicList)
        adapter = MusicAdapter(this, listData)
        recyclerView.adapter = adapter
        adapter.itemOnClick = this

        buttonClean.setOnClickListener {
            // Removing from musicList as well keeps deleted files from coming back on a later
            // visit.
            musicList.removeAll(cleanStack)
            listData.removeAll(cleanStack)
            adapter.notifyDataSetChanged()
            // Nothing is checked after cleaning, so the total resets and the bar is hidden.
            cleanSize = 0L
            relative.visibility = View.GONE
            // The thread deletes a copy, and the stack is emptied here on the main thread, so a
            // second press, or a file checked meanwhile, only acts on items checked since.
            val toDelete = cleanStack.toList()
            cleanStack.clear()
            Thread {
                toDelete.forEach { File(it.absolutePath).delete() }
            }.start()
        }

        // The loading dialog shows only when no file has been found yet and the scan is still
        // running. The first music event or completion dismisses it.
        if (listData.isEmpty() && !HomeActivity2P.isComplete) {
            loadingDialog?.setTitleText(R.string.loading)
            loadingDialog?.show()
        }

        adController = AdController.Builder(this)
                .setPage("commonly_used_page_second_level")
                .setBannerContainer(frameLayoutBanner)
                .create().apply { show() }
    }

    override fun onDestroy() {
        adController?.destroy()
        // The check flags are stored on the shared beans, so a later visit would otherwise start
        // with stale checks.
        for (i in musicList.indices) {
            musicList.get(i).check = false
        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * 搜索到一个新的音乐文件，插入RecyclerView
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNextFile(nextFile: HomeActivity2P.NextFileType) {

        if (nextFile != HomeActivity2P.NextFileType.music) return
        // the scan's last post of every type brings no new file
        if (HomeActivity2P.isComplete) return onComplete()

        // last() throws on an empty list.
        if (musicList.isEmpty()) return

        if (loadingDialog?.isShowing == true)
            loadingDialog?.dismiss()

        // For example, if listData has 3 items, the new one lands at index 3 and
        // notifyItemInserted(3) animates only that row.
        listData.add(musicList.last())
        adapter.notifyItemInserted(listData.size - 1)
    }

    /**
     * 数据加载完成，关闭加载对话框
     */
    fun onComplete() {
        if (loadingDialog?.isShowing == true)
            loadingDialog?.dismiss()
    }

    override fun onMyClick(view: View, t: MusicBean) {
        super.onMyClick(view, t)
        toAppOpenFile(this, File(t.absolutePath))
    }

    /**
     * Position indexes listData, so it must match the adapter's rows. For example, checking items
     * of 2000000 and 500000 gives 2500000, and unchecking the first leaves 500000.
     */
    override fun onCheckItemPos(position: Int, isCheck: Boolean) {
        super.onCheckItemPos(position, isCheck)
        if (isCheck) {
            cleanStack.push(listData[position])
            cleanSize += listData[position].size ?: 0L
        } else {
            cleanStack.remove(listData[position])
            cleanSize -= listData[position].size ?: 0L
        }

        if (cleanStack.size == 0) {
            relative.visibility = View.GONE
        } else {
            if (relative.visibility == View.GONE) relative.visibility = View.VISIBLE
            buttonClean.text = String.format(resources.getString(R.string.cleanVar, getSizeString(cleanSize)))
        }
    }
}
