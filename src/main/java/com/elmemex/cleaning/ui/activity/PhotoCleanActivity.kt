/*
 * Shows a photo-cleaning screen with two sections: a preview of the garbage images held in the
 * shared list in CleanFragment2, and a list of similar photos found on a background thread.
 * initView registers the activity as a change listener on that shared list, and onDestroy removes
 * it. In between, onAdd, onAddAll, onSizeSmall and onComplete keep a preview list of up to four
 * items and a running total count in step with the shared list. The clean button asks for
 * confirmation in a dialog, deletes every listed file on a worker thread, then clears the lists
 * and posts an EventBus message with a count of zero.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Toast

import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.EvenBusType
import com.elmemex.cleaning.bean.EventMsg
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean
import com.elmemex.cleaning.ui.fragment.CleanFragment2
import com.elmemex.cleaning.utils.MyArrayList
import com.elmemex.cleaning.utils.PhotoRepository
import com.elmemex.cleaning.utils.SimilarPhoto
import com.elmemex.cleaning.view.PhotoCleanItemView

import io.reactivex.disposables.Disposable

import java.io.File

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.act_photoclean_clean.*

import org.greenrobot.eventbus.EventBus

/**
 * 这里使用一个类管理显示列表数据
 * 但是监听数据变动是CleanFragment2里面全局的静态变量
 * 这里只维护activity自身的变量
 */
class PhotoCleanActivity : BaseActivity(), MyArrayList.ListChange<ImageBean> {
    private var isClean = false
    private var isDelete = false
    /**
     * Total number of garbage images this screen knows of, which can be larger than the preview
     * list. The observer posts to the main thread, so count may be assigned from a listener
     * thread. A value above zero shows the bottom bar with the number; any other value hides it.
     */
    private var count: Int by Delegates.observable(0) { _, _, new ->
        BaseConstant.mainHandler.post {
            if (new > 0) {
                if (bottomButton.visibility != View.VISIBLE)
                    bottomButton.visibility = View.VISIBLE
                textCount.text = new.toString()
            } else {
                bottomButton.visibility = View.GONE
                textCount.text = "0"
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_photoclean_clean
    }

    private var garbageView: PhotoCleanItemView? = null
    private var similarView: PhotoCleanItemView? = null
    /**
     * Preview list passed by reference to garbageView's adapter, so adding to it and then
     * notifying the adapter is what makes a new item appear.
     */
    private var listData = arrayListOf<ImageBean>()

    override fun initView() {
        addGarbagePic()
        addSimilarView()
        // Listening starts before the existing images are copied, so images added while this
        // screen is open arrive through onAdd and the other callbacks.
        CleanFragment2.garbageImg.listChanges.add(this)
        if (CleanFragment2.garbageImg.size < 4) {
            for (i in 0 until CleanFragment2.garbageImg.size) {
                addData(CleanFragment2.garbageImg[i])
            }
        } else {
            for (i in 0 until 4) {
                addData(CleanFragment2.garbageImg[i])
            }
            // Images beyond the first four are counted but not previewed: with 10 images, the four
            // addData calls leave count at 4, and this line adds 6 for a total of 10.
            count = count + (CleanFragment2.garbageImg.size - 4)
            garbageView?.count = CleanFragment2.garbageImg.size
        }

        initClick()
    }

    private fun addGarbagePic() {
        val title = TitleBean()
        title.icon = R.mipmap.icon_ljwj
        title.title = getString(R.string.garbagePic)
        garbageView = PhotoCleanItemView(this, title, listData)
        garbageView?.initView()
        garbageView?.view?.let {
            linear.addView(it)
            garbageView?.allItemViewCilckRun = {
                val intent = Intent()
                intent.setClass(this, PhotoActivity::class.java)
                intent.putExtra("key", "cache")
                this.startActivity(intent)
            }
            // While the shared list is still being filled, a loading animation and placeholder
            // text are shown; onComplete hides the animation, and addData clears the text when the
            // first preview item arrives.
            if (!CleanFragment2.garbageImg.isComplete()) {
                garbageView?.smallLoding?.visibility = View.VISIBLE
                garbageView?.isFind?.setText(R.string.noSee)
                garbageView?.smallLoding?.startAnim()
            }
        }
    }

    private fun addSimilarView() {
        val title = TitleBean()
        title.icon = R.drawable.ic_xiangsi
        title.title = getString(R.string.SimilarPictures)

        // This local list shadows the field listData, so the similar-photo view never shares data
        // with the garbage view. The photos are found on a background thread, and the list is
        // filled and the adapter notified by posting to the main thread, where the adapter reads.
        var listData = arrayListOf<ImageBean>()
        Thread {
            val list = PhotoRepository.getPhoto(this)
            val data = SimilarPhoto.find(this, list)
            for (group in data) {
                // One runnable is posted per group; because addSimilarView runs on the main
                // thread, these run only after it returns, and by then similarView below has been
                // assigned.
                BaseConstant.mainHandler.post {
                    group.photos?.let { listData.addAll(it) }
                    similarView?.adapter?.notifyDataSetChanged()
                }
            }
        }.start()

        similarView = PhotoCleanItemView(this, title, listData)
        similarView?.initView()
        similarView?.view?.let {
            linear.addView(it)
            // Select-all is hidden for the similar section, so only the garbage section's
            // select-all changes the clean button text.
            similarView?.allChoose?.visibility = View.GONE
            similarView?.allItemViewCilckRun = {
                startActivity(Intent(this, SimilarPhotoActivity::class.java))
            }
        }
    }

    private fun initClick() {
        back.setOnClickListener {
            finish()
        }

        clean.setOnClickListener {
            // An empty list only shows a toast; no dialog is shown and no thread is created.
            if (CleanFragment2.garbageImg.isEmpty()) {
                Toast.makeText(this, R.string.noPicClean, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The worker is built on each click but started only from the dialog's Yes button. It
            // deletes files from a copied array, so it does not iterate the shared list while that
            // list may change. The lists are cleared and the zero count is posted over EventBus
            // only after the deletions finish, back on the main thread.
            val thread = Thread {
                isClean = true
                CleanFragment2.garbageImg.toTypedArray().forEach {
                    File(it.absolutePath).delete()
                }
                BaseConstant.mainHandler.post {
                    CleanFragment2.garbageImg.clear()
                    listData.clear()
                    val eventMsg = EventMsg<Int>()
                    eventMsg.data = 0
                    eventMsg.cls = CleanFragment2::class.java
                    eventMsg.type = EvenBusType.count
                    EventBus.getDefault().post(eventMsg)
                    isClean = false
                    isDelete = false
                }
            }

            AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(
                    String.format(
                        resources.getString(R.string.askDelete),
                        CleanFragment2.garbageImg.size.toString()
                    )
                )
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.yes) { _, _ ->
                    isDelete = true
                    thread.start()
                }
                .show()
        }

        garbageView?.allChoose?.setOnClickListener {
            it.isSelected = !it.isSelected
            // When selected, the button text shows the count as it was at the moment of the click.
            if (it.isSelected)
                clean.text = String.format(
                    resources.getString(R.string.deletePicC),
                    count.toString()
                )
            else clean.setText(R.string.delete)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared list is static and outlives this activity, so the listener is removed here to
        // stop callbacks reaching a destroyed screen.
        CleanFragment2.garbageImg.listChanges.remove(this)
        disposable?.dispose()
    }

    private var disposable: Disposable? = null

    private var upDataTime = 0L
    override fun onAdd(element: ImageBean) {
        super.onAdd(element)
        // Additions are throttled: one is shown only if more than 35 ms have passed since the last
        // posted update ran. With upDataTime at 1000, a call at 1030 gives 1030 - 1035 = -5 and is
        // skipped, while a call at 1036 posts. Once four items are previewed, count is resynced
        // from the list size, which also takes in any skipped additions.
        val time = upDataTime + 35
        if (System.currentTimeMillis() - time > 0)
            BaseConstant.mainHandler.post {
                if (count >= 4) {
                    count = CleanFragment2.garbageImg.size
                    garbageView?.count = CleanFragment2.garbageImg.size
                } else {
                    addData(element)
                }
                upDataTime = System.currentTimeMillis()
            }
    }

    override fun onAddAll(elements: Collection<ImageBean>) {
        super.onAddAll(elements)
        BaseConstant.mainHandler.post {
            elements.forEach {
                addData(it)
            }
        }
    }

    private fun addData(t: ImageBean) {
        // The first preview item replaces the placeholder text shown while loading.
        if (listData.isEmpty()) {
            garbageView?.isFind?.text = ""
        }
        // Only the first four images go into the preview; later ones just raise the total shown by
        // garbageView. count is incremented either way, so it counts every image passed in.
        if (count < 4) {
            listData.add(t)
            garbageView?.adapter?.notifyDataSetChanged()
        } else {
            garbageView?.count = count + 1
        }
        ++count
    }

    override fun onSizeSmall() {
        super.onSizeSmall()
        BaseConstant.mainHandler.post {
            // At four or more images the preview is kept as it is, and only the totals are
            // resynced.
            if (CleanFragment2.garbageImg.size >= 4) {
                garbageView?.count = CleanFragment2.garbageImg.size
                count = CleanFragment2.garbageImg.size
            } else if (CleanFragment2.garbageImg.size > 0) {
                // Below four images the preview is rebuilt from the shared list, so removed images
                // disappear. If the size drops to 2, the preview is cleared, count becomes 2 and
                // the first two images are copied back in.
                listData.clear()
                count = CleanFragment2.garbageImg.size
                if (CleanFragment2.garbageImg.size > 4) {
                    for (i in 0 until 4) {
                        try {
                            listData.add(CleanFragment2.garbageImg[i])
                            garbageView?.adapter?.notifyDataSetChanged()
                        } catch (e: Exception) {
                        }
                    }
                    garbageView?.count = count
                } else {
                    val s = CleanFragment2.garbageImg.size
                    for (i in 0 until s) {
                        if (i >= 4) break
                        try {
                            listData.add(CleanFragment2.garbageImg[i])
                            garbageView?.adapter?.notifyDataSetChanged()
                        } catch (e: Exception) {
                        }
                    }
                }
            } else {
                // An empty list hides both the preview and the bottom bar.
                count = 0
                garbageView?.recyclerView?.visibility = View.GONE
                bottomButton.visibility = View.GONE
            }
        }
    }

    private var isComplete = false
    override fun onComplete() {
        // Both counts are set on the calling thread. count's observer still updates its views on
        // the main thread, and stopping the loading animation is posted there too.
        count = CleanFragment2.garbageImg.size
        garbageView?.count = CleanFragment2.garbageImg.size
        BaseConstant.mainHandler.post {
            garbageView?.smallLoding?.setStop(true)
            garbageView?.smallLoding?.visibility = View.GONE
            isComplete = true
        }
    }
}
