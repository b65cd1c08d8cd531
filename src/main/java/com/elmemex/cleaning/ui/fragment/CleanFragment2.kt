/*
 * Drives a cleaning home screen through the four ScanState steps. A tap on the clean button starts
 * a presenter scan. addGarbageFile and the garbageSize setter take in scan results, and complete()
 * moves the screen to scanCommonly; a further tap deletes the collected files on a background
 * thread while opening the completion screen. tips() maps each state to the text, size and
 * visibility of the headline views, and the setters of garbageSize and pictureCount push new
 * values to their labels. The fragment also listens to the shared garbageImg list and to EventBus
 * events, and recounts short video files on each resume.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpFragment
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean
import com.elmemex.cleaning.presenter.CleanFragment2P
import com.elmemex.cleaning.presenter.ShortVideoActivityP
import com.elmemex.cleaning.ui.activity.CleanDetailsActivity
import com.elmemex.cleaning.ui.activity.CompleteActivity
import com.elmemex.cleaning.ui.activity.NotificationCleanActivity
import com.elmemex.cleaning.ui.activity.PhotoCleanActivity
import com.elmemex.cleaning.ui.activity.ShortVideoDesActivity2
import com.elmemex.cleaning.ui.activity.SoftwareManagerActivity
import com.elmemex.cleaning.ui.activity.WeChatAndQQCleanActivity
import com.elmemex.cleaning.utils.MyArrayList
import com.elmemex.cleaning.utils.getDirFile
import com.elmemex.cleaning.utils.getDirFileSize
import com.elmemex.cleaning.utils.getSizeString
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.ArrayList
import kotlin.properties.Delegates
import kotlinx.android.synthetic.main.frag_clean2_clean.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CleanFragment2 : BaseMvpFragment<CleanFragment2, CleanFragment2P>(), ItemOnClick<TitleBean>,
    MyArrayList.ListChange<ImageBean>  {

    /**
     * Handle of the presenter scan started from noClean; disposed in onDestroy so the scan stops
     * with the fragment.
     */
    private var disposable: Disposable? = null
    /**
     * Rebuilt on every initView and destroyed in onDestroyView, so each view owns at most one
     * controller.
     */
    private var adController: AdController? = null

    companion object {
        val listData = ArrayList<Pair<String, ArrayList<GarbageBean>>>()
        /**
         * Companion state is shared by every instance for the life of the process, so listeners
         * added in initView outlive a single view.
         */
        val garbageImg = MyArrayList<ImageBean>() // 图片垃圾
    }

    override fun getLayoutId(): Int = R.layout.frag_clean2_clean

    override fun createPresenter(): CleanFragment2P {
        // Reuses an existing presenter so that recreating the fragment does not replace it.
        return if (mPresenter == null) CleanFragment2P() else mPresenter
    }

    /**
     * Formatted copy of garbageSize, set when a scan completes.
     */
    private var cleanSize : String? = null
    var garbageSize: Long = 0
        set(value) {
            // While detached, the value is dropped rather than stored, so garbageSize keeps its
            // old value.
            if (!isAdded) return
            // Clamps at zero, e.g. subtracting 12 MB from a 10 MB total leaves 0 rather than a
            // negative size.
            field = if (value < 0) 0 else value
            // Size text comes back as "number,unit"
            val strings = getSizeString(field, separator = ",").split(",")
            // Posted to the main handler because the setter is also called from the worker thread
            // that deletes files; a view gone by then takes no text.
            BaseConstant.mainHandler.post {
                // Labels change only when the formatted text splits into exactly a number and a
                // unit.
                if (strings.size == 2) {
                    view?.findViewById<TextView>(R.id.sizeNumber)?.text = strings[0]
                    view?.findViewById<TextView>(R.id.sizeUnit)?.text = strings[1]
                }
            }
        }

    /**
     * Advanced by scanGarbage, complete and cleanCom.
     */
    var scanState = ScanState.noClean
    val listGarbageFile = ArrayList<File>()  // 垃圾文件

    /**
     * Updates the label only on a real change while attached, which is why initView also writes
     * the text directly for a fresh view.
     */
    var pictureCount : Int by Delegates.observable(0) {
            _, old, new ->
        if (old != new && isAdded) requireView().findViewById<TextView>(R.id.pictureDes)?.text = getString(R.string.picDes,new.toString())
    }

    override fun initView() {
        // 图片垃圾: one listener an instance, though initView runs again for each new view
        if (!garbageImg.listChanges.contains(this)) garbageImg.listChanges.add(this)

        // EventBus throws on a second register of the same subscriber, and initView can run again
        // for the same instance.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        initListener()
        waveView.startAnimation()
        tips(scanState)
        requireView().findViewById<TextView>(R.id.pictureDes)?.text = getString(R.string.picDes,pictureCount.toString())

        // The previous controller is released before a new one is bound to the new container.
        adController?.destroy()
        adController = AdController.Builder(activity!!)
            .setPage("home_page")
            .setContainer(frameLayout)
            .create()
        adController?.show()
    }

    private fun initListener() {
        cleanButtonBg.setOnClickListener {
            scanGarbage()
        }
        // For this channel, the software entry is relabelled as a package manager.
        if (BaseConstant.channel == "_oppo") {
            softwareTitle.setText(R.string.apkManager)
            softwareDes.setText(R.string.packageDes)
        }
        weChat.setOnClickListener {
            val intent = Intent(context, WeChatAndQQCleanActivity::class.java)
            intent.putExtra(WeChatAndQQCleanActivity.KEY, WeChatAndQQCleanActivity.WE_CHAT)
            startActivity(intent)
        }
        qq.setOnClickListener {
            val intent = Intent(context, WeChatAndQQCleanActivity::class.java)
            intent.putExtra(WeChatAndQQCleanActivity.KEY, WeChatAndQQCleanActivity.QQ)
            startActivity(intent)
        }
        shortVideo.setOnClickListener {
            startActivity(Intent(context,ShortVideoDesActivity2::class.java))
        }
        tzl.setOnClickListener {
            startActivity(Intent(context,NotificationCleanActivity::class.java))
        }
        software.setOnClickListener {
            startActivity(Intent(context,SoftwareManagerActivity::class.java))
        }
        picture.setOnClickListener {
            startActivity(Intent(context, PhotoCleanActivity::class.java))
        }
        description.setOnClickListener {
            startActivity(Intent(context,CleanDetailsActivity::class.java))
        }
    }

    /**
     * Acts on the current scan state when the button is tapped. Every branch falls through to
     * tips(scanState), so the headline reflects the state as it stands right after the branch.
     */
    private fun scanGarbage() {
        when (scanState) {
            ScanState.noClean -> {
                // Requires the presenter created by createPresenter; the state switches to
                // runClean so that further taps only show a toast.
                disposable = mPresenter!!.scanGarbage()
                scanState = ScanState.runClean
            }
            ScanState.runClean -> {
                Toast.makeText(context, R.string.scanning, Toast.LENGTH_SHORT).show()
            }
            ScanState.scanCommonly -> {
                // The completion screen gets the full scanned size, taken before the loop below
                // counts garbageSize down on this worker thread.
                val size = garbageSize
                Thread {
                    // The completion screen is posted before deletion starts, so it opens without
                    // waiting for the loop.
                    BaseConstant.mainHandler.post {
                        val intent = Intent(context, CompleteActivity::class.java)
                        intent.putExtra("size_key", size)
                        startActivity(intent)
                    }
                    // Each file's size is read before it is deleted and subtracted through the
                    // setter, so the label counts down, e.g. three 10 MB files take 30 MB to 20,
                    // 10, then 0.
                    for (file in listGarbageFile) {
                        garbageSize -= file.getDirFileSize()
                        file.delete()
                    }
                    listGarbageFile.clear()
                    // Set on the worker thread; the finished headline is then posted to the main
                    // thread only if still attached.
                    scanState = ScanState.finishClean
                    BaseConstant.mainHandler.post {
                        if (isAdded) {
                            tips(ScanState.finishClean)
                        }
                    }
                }.start()
            }
            ScanState.finishClean -> {
                Toast.makeText(context, R.string.veryClean, Toast.LENGTH_SHORT).show()
            }
            else -> {
            }
        }
        // In the scanCommonly branch this still shows scanCommonly, because the worker thread has
        // not yet changed the state.
        tips(scanState)
    }

    /**
     * Returns early when detached, since requireView would throw without a view.
     */
    fun tips(state: ScanState) {
        if (!isAdded) return
        // Word states (scan prompt, already clean) use the smaller 28sp text; number states use
        // 38sp.
        if (state == ScanState.noClean || state == ScanState.finishClean) {
            requireView().findViewById<TextView>(R.id.sizeNumber).textSize = 28f
        } else {
            requireView().findViewById<TextView>(R.id.sizeNumber).textSize = 38f
        }
        when (state) {
            ScanState.noClean -> {
                requireView().findViewById<TextView>(R.id.sizeNumber).setText(R.string.ImmediateScan)
                requireView().findViewById<TextView>(R.id.sizeUnit).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.clean).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.clean).setText(R.string.declineUnhappy)
                requireView().findViewById<TextView>(R.id.description).visibility = View.GONE
            }
            ScanState.runClean -> {
                requireView().findViewById<TextView>(R.id.sizeUnit).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.clean).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.clean).setText(R.string.scanning)
                requireView().findViewById<TextView>(R.id.description).visibility = View.GONE
            }
            ScanState.scanCommonly -> {
                requireView().findViewById<TextView>(R.id.sizeUnit).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.clean).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.clean).setText(R.string.startClean)
                requireView().findViewById<TextView>(R.id.description).visibility = View.VISIBLE
            }
            ScanState.finishClean -> {
                requireView().findViewById<TextView>(R.id.sizeNumber).setText(R.string.alreadyClean)
                requireView().findViewById<TextView>(R.id.sizeUnit).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.clean).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.clean).setText(R.string.cleaned)
                requireView().findViewById<TextView>(R.id.description).visibility = View.GONE
            }
            else -> {
            }
        }
    }

    enum class ScanState {
        noClean, runClean, scanCommonly, finishClean
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cleanCom(state: ScanState) {
        if (!isAdded) return
        // Only finishClean is acted on; any other posted state is ignored. The collected file list
        // is dropped so a later tap cannot delete them again.
        if (state == ScanState.finishClean) {
            scanState = ScanState.finishClean
            tips(scanState)
            listGarbageFile.clear()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideAD(hideAd: MyFragment.HideAd) {
        // Safe-call because the event can arrive while no view is present.
        frameLayout?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Stops the animation and releases the ad while their views still exist.
        waveView.stopAnimation()
        adController?.destroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposing before unregistering keeps a running scan from outliving the fragment.
        disposable?.dispose()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Can be called from any thread; the state change and headline update are posted to the main
     * thread.
     */
    fun complete() {
        BaseConstant.mainHandler.post {
            scanState = ScanState.scanCommonly
            tips(scanState)
            cleanSize = getSizeString(garbageSize)
            // A scan that found nothing still moves to scanCommonly but also shows the "very
            // clean" toast.
            if (garbageSize == 0L) Toast.makeText(context, R.string.veryClean, Toast.LENGTH_SHORT).show()
        }
    }

    fun addGarbageFile(file: File) {
        // Appends without checking for duplicates, so a file added twice is subtracted and deleted
        // twice in the clean loop.
        listGarbageFile.add(file)
    }

    // Refresh the picture count text
    override fun onSizeSmall() {
        // Triggered by garbageImg, which this fragment listens to from its first initView on; the
        // instance lives as long as the process, so a later start still resets the count here.
        super.onSizeSmall()
        pictureCount = garbageImg.size
    }

    override fun onResume() {
        super.onResume()
        // Directory walking runs off the main thread; the attach check below comes before posting,
        // so the fragment can still detach before the post runs, and a view gone by then takes no text.
        Thread {
            // Gathers files from every short video type path into one list; map is used only for
            // its side effect.
            val videoFiles = ArrayList<File>()
            ShortVideoActivityP.ShortVideoType.values().map {
                File(it.getPath()).getDirFile(videoFiles)
            }
            // Skips the post if the fragment detached during the walk.
            if (!isAdded) return@Thread
            BaseConstant.mainHandler.post {
                view?.findViewById<TextView>(R.id.shortVideoDes)?.text = getString(R.string.videoDes,videoFiles.size.toString())
            }
        }.start()
    }
}
