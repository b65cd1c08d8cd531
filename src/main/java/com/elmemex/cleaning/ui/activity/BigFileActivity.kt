/*
 * Shows the large-file entries held in a shared static list, lets the user check some or all of
 * them, and deletes the checked files after a confirm dialog. The list can keep growing while the
 * screen is open: each bigFile NextFileType event on the EventBus refreshes the adapter, and once
 * HomeActivity2P.isComplete is true the list is sorted. Check callbacks from the adapter and the
 * select-all box feed deleteStack, whose size drives the bottom button through updateView.
 * EventBus registration in initView is undone in onDestroy.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.FileAdapter
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.presenter.HomeActivity2P
import com.elmemex.cleaning.utils.toAppOpenFile
import com.elmemex.cleaning.view.spinner.MySpinner

import java.io.File

import kotlinx.android.synthetic.main.act_bigfile_clean.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BigFileActivity : BaseActivity(), ItemOnClick<AllFileBean> {
    companion object {
        const val BIG = 423
        /**
         * Lives in the companion, so entries outlive any one activity instance; onDestroy only
         * clears their check flags and leaves the entries in place.
         */
        val bigFile = ArrayList<AllFileBean>()
    }

    override fun getLayoutId(): Int = R.layout.act_bigfile_clean

    private var adapter: FileAdapter? = null
    internal var spinner: MySpinner? = null
    /**
     * A HashSet, so checking the same bean twice counts once in the size shown on the clean
     * button.
     */
    internal val deleteStack = HashSet<AllFileBean>()
    /**
     * Lazy because resources are only usable once the activity exists; the list position matches
     * the orderIndex given to sortList, 0 for sizeUnOrder and 1 for sizeOrder.
     */
    private val spinnerData by lazy {
        listOf(R.string.sizeUnOrder, R.string.sizeOrder)
            .map { resources.getString(it) }
    }

    private var adController: AdController? = null

    override fun initView() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        barTitle.setText(R.string.bigFile)
        // Drop entries whose files no longer exist on disk
        var i = 0
        // The index only advances when an entry is kept, because remove shifts later entries down;
        // removing index 2 of 5 moves the old index 3 into slot 2, which is checked next.
        while (i < bigFile.size) {
            val bean = bigFile[i]
            if (!File(bean.absolutePath).exists()) {
                bigFile.remove(bean)
                continue
            }
            i++
        }
        adapter = FileAdapter(this, bigFile, BIG)
        adapter?.itemOnClick = this
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        initClick()
        // The loading dialog appears only while the scan is unfinished and nothing has arrived
        // yet; if the scan is already done the list is sorted at once.
        if (!HomeActivity2P.isComplete) {
            if (bigFile.isEmpty()) {
                loadingDialog.show()
            }
        } else onComplete()

        adController = AdController.Builder(this)
            .setPage("commonly_used_page_second_level")
            .setBannerContainer(frameLayoutBanner)
            .create()
        adController?.show()
    }

    override fun onDestroy() {
        adController?.destroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Needed because bigFile outlives this screen; the next instance would otherwise start
        // with entries still checked while its deleteStack is empty.
        bigFile.forEach { it.check = false }
        super.onDestroy()
    }

    private fun initClick() {
        barBack.setOnClickListener { finish() }
        requireViewById<View>(R.id.clean).setOnClickListener {
            // Deleting is blocked until the scan is complete; only a toast is shown.
            if (!HomeActivity2P.isComplete) {
                Toast.makeText(this@BigFileActivity, R.string.loading, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The worker deletes a copy of deleteStack taken on the main thread at the confirm, so
            // check handlers may change deleteStack meanwhile and a file checked later is not
            // deleted.
            val confirmed = HashSet<AllFileBean>()
            val thread = Thread(Runnable {
                for (fileBean in confirmed) {
                    File(fileBean.absolutePath).delete()
                }
                // updateView touches views, so it is posted back to the UI thread after the
                // deletes finish.
                runOnUiThread { updateView() }
            }, "删除大文件")
            AlertDialog.Builder(this@BigFileActivity)
                .setTitle(R.string.deleteFile)
                .setMessage(String.format(resources.getString(R.string.askDelete), deleteStack.size.toString()))
                .setNegativeButton(R.string.no) { _, _ -> }
                .setPositiveButton(R.string.yes) { _, _ ->
                    confirmed.addAll(deleteStack)
                    deleteStack.clear()
                    // Entries leave the list on the main thread before the worker starts, so the
                    // adapter never shows a file that is being deleted.
                    bigFile.removeAll(confirmed)
                    adapter?.notifyDataSetChanged()
                    updateView()
                    thread.start()
                }.show()

        }
        requireViewById<View>(R.id.checkbox).setOnClickListener { view ->
            view.isSelected = !view.isSelected
            if (view.isSelected) {
                // Select-all puts every current entry in deleteStack; unselecting removes only
                // beans that are still in bigFile.
                deleteStack.addAll(bigFile)
            } else {
                deleteStack.removeAll(bigFile)
            }
            bigFile.forEach { it.check = view.isSelected }
            updateView()
            adapter?.notifyDataSetChanged()
        }
        requireViewById<View>(R.id.order).setOnClickListener {
            if (spinner == null) {
                // Built once on the first tap and reused; the picked index goes straight to
                // sortList.
                spinner = MySpinner(this@BigFileActivity, requireViewById<TextView>(R.id.order), spinnerData)
                spinner?.setOnMyClickItem(object : MySpinner.OnMyClickItem {
                    override fun onClickItenData(index: Int) {
                        sortList(index)
                    }
                })
            }
            spinner?.showPopupWindow()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNextFile(nextFile: HomeActivity2P.NextFileType) {
        if (nextFile != HomeActivity2P.NextFileType.bigFile) {
            return
        }
        // The first bigFile event ends the loading state, whether or not the scan is finished.
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        // 扫描完毕
        if (HomeActivity2P.isComplete) {
            onComplete()
        }
        try {
            // Assumes the new entry was appended at the end of bigFile; any exception is only
            // printed.
            adapter?.notifyItemInserted(bigFile.size - 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onComplete() {
        sortList()
    }

    internal fun sortList(orderIndex: Int = 0) {
        bigFile.apply {
            if (size > 1) {
                // orderIndex 0 sorts on the negated size, which gives descending order: sizes 5,
                // 20, 10 become 20, 10, 5; any other index sorts ascending.
                sortBy { if (orderIndex == 0) -it.fileSize else it.fileSize }
            }
        }
        adapter?.notifyDataSetChanged()
    }

    override fun onCheckItem(bean: AllFileBean, isCheck: Boolean) {
        super.onCheckItem(bean, isCheck)
        // Entries with a null path can be neither checked into deleteStack nor opened.
        if (bean.absolutePath != null)
            if (isCheck)
                pushStack(bean)
            else
                removeStack(bean)
        updateView()
    }

    override fun onMyClick(v: View, bean: AllFileBean) {
        super.onMyClick(v, bean)
        if (bean.absolutePath != null)
            toAppOpenFile(File(bean.absolutePath))
    }

    private fun pushStack(fileBean: AllFileBean) {
        deleteStack.add(fileBean)
        updateView()
    }
    private fun removeStack(fileBean: AllFileBean) {
        deleteStack.remove(fileBean)
        updateView()
    }

    private fun updateView() {
        // Shows the bottom button with the count while anything is checked, for example 3 checked
        // fills "3" into cleanFielTip, and hides it with GONE when deleteStack is empty.
        if (deleteStack.size > 0) {
            if (bottomButton.visibility != View.VISIBLE) {
                bottomButton.visibility = View.VISIBLE
            }
            requireViewById<Button>(R.id.clean).text = String.format(
                resources.getString(R.string.cleanFielTip), deleteStack.size.toString())
        } else {
            if (bottomButton.visibility != View.GONE) {
                bottomButton.visibility = View.GONE
            }
        }
    }


}
