/*
 * Runs the home cleaning screen: it scans storage for app cache, uninstall leftovers, ad files and
 * APK packages, shows a running total, and deletes the checked groups on a later tap. A ScanState
 * value decides both what a tap on the clean button does in scanGarbage and what tips shows.
 * noClean and finishClean start a scan, runClean only toasts, and scanCommonly deletes, or sends
 * non-members to the membership screen. startScanning fills the companion adapterData sections and
 * the shared garbageSize counter from an IO coroutine. The delete thread later reads both. Every
 * entry point passes through askPermission, and the automatic first scan runs only once per
 * process because of the static isStart flag.
 */
package com.elmemex.cleaning.ui.fragment

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.norritra.sign.AccountManager
import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.bean.GarbageItemBean
import com.elmemex.cleaning.bean.GarbageSectionData
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.file.DirNextFileCallback
import com.elmemex.cleaning.file.FileContainer
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.file.FileType
import com.elmemex.cleaning.file.NextFileCallback
import com.elmemex.cleaning.file.getApplicationGarbagePath
import com.elmemex.cleaning.file.getAdGarbagePaths
import com.elmemex.cleaning.file.getShortVideoPath
import com.elmemex.cleaning.filevisit.DocumentFileUtil
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.ui.activity.CompleteActivity
import com.elmemex.cleaning.ui.activity.OpeningMemberActivity
import com.elmemex.cleaning.ui.activity.WeChatAndQQCleanActivity
import com.elmemex.cleaning.ui.activity.ShortVideoDesActivity
import com.elmemex.cleaning.ui.activity.AppActivity2
import com.elmemex.cleaning.ui.activity.PhotoCleanActivity
import com.elmemex.cleaning.ui.activity.CleanActivity
import com.elmemex.cleaning.utils.getDirFile
import com.elmemex.cleaning.utils.getInstallAppPackageName
import com.elmemex.cleaning.utils.getSizeString
import com.elmemex.cleaning.view.WaveView
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.umeng.analytics.MobclickAgent

import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicLong

import kotlinx.android.synthetic.main.frag_clean2_clean.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CleanFragment : BaseFragment(), NextFileCallback {

    /**
     * Besides driving scanGarbage and tips, values of this enum arrive as EventBus events in
     * cleanCom, where only finishClean is acted on.
     */
    enum class ScanState {
        /** 未扫描 */
        noClean,

        /** 正在扫描 */
        runClean,

        /** 扫描完毕，常规垃圾 */
        scanCommonly,

        /** 完成清理 */
        finishClean
    }

    private var disposable: Disposable? = null

    /**
     * Polled by the scan coroutine between packages and path groups. It is set in onDestroyView
     * and cleared in initView, so it only stops a scan whose view has gone.
     */
    private var isCancel = false

    /**
     * Handle to the latest scan coroutine. initView checks isActive on it to tell a live scan from
     * one that was stopped while the state still says runClean.
     */
    private var scanJob: Job? = null

    /**
     * Lives on the fragment instance, so it survives view recreation. The scanCommonly branch
     * writes it from a plain background thread, and the scan coroutine writes it on the main
     * thread.
     */
    private var scanState = ScanState.noClean

    private var cleanSize: String? = null

    /**
     * Atomic because the IO coroutine adds to it file by file, while the main thread and the
     * delete thread read it and reset it to zero.
     */
    private val garbageSize = AtomicLong(0L)

    /**
     * The size text is split on "," into number and unit parts. If the split does not give exactly
     * two parts, both views are left as they were.
     */
    private fun updateSize() {
        val strings = getSizeString(
            garbageSize.get(), separator = ","
        ).split(",")
        // updateSize is called from the IO coroutine, so the view writes are posted to the UI
        // thread; with no activity, nothing is shown.
        activity?.runOnUiThread {
            if (strings.size == 2) {
                sizeNumber?.text = strings[0]
                sizeUnit?.text = strings[1]
            }
        }
    }

    private val listGarbageFile = mutableListOf<FileR>()

    /**
     * The members here are static, so they are shared by every instance of this fragment and
     * outlive any one view.
     */
    companion object {
        private const val REQUEST_DIR_CODE = 21

        private const val REQUEST_READ_PHONE = 888

        // Set true the first time a scan is started after the all-files permission is found or
        // granted. Nothing here resets it, so later views and instances do not start a scan on
        // their own.
        private var isStart = false

        // Holds the five sections that startScanning adds in a fixed order: cache, ad, uninstall
        // residue, installed APK and uninstalled APK. The IO coroutine fills it, and the delete
        // thread reads it through a toList snapshot.
        val adapterData =
            ArrayList<SectionData<TitleBean_Group, GarbageBean>>()
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_clean2_clean
    }

    private var adController: AdController? = null

    override fun initView() {
        // The old view's cancel ends with it; a scan it stopped starts again on the next tap.
        isCancel = false
        if (scanState == ScanState.runClean && scanJob?.isActive != true) scanState = ScanState.noClean
        // The FileManager callback is added for every new view but removed only in onDestroy.
        FileManager.addCallBack(this)
        // initView runs for each new view, but registration lasts until onDestroy, and EventBus
        // rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        initListener()
        // Restores the labels for whatever state the instance kept. For example, scanCommonly
        // shows the start-clean text and restarts the button pulse.
        tips(scanState)

        // Any controller from an earlier view is destroyed before a new one is bound to this
        // view's container.
        adController?.destroy()
        adController =
            AdController.Builder(activity!!, "home_page").setContainer(frameLayout)
                .create()
        adController?.show()

        // Observing with the view's lifecycle drops the observer when the view goes, so it cannot
        // write into a dead view.
        FileContainer.cachePhotoCount.observe(viewLifecycleOwner) {
            pictureDes?.text = getString(R.string.picDes, "$it")
        }
        // An automatic scan starts only if all-files access is already held and no earlier view or
        // instance has started one.
        if (XXPermissions.isGranted(
                requireContext(), Permission.MANAGE_EXTERNAL_STORAGE
            ) && !isStart
        ) {
            isStart = true
            FileManager.start()
            scanGarbage()
        }
    }

    /**
     * Scales between 1 and 1.1 and back, without end. tips starts it for scanCommonly and cancels
     * it for finishClean, and onDestroyView cancels it too. It belongs to the fragment, not the
     * view, so each frame looks the button up in the current view.
     */
    private val cleanButtonAnimator =
        ValueAnimator.ofFloat(1f, 1.1f).apply {
            // 设置循环播放模式
            repeatMode = ValueAnimator.REVERSE  // 设置为 REVERSE 模式，实现来回缩放效果
            repeatCount = ValueAnimator.INFINITE  // 设置为无限次循环播放
            interpolator = LinearInterpolator()  // 设置线性插值器
            addUpdateListener { animator ->
                val value = animator.animatedValue

                if (value is Float) {
                    // 为清理按钮设置缩放比例
                    (requireView().findViewById<TextView>(R.id.clean))?.scaleX = value
                    (requireView().findViewById<TextView>(R.id.clean))?.scaleY = value
                }
            }
        }

    /**
     * The explanation dialog is shown on every call, even when access is already granted.
     * onGranted runs only after "allow" and a full grant. Before that, the first grant in the
     * process also starts FileManager and a scan. "Don't allow" does nothing.
     */
    @SuppressLint("InlinedApi")
    private fun askPermission(
        onGranted: () -> Unit,
    ) {
        AlertDialog.Builder(requireContext()).setTitle("申请权限").setMessage(
            "应用核心功能需要用到存储权限或所有文件访问权限，是否允许应用申请存储权限或所有文件访问权限？"
        ).setPositiveButton("允许") { dialog, which ->
            XXPermissions.with(this).permission(
                Permission.MANAGE_EXTERNAL_STORAGE
            ).request { permissions, all ->
                if (all) {
                    if (!isStart) {
                        isStart = true
                        FileManager.start()
                        scanGarbage()
                    }
                    onGranted()
                }
            }
        }.setNegativeButton("不允许") { dialog, which ->

        }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the folder-grant request is handled. A result without data is ignored, so no
        // document access is saved.
        if (requestCode == REQUEST_DIR_CODE) {
            data ?: return
            DocumentFileUtil.onActivityResult(this, data)
        }
    }

    private fun initListener() {
        // The background forwards to the clean button only when all-files access is already held.
        // Otherwise, a tap on the background does nothing.
        cleanButtonBg.setOnClickListener {
            if (XXPermissions.isGranted(
                    requireContext(), Permission.MANAGE_EXTERNAL_STORAGE
                )
            )
                clean.performClick()
        }
        // The clean button always goes through askPermission, so a scan or clean needs the dialog
        // to be confirmed first.
        clean.setOnClickListener {
            askPermission {
                scanGarbage()
            }
        }
        // On this build channel the software entry is relabelled as an APK manager. Its click
        // still opens AppActivity2.
        if (BaseConstant.channel == "_oppo") {
            requireView().findViewById<TextView>(R.id.softwareTitle).text = getString(R.string.apkManager)
            requireView().findViewById<TextView>(R.id.softwareDes).text = getString(R.string.packageDes)
        }
        weChat.setOnClickListener {
            // Only members without a data-folder grant get the extra dialog. "Cancel" falls back
            // to the normal chat-clean flow. Non-members and members who already granted go
            // straight to the askPermission call below.
            if (AccountManager.isVip()) {
                val context = requireContext()
                val dataDirPermission = DocumentFileUtil.isDataDirPermission(context)
                if (!dataDirPermission) {
                    AlertDialog.Builder(requireContext()).setTitle("申请权限").setMessage(
                        "由于系统升级，应用部分功能无法使用，需要授权使用手机的文件夹，是否前去授权"
                    ).setPositiveButton("去授权") { dialog, which ->
                        DocumentFileUtil.requestDataDocument(this, REQUEST_DIR_CODE)
                    }.setNegativeButton("取消") { dialog, which ->
                        askPermission {
                            MobclickAgent.onEvent(context, "10001_weixin_click")
                            val intent = Intent(context, WeChatAndQQCleanActivity::class.java)
                            intent.putExtra(WeChatAndQQCleanActivity.KEY, WeChatAndQQCleanActivity.WE_CHAT)
                            startActivity(intent)
                        }
                    }.show()
                    // Returning here keeps the normal flow below from opening a second permission
                    // dialog.
                    return@setOnClickListener
                }
            }

            askPermission {
                val context = requireContext()
                MobclickAgent.onEvent(context, "10001_weixin_click")
                val intent = Intent(context, WeChatAndQQCleanActivity::class.java)
                intent.putExtra(WeChatAndQQCleanActivity.KEY, WeChatAndQQCleanActivity.WE_CHAT)
                startActivity(intent)
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.qq).setOnClickListener {
            askPermission {
                val context = requireContext()
                MobclickAgent.onEvent(context, "10003_qq_click")
                val intent = Intent(context, WeChatAndQQCleanActivity::class.java)
                intent.putExtra(WeChatAndQQCleanActivity.KEY, WeChatAndQQCleanActivity.QQ)
                startActivity(intent)
            }
        }
        shortVideo.setOnClickListener {
            askPermission {
                val context = requireContext()
                MobclickAgent.onEvent(context, "10004_duanshiping_click")
                val intent = Intent(context, ShortVideoDesActivity::class.java)
                startActivity(intent)
            }
        }
        software.setOnClickListener {
            askPermission {
                val context = requireContext()
                MobclickAgent.onEvent(context, "10006_ruanjianguanli_click")
                val intent = Intent(context, AppActivity2::class.java)
                startActivity(intent)
            }
        }
        picture.setOnClickListener {
            askPermission {
                val context = requireContext()
                MobclickAgent.onEvent(context, "10007_tupianzhuanqing_click")
                val intent = Intent(context, PhotoCleanActivity::class.java)
                startActivity(intent)
            }
        }
        description.setOnClickListener {
            askPermission {
                val context = requireContext()
                MobclickAgent.onEvent(context, "10008_chakanxiangqing_click")
                val intent = Intent(context, CleanActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Called from the clean button's permission callback and from the automatic start. The
     * scanState value picks the action, and tips then runs with the state as it stands after the
     * branch.
     */
    @SuppressLint("CheckResult")
    fun scanGarbage() {
        when (scanState) {
            ScanState.noClean -> {
                startScanning()
                scanState = ScanState.runClean
                MobclickAgent.onEvent(context, "10000_lajiqingli_click")
            }

            ScanState.runClean -> {
                Toast.makeText(context, R.string.scanning, Toast.LENGTH_SHORT).show()
            }

            ScanState.finishClean -> {
                startScanning()
                scanState = ScanState.runClean
                MobclickAgent.onEvent(context, "10000_lajiqingli_click")
            }

            // Non-members are sent to the membership screen. Nothing is deleted, and the state
            // stays scanCommonly, so the next tap comes back here.
            ScanState.scanCommonly -> {
                if (!AccountManager.isVip()) {
                    val intent = Intent(requireContext(), OpeningMemberActivity::class.java)
                    startActivity(intent)

                    return
                }
                // The completion screen opens first, carrying the total at that moment. Deletion
                // then runs on this thread while that screen shows.
                Thread {
                    activity?.runOnUiThread {
                        val intent = Intent(context, CompleteActivity::class.java)
                        intent.putExtra("size_key", garbageSize.get())
                        startActivity(intent)
                    }
                    // A section counts as checked when its group flag is true, or when it has no
                    // group data at all. Each flatMap goes down one level, from section to app
                    // bean to path bean to files.
                    val files =
                        adapterData.toList().filter { it.groupData?.isCheck ?: true }.flatMap {
                            it.items
                        }.flatMap {
                            it.items
                        }.flatMap {
                            it.getFiles()
                        }
                    files.forEach {
                        it.delete()
                    }
                    scanState = ScanState.finishClean
                    // The shared sections are cleared even if the fragment has been detached. The
                    // counter and labels are reset only while it is still added.
                    activity?.runOnUiThread {
                        adapterData.clear()
                        if (!isAdded) {
                            return@runOnUiThread
                        }
                        // 清理完毕后修正为0
                        garbageSize.set(0L)
                        updateSize()
                        tips(ScanState.finishClean)
                    }

                }.start()
            }
        }
        // In the scanCommonly branch this runs right after the delete thread starts, so the view
        // keeps its start-clean labels until the thread posts finishClean.
        tips(scanState)
    }

    private fun tips(
        state: ScanState
    ) {
        // getString and the view fields need an attached fragment with a view, so a detached call
        // is dropped.
        if (!isAdded) {
            return
        }
        // Word labels such as "scan now" use 28sp, and the running byte count uses the larger
        // 38sp.
        if (state == ScanState.noClean || state == ScanState.finishClean) {
            sizeNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        } else {
            sizeNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38f)
        }
        when (state) {
            ScanState.noClean -> {
                sizeNumber.text = getString(R.string.ImmediateScan)
                sizeUnit.visibility = View.GONE
                clean.visibility = View.VISIBLE
                clean.text = getString(R.string.declineUnhappy)
                description.visibility = View.GONE
            }

            ScanState.finishClean -> {
                cleanButtonAnimator.cancel()
                sizeNumber.text = getString(R.string.alreadyClean)
                sizeUnit.visibility = View.GONE
                clean.visibility = View.VISIBLE
                clean.text = getString(R.string.cleaned)
                description.visibility = View.GONE
            }

            // During a scan the number text is left to updateSize, which overwrites it as files
            // are counted.
            ScanState.runClean -> {
                sizeUnit.visibility = View.VISIBLE
                clean.visibility = View.VISIBLE
                clean.text = getString(R.string.scanning)
                description.visibility = View.GONE
            }

            ScanState.scanCommonly -> {
                cleanButtonAnimator.start()
                sizeUnit.visibility = View.VISIBLE
                clean.visibility = View.VISIBLE
                clean.text = getString(R.string.startClean)
                description.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Delivered on the main thread. Only finishClean is acted on, and it moves this screen to the
     * cleaned labels even when the clean was finished elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cleanCom(
        state: ScanState
    ) {
        if (!isAdded) {
            return
        }
        if (state == ScanState.finishClean) {
            scanState = ScanState.finishClean
            tips(scanState)
            listGarbageFile.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        waveView.stopAnimation()
        cleanButtonAnimator.cancel()
        adController?.destroy()
        // This stops the scan coroutine between package and path groups; a directory scan already
        // running still completes, and a new view lifts the cancel.
        isCancel = true
    }

    /**
     * Callback removal and EventBus unregistration happen here, not in onDestroyView, to match the
     * registrations that initView keeps across views.
     */
    override fun onDestroy() {
        disposable?.dispose()
        FileManager.removeCallBack(this)
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The wave animation follows resume and pause. A missing wave view is skipped by the safe
     * call.
     */
    fun startAnimation() {
        requireView().findViewById<WaveView>(R.id.waveView)?.startAnimation()
    }

    fun stopAnimation() {
        requireView().findViewById<WaveView>(R.id.waveView)?.stopAnimation()
    }

    override fun onResume() {
        super.onResume()
        startAnimation()

        // The short-video file count is recounted on every resume; the folders come from the
        // catalogue, which may be fetched, so off the main thread, and the count ends with the view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The folder list is copied, and every file under each folder is collected into one
            // list whose size becomes the count.
            val paths = getShortVideoPath().toList()
            val list = arrayListOf<FileR>()
            paths.forEach {
                getDirFile(FileR(it.path), list)
            }
            // The view is touched only after switching back to the main thread.
            withContext(Dispatchers.Main) {
                (requireView().findViewById<TextView>(R.id.shortVideoDes))?.text =
                    getString(R.string.videoDes, "${list.size}")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        stopAnimation()
    }

    override fun onNextFile(type: FileType, fileBean: FileBean) {
        when (type) {
            FileType.garbageImage -> {

            }

            else -> {

            }
        }
    }

    override fun onNextFiles(type: FileType, fileBeans: List<FileBean>) {
        when (type) {
            FileType.garbageImage -> {

            }

            else -> {

            }
        }
    }

    override fun onComplete() {

    }

    /**
     * Each new scan starts from an empty list of sections and a zero total, and the display is
     * refreshed so the old number does not linger.
     */
    private fun startScanning() {
        adapterData.clear()
        garbageSize.set(0)
        updateSize()

        // The cache, ad and residue groups are pre-checked, so they are deleted by default. The
        // two APK groups get no check flag here.
        val cacheData = GarbageSectionData<TitleBean_Group>()
        cacheData.groupData = TitleBean_Group().apply {
            isCheck = true
            title = getString(R.string.cacheGarbage)
        }
        adapterData.add(cacheData)

        val adData = GarbageSectionData<TitleBean_Group>()
        adData.groupData = TitleBean_Group().apply {
            isCheck = true
            title = getString(R.string.adGarbage)
        }
        adapterData.add(adData)

        val unInstallData = GarbageSectionData<TitleBean_Group>()
        unInstallData.groupData = TitleBean_Group().apply {
            isCheck = true
            title = getString(R.string.unloadingResidue)
        }
        adapterData.add(unInstallData)

        val installedApkData = GarbageSectionData<TitleBean_Group>()
        installedApkData.groupData = TitleBean_Group().apply {
            title = getString(R.string.installedApk)
        }
        adapterData.add(installedApkData)

        val unInstalledApkData = GarbageSectionData<TitleBean_Group>()
        unInstalledApkData.groupData = TitleBean_Group().apply {
            title = getString(R.string.unInstalledApk)
        }
        adapterData.add(unInstalledApkData)

        // Launched in the fragment's scope, not the view's, so the scan keeps running across view
        // recreation. isCancel is the only thing that stops it early.
        scanJob = lifecycleScope.launch(Dispatchers.IO) {
            // 缓存
            val installedAppPackageArr = getInstallAppPackageName()
            val applicationGarbageGroupMap = getApplicationGarbagePath().groupBy {
                it.packageName
            }
            installedAppPackageArr.forEach { packageName ->
                if (isCancel) {
                    return@launch
                }
                val item = GarbageBean(packageName, null)
                // An installed package with no catalogue entry is skipped without creating a
                // section item.
                val list = applicationGarbageGroupMap[packageName] ?: return@forEach
                list.map {
                    GarbageItemBean(it.path, it.des)
                }.forEach { bean ->
                    FileManager.scanDirFile(FileR(bean.path),
                        convert = {
                            it
                        },
                        filter = { true },
                        next = object : DirNextFileCallback<FileR> {
                            override fun onNextFile(item: FileR) {
                                // Each file found adds its length to the shared total and
                                // refreshes the display from this IO thread.
                                garbageSize.getAndAdd(item.length())
                                bean.addFile(item)
                                updateSize()
                            }
                        })
                    // A path bean is attached only if the scan gave it files. A package joins the
                    // cache section only if one of its paths did, so empty or missing folders
                    // leave no rows.
                    if (bean.getFiles().isNotEmpty()) {
                        item.addItem(bean)
                    }
                }
                if (item.items.isNotEmpty()) {
                    cacheData.addItem(item)
                }
            }

            // 卸载残留
            val unInstallList = getApplicationGarbagePath().toMutableList()
            Log.i("卸载残留", "处理前数据${unInstallList.size}条")
            // removeIf needs API 24. Older devices filter package by package instead, which gives
            // the same list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                unInstallList.removeIf {
                    installedAppPackageArr.contains(it.packageName)
                }
            } else {
                installedAppPackageArr.forEach { packageName ->
                    unInstallList.removeAll(unInstallList.filter { bean ->
                        packageName == bean.packageName
                    })
                }
            }
            Log.i("卸载残留", "共有${unInstallList.size}条")
            unInstallList.forEach {
                if (isCancel) {
                    return@launch
                }
                // An existing bean for the same package is reused, so several leftover paths of
                // one app group under one row. For example, if package p has paths A and B, A
                // creates the bean and adds it, B finds it, and the contains check stops a second
                // add.
                val item = unInstallData.items.find { bean ->
                    bean.packageName == it.packageName
                } ?: GarbageBean(
                    it.packageName, it.appName
                )
                val b = GarbageItemBean(it.path, it.des)

                FileManager.scanDirFile(FileR(it.path),
                    convert = { it },
                    filter = { true },
                    next = object : DirNextFileCallback<FileR> {
                        override fun onNextFile(item: FileR) {
                            garbageSize.getAndAdd(item.length())
                            b.addFile(item)
                            updateSize()
                        }
                    })
                if (b.getFiles().isNotEmpty()) {
                    item.addItem(b)
                }
                if (item.items.isNotEmpty() && !unInstallData.items.contains(item)) {
                    unInstallData.addItem(item)
                }
            }

            // 广告
            val appNameSet = getAdGarbagePaths().toList()
                .map {
                    it.appName
                }.toSet()
            appNameSet.forEach { appName ->
                if (isCancel) {
                    return@launch
                }
                val list = getAdGarbagePaths().toList().filter {
                    it.appName == appName
                }
                if (list.isEmpty()) {
                    return@forEach
                }
                val item = GarbageBean(
                    list.first().packageName, list.first().appName
                )
                list.forEach {
                    val b = GarbageItemBean(it.path, it.des)
                    FileManager.scanDirFile(FileR(it.path),
                        convert = {
                            it
                        },
                        filter = { true },
                        next = object : DirNextFileCallback<FileR> {
                            override fun onNextFile(item: FileR) {
                                garbageSize.getAndAdd(item.length())
                                b.addFile(item)
                                updateSize()
                            }
                        })
                    if (b.getFiles().isNotEmpty()) {
                        item.addItem(b)
                    }
                }
                if (item.items.isNotEmpty()) {
                    adData.addItem(item)
                }
            }

            // 安装包
            FileContainer.apkFileList.forEach { apkFile ->
                // Only checked sections are deleted, so an apk counts only when its section is.
                if ((if (apkFile.isInstall) installedApkData else unInstalledApkData).groupData?.isCheck == true)
                    garbageSize.getAndAdd(apkFile.fileSize)
                if (apkFile.isInstall) {
                    val item = GarbageBean(
                        apkFile.packageName,
                        apkFile.label,
                        apkFile.absolutePath.hashCode()
                    )
                    val b = GarbageItemBean(apkFile.absolutePath, "").apply {
                        addFile(FileR(apkFile.absolutePath))
                    }
                    item.addItem(b)
                    installedApkData.addItem(item)
                } else {
                    val item = GarbageBean(
                        apkFile.packageName,
                        apkFile.label,
                        apkFile.absolutePath.hashCode()
                    )
                    val b = GarbageItemBean(apkFile.absolutePath, "").apply {
                        addFile(FileR(apkFile.absolutePath))
                    }
                    item.addItem(b)
                    unInstalledApkData.addItem(item)
                }
                updateSize()
            }

            withContext(Dispatchers.Main) {
                // The state changes to scanCommonly on the main thread only after all groups are
                // scanned. A cancelled scan returns before this point, so the state stays at
                // runClean until a new view sets it back to noClean.
                scanState = ScanState.scanCommonly
                tips(scanState)
                // The formatted total is kept when the scan ends. A zero total also shows a toast
                // that nothing needs cleaning.
                cleanSize = getSizeString(garbageSize.get())
                if (garbageSize.get() == 0L) {
                    Toast.makeText(
                        context, R.string.veryClean, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
