/*
 * Builds a settings screen: on view creation it shows page ads, wires click handlers for upgrade
 * checks, feedback, about, clearing default open-file choices, a floating-window screen and a
 * reward video, then fetches remote link entries into the list. The reward-video row appears only
 * when the stored "setting_page" JSON enables incentive video, and its ad_origin and ad_percent
 * pairs set the weights that pick one of two ad networks per click. A verified reward extends an
 * ad-free window kept in SPUtil as a count and a start time, which refreshHaveNoAdTime shows as
 * hours and minutes. APK link entries share one download state (fileState, file, fileUrl) that
 * startDownload advances from a background thread.
 */
package com.elmemex.cleaning.ui.fragment

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.bumptech.glide.Glide
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.IRewardVideoCallback
import com.elmemex.ad.manager.TT_AD
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.bean.ad.AD
import com.elmemex.base.bean.ad.TypeBean
import com.elmemex.base.retrofitnet.HttpUtils
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.R
import com.elmemex.cleaning.api.SettingLinkService
import com.elmemex.cleaning.bean.SettingLinkConfig
import com.elmemex.cleaning.ui.activity.AboutActivity
import com.elmemex.cleaning.ui.activity.DesktopZSActivity
import com.elmemex.cleaning.utils.cleanOpenFile
import com.elmemex.cleaning.utils.toAppOpenFile
import com.tencent.bugly.beta.Beta
import com.umeng.analytics.MobclickAgent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.random.Random

import org.greenrobot.eventbus.EventBus

class MyFragment : BaseFragment() {
    /**
     * Rebuilt on every initView and destroyed in onDestroyView, so it belongs to the current view
     * only.
     */
    private var adController: AdController? = null

    /**
     * Posted on EventBus once a reward is verified, so other subscribers can hide their ads too.
     */
    enum class HideAd{
        hide
    }

    private val gdt = GDT_AD()

    private var ttAd : TT_AD ?= null
    private var iRewardVideoCallback :IRewardVideoCallback ?= null
    private var loadVideoToast :Toast ?= null

    private var settingDisposable: Disposable? = null

    /**
     * Both weights default to 1, so without a parsable percent each network gets about half the
     * clicks.
     */
    private var gdtProportion = 1
    private var ttProportion = 1

    override fun getLayoutId(): Int {
        return R.layout.frag_my_clean
    }

    override fun initView() {
        super.initView()

        // Drops any controller from an earlier view before a new one is bound to this view's
        // containers.
        adController?.destroy()
        adController = AdController.Builder(requireActivity()).setPage("my_page")
                .setContainer(view!!.findViewById(R.id.frameLayout))
                .setBannerContainer(view!!.findViewById(R.id.frameLayoutBanner))
                .create()
        adController?.show()

        // A new instance bound to the current activity is made for each view.
        ttAd  = TT_AD().apply { setActivity(requireActivity()) }



        gdt.setActivity(requireActivity())

        initListener()
        setSettingLinkItem()
        refreshSeeAdVideoButton()
    }

    /**
     * Reads the stored JSON and sets the network weights. For example, ad_origin "toutiao_gdt"
     * with ad_percent "30_70" gives ttProportion 30 and gdtProportion 70. Lists of unequal length
     * leave both weights as they were, and a non-numeric percent is skipped for that origin only.
     */
    private fun refreshSeeAdVideoButton(){
        var needShow = false
        SPUtil.getInstance().getString("setting_page").apply {
            if (this != null){
                val statusBean = GsonUtils.parseObject(this,TypeBean::class.java)?.incentive_video
                // A missing bean or a false status leaves needShow false, and the row is hidden.
                if (statusBean?.status ?: false){
                    needShow = true
                    // status was true here, so statusBean is non-null.
                    val adOrigins = statusBean!!.ad_origin.split("_")
                    val adPercents = statusBean.ad_percent.split("_")
                    if (adOrigins.size == adPercents.size){
                        adOrigins.forEachIndexed { index, adOrigin ->
                            if (adOrigin == AD.AdOrigin.toutiao.name) {
                                try {
                                    ttProportion = adPercents[index].toInt()
                                } catch (e: Exception) {
                                }
                            } else if (adOrigin == AD.AdOrigin.gdt.name) {
                                try {
                                    gdtProportion = adPercents[index].toInt()
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }
            }
        }
        // When shown, the row's label gets the remaining ad-free time.
        if (!needShow){
            view!!.findViewById<RelativeLayout>(R.id.seeVideo).visibility = View.GONE
        }else{
            refreshHaveNoAdTime()
        }
    }

    private fun initListener(){

        iRewardVideoCallback = object : IRewardVideoCallback {
            override fun onRewardVerify(isValid: Boolean, rewardCount: Int, rewardName: String?) {
                // The stored count plus one is the number this viewing would become.
                val count = SPUtil.getInstance().getInt("see_video_count_key",0)+1
                // If the current window, measured from the stored start with getNoAdTime of the
                // raised count, has already run out, a new window starts at count 1 from now.
                // Otherwise the start is kept and the count raised, which lengthens the window.
                // Example: a stored count of 2 becomes 3, and the window resets only if now minus
                // start exceeds getNoAdTime(3).
                if (
                        (System.currentTimeMillis()
                                - SPUtil.getInstance().getLong("see_video_time_key",0L))
                      > AdController.getNoAdTime(count)
                ){
                    SPUtil.getInstance().putInt("see_video_count_key",1)
                    SPUtil.getInstance().putLong("see_video_time_key",System.currentTimeMillis())
                    Toast.makeText(context,"恭喜获得免广告时长 "+ AdController.getNoAdTimeTip(1),Toast.LENGTH_LONG).show()
                }else{
                    SPUtil.getInstance().putInt("see_video_count_key",count)
                    Toast.makeText(context,"恭喜获得免广告时长 "+ AdController.getNoAdTimeTip(count),Toast.LENGTH_LONG).show()
                }

                // Hides this page's banner and container at once and tells other screens to drop
                // their ads.
                EventBus.getDefault().post(HideAd.hide)
                view!!.findViewById<FrameLayout>(R.id.frameLayoutBanner).visibility = View.GONE
                view!!.findViewById<FrameLayout>(R.id.frameLayout).visibility = View.GONE

                refreshHaveNoAdTime()
            }

            override fun onVideoComplete() {

            }

            override fun onVideoError() {
                Toast.makeText(context,"播放失败",Toast.LENGTH_SHORT).show()
            }

            // Removes the loading toast once the video is ready to play.
            override fun onLoadVideoCached() {
                loadVideoToast?.cancel()
            }

        }

        view!!.findViewById<RelativeLayout>(R.id.rl_mine_update).setOnClickListener {
            MobclickAgent.onEvent(context,"30000-jianchagegnxin-click")
            Beta.checkUpgrade()
        }
        view!!.findViewById<RelativeLayout>(R.id.rl_mine_feedback).setOnClickListener {
            MobclickAgent.onEvent(context,"30001-yijianfankui-click")
            FeedbackAPI.openFeedbackActivity()
        }
        view!!.findViewById<RelativeLayout>(R.id.rl_about_us).setOnClickListener {
            MobclickAgent.onEvent(context,"30003-guanyuwomen-click")
            context?.let { it.startActivity(Intent(context,AboutActivity::class.java)) }
        }
        view!!.findViewById<RelativeLayout>(R.id.rl_clean).setOnClickListener {
            try {
                MobclickAgent.onEvent(context,"30002-qingchumoren-click")
                // Clicks within 3000 ms of the last successful clear do nothing. preTime starts at
                // 0, so the first click always passes. Example: with preTime 10000, a click at
                // 12500 gives 12500 - 13000 < 0 and is ignored.
                if (System.currentTimeMillis()-(preTime+3000)>0){
                    cleanOpenFile(this)
                    Toast.makeText(context,R.string.cleanSuccess,Toast.LENGTH_SHORT).show()
                    preTime = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                // preTime is left unchanged on failure, so the user can retry at once.
                Toast.makeText(context,R.string.cleanFail,Toast.LENGTH_SHORT).show()
            }
        }

        view!!.findViewById<RelativeLayout>(R.id.seeVideo).setOnClickListener {
            MobclickAgent.onEvent(BaseConstant.application,"setting_see_video_click")
            loadVideoToast = Toast.makeText(context,"加载广告中...",Toast.LENGTH_SHORT)
            loadVideoToast?.show()

            // Pick the ad network weighted by the configured proportions
            val num = Random.nextInt(gdtProportion+ttProportion)
            // Example: with gdtProportion 70 and ttProportion 30, num lies in 0..99, values 0..69
            // choose the gdt network and 70..99 the other.
            if (num<gdtProportion){
                gdt.showRewardVideoAD(iRewardVideoCallback)
            }else{
                ttAd?.showRewardVideoAd(iRewardVideoCallback)
            }
        }
        view!!.findViewById<RelativeLayout>(R.id.floatSwitch).setOnClickListener {
            startActivity(Intent(context,DesktopZSActivity::class.java))

        }

    }

    /**
     * Remaining time is start + getNoAdTime(count) - now. Example: 5,400,000 ms gives 1 hour and
     * 30 minutes. Zero or less leaves the label as it was. The isAdded check matters because this
     * is public and runs from ad callbacks.
     */
    fun refreshHaveNoAdTime(){
        if (isAdded.not()) return
        val seeVideoCount = SPUtil.getInstance().getInt("see_video_count_key",0)
        val noAdTime = SPUtil.getInstance().getLong("see_video_time_key",0)+AdController.getNoAdTime(seeVideoCount) - System.currentTimeMillis()
        if (noAdTime>0){
            val hour = noAdTime/1000/60/60
            val min = noAdTime/1000/60%60
            view!!.findViewById<TextView>(R.id.noAdTime)?.text = getString(R.string.haveNoAdTime,hour.toInt(),min.toInt())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the ads bound to the view that is going away.
        adController?.destroy()
        // The entries go into this view only; a new view asks for them again.
        settingDisposable?.dispose()
    }

    /**
     * Requests the entries with package name, channel and version name on the IO scheduler and
     * handles them on the main thread. Each entry with a true status is inflated and put into
     * viewRoot. The error consumer is empty, so a failed request adds nothing.
     */
    private fun setSettingLinkItem(){
        context?.let { context ->
            val settingService = HttpUtils.setServiceForFeisuConfig(SettingLinkService::class.java)
            @Suppress("DEPRECATION")
            settingDisposable = settingService.getSettingConfig(
                    context.packageName,
                    BaseConstant.channel,
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { config ->
                        val list = config.data
                        // A null or empty list leaves the screen unchanged.
                        if (list.isNullOrEmpty()) return@Consumer
                        for (settingItem in list){
                            if (settingItem.status){
                                // Inflated without attaching, so the item can be inserted at a
                                // chosen index below.
                                val item = LayoutInflater.from(context).inflate(R.layout.item_myfragment_clean,view!!.findViewById(R.id.viewRoot),false)
                                val itemImageView = item.findViewById<ImageView>(R.id.seeVideoIcon)
                                item.findViewById<TextView>(R.id.describe).apply {
                                    text = settingItem.name
                                }
                                Glide.with(context).load(settingItem.imageUrl).into(itemImageView)
                                item.setOnClickListener {
                                    when(settingItem.linkType){
                                        SettingLinkConfig.LinkType.miniprogram->{
                                            MobclickAgent.onEvent(BaseConstant.application,"setting_mini_progress_click")
                                            settingItem.openMiniProgram()
                                        }
                                        SettingLinkConfig.LinkType.APK->{
                                            MobclickAgent.onEvent(BaseConstant.application,"setting_apk_click")
                                            // A finished download is another entry's file: this one is still to download.
                                            when(if (fileState == FileState.downloadComplete && fileUrl != settingItem.url) FileState.notDownloaded else fileState){
                                                // Confirming sets downloading before startDownload
                                                // runs, so repeat taps only show the downloading
                                                // toast.
                                                FileState.notDownloaded->{
                                                    AlertDialog.Builder(context).setMessage(getString(R.string.downloadApkAsk,settingItem.name))
                                                            .setNegativeButton(R.string.no){_,_ ->
                                                            }
                                                            .setPositiveButton(R.string.yes){_,_ ->
                                                                fileState = FileState.downloading
                                                                startDownload(settingItem)
                                                            }.show()
                                                }
                                                FileState.downloading->{
                                                    Toast.makeText(context,R.string.downloading,Toast.LENGTH_SHORT).show()
                                                }
                                                // Opens the file saved by the last successful
                                                // download.
                                                FileState.downloadComplete->{
                                                    file?.let { it1 -> toAppOpenFile(this, it1) }
                                                }
                                            }
                                        }
                                        SettingLinkConfig.LinkType.BMW->{
                                            settingItem.openBmw(context)
                                        }
                                    }
                                }
                                // Index childCount - 1 puts each entry before viewRoot's last
                                // child, which stays at the bottom. Entries keep the order of the
                                // list.
                                view!!.findViewById<LinearLayout>(R.id.viewRoot).addView(item,view!!.findViewById<LinearLayout>(R.id.viewRoot).childCount - 1)
                            }
                        }
                    }, Consumer {

                    })
        }
    }


    /**
     * Moves from notDownloaded to downloading on confirm, then to downloadComplete on success or
     * back to notDownloaded on any failure.
     */
    enum class FileState{
        notDownloaded,downloading,downloadComplete
    }

    /**
     * Resolved on first use to the app's external cache directory. It is null if no context is
     * attached then.
     */
    private val dir: File? by lazy { context?.externalCacheDir }

    /**
     * One state for all APK entries; fileUrl tells which entry's file it describes.
     */
    var fileState : FileState = FileState.notDownloaded


    internal var file :File? = null

    private var fileUrl: String? = null

    /**
     * Time of the last successful clear, used to ignore clicks that follow within 3000 ms.
     */
    private var preTime = 0L

    /**
     * Stores fileUrl before the thread starts, so the state check on later taps compares against
     * this entry. It then fetches the URL with GET and 5-second timeouts on a new thread, writes
     * the body to the cache directory and opens it on the UI thread.
     */
    internal fun startDownload(settingItem :SettingLinkConfig.SettingItem){
        Toast.makeText(context,R.string.downloading,Toast.LENGTH_SHORT).show()
        fileUrl = settingItem.url
        Thread(Runnable {
            val url = URL(settingItem.url)
            val connection = url.openConnection() as? HttpURLConnection
            connection?.apply {
                readTimeout = 5*1000
                connectTimeout = 5*1000
                setRequestProperty("Charset", "UTF-8")
                requestMethod = "GET"
            }

            // A timeout or an unreachable server fails the download as a non-OK answer does.
            val responseCode = try { connection?.responseCode } catch (e: IOException) { null }
            if (connection != null && responseCode==HttpURLConnection.HTTP_OK){
                if (dir?.exists() == false){
                    dir!!.mkdirs()
                }

                // The name is the text after the last "/". For example, ".../app/x.apk" gives
                // "x.apk", and an existing file with that name is overwritten.
                val fileNameList = settingItem.url.split("/")
                val fileName = if (fileNameList.isEmpty()){
                    "feisu.apk"
                }else{
                    fileNameList.last()
                }

                var fos: OutputStream? = null
                var ins: InputStream? = null
                try {
                    file = File(dir, fileName)
                    fos = file?.let { FileOutputStream(it) }
                    ins = connection.inputStream

                    // The whole response is read into memory before it is written out.
                    fos?.write(ins.readBytes())
                    // The state becomes complete only after the open request, inside the UI-thread
                    // runnable.
                    activity?.runOnUiThread {
                        file?.let { it1 -> toAppOpenFile(this, it1) }
                        fileState = FileState.downloadComplete
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Resetting the state makes the next tap offer the download dialog again.
                    fileState = FileState.notDownloaded
                    activity?.runOnUiThread {
                        Toast.makeText(context,"下载失败",Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Runs on success and failure alike, so both streams close and the connection
                    // is released.
                    ins?.close()
                    fos?.close()
                    connection.disconnect()
                }
            } else {
                // Reached for a non-OK answer, a failed connection or a missing connection. Each
                // resets the state and shows the failure toast.
                connection?.disconnect()
                fileState = FileState.notDownloaded
                activity?.runOnUiThread {
                    Toast.makeText(context,"下载失败",Toast.LENGTH_SHORT).show()
                }
            }

        }).start()
    }
}
