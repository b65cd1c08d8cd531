/*
 * Lists apps that have foreground time in the usage statistics, sorted by storage size, and lets
 * the user pick apps to clean. loadInfrequentApplication first runs from onCreate, before any view
 * exists, so it only stores a view update in changeCurrentShowView, which onViewCreated and the
 * permission observer run later. When usage access is missing, gotoOpen sends the user to system
 * settings, and the return reaches onActivityResult, which sets the view model's permission flag
 * and so triggers a reload. A background job fills the adapter and listData, which the keyword
 * observer filters while keeping chooseApp in step.
 */
package com.elmemex.cleaning.ui.fragment

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import com.elmemex.base.dialog.SureCancelDialog
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.AppAdapter_
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.ui.activity.GuideActivity
import com.elmemex.base.baseclass.RecyclerViewHolder

import java.util.Stack

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 按占用空间排序
 */
class UseSpaceSortAppFragment : AbstractAppFragment() {

    /**
     * Becomes true only after a load has started the background job, so later permission signals
     * cause no second load.
     */
    private var isReceive: Boolean = false
    /**
     * Pending view update chosen by loadInfrequentApplication; it is held because onCreate runs
     * before the view exists, and it runs from onViewCreated and after each permission-driven
     * reload.
     */
    private var changeCurrentShowView: (() -> Unit)? = null
    /**
     * Stays null until usage stats are found; the permission observer reads it to set isReceive.
     */
    private var job: Job? = null

    /**
     * Every app the job has loaded, appended on the UI thread; the keyword filter works on this
     * list, not on the adapter's current rows.
     */
    val listData = ArrayList<AppBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loadInfrequentApplication()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        changeCurrentShowView?.invoke()

        viewModel?.isToPermission()?.observe(viewLifecycleOwner) {
            // isReceive makes the permission result trigger a load only once per fragment
            // instance, even if the LiveData emits true again; a return without access counts not.
            if (it == true && !isReceive) {
                loadInfrequentApplication()
                isReceive = job != null
                // Applies the view update chosen by the reload just made, for example switching
                // from the permission notice to the list.
                changeCurrentShowView?.invoke()
            }
        }
    }

    override fun onListenerKeyword() {
        // Matches the label case-insensitively, so the keyword "cam" keeps an app labelled
        // "Camera".
        viewModel?.keyword?.observe(viewLifecycleOwner) { str ->
            val list = listData.filter { it.label.contains(str, true) }

            // 重新判断是否被选中
            val stillChosen = Stack<AppBean>()
            // Keeps only chosen apps that still match the keyword and marks the matching beans
            // checked. Chosen apps filtered out by the keyword are dropped from chooseApp and unticked.
            chooseApp.forEach { bean ->
                bean.isCheck = false
                // Chosen apps are matched to filtered ones by packageName, not by object identity.
                list.find { it.packageName == bean.packageName }?.let { match ->
                    match.isCheck = true
                    stillChosen.add(match)
                }
            }
            chooseApp.clear()
            chooseApp.addAll(stillChosen)

            updateCleanText()
            appAdapter.setData(list)
        }
    }

    override fun initListener() {
        super.initListener()

        // view!! assumes the fragment already has a view when initListener runs.
        view!!.findViewById<TextView>(R.id.gotoOpen).setOnClickListener {
            context?.run {
                SureCancelDialog(this)
                    .setContent("是否前往开启使用情况访问权限？")
                    .setOnNegativeClick({
                        it.dismiss()
                    }, "否")
                    .setOnPositiveClick({
                        // The settings screen opens only on Android 5.0 and later, and it is
                        // started for a result so that coming back reaches onActivityResult with
                        // code 111.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // 跳转到系统设置界面，让用户开启
                            startActivityForResult(
                                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                                USAGE_ACCESS_SETTINGS_PERMISSION_CODE
                            )

                            // GuideActivity is started right after the settings request, through
                            // the fragment's own startActivity.
                            this@UseSpaceSortAppFragment.startActivity(Intent(context,GuideActivity::class.java))
                        }
                        it.dismiss()
                    }, "是")
                    .show()
            }
        }
    }

    private fun loadInfrequentApplication() {
        // Each exit path only stores a lambda in changeCurrentShowView and touches no view,
        // because this can run from onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 低于5.0，暂不支持
            changeCurrentShowView = {
                if (isAdded && view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView != view!!.findViewById<LinearLayout>(R.id.notPermissionView)) {
                    // The isAdded check and the currentView test stop a repeated call from
                    // flipping the switcher twice; the notice texts are then replaced and gotoOpen
                    // is hidden.
                    view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
                    view!!.findViewById<TextView>(R.id.notInfrequentAppTitle).text = "暂不支持该功能"
                    view!!.findViewById<TextView>(R.id.notInfrequentAppDes).text = "只有Android 5.0及以上的系统支持该功能~"
                    view!!.findViewById<TextView>(R.id.gotoOpen).visibility = View.GONE
                }
            }
            return
        }

        val usageStatsManager =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                context?.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                context?.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            } else {
                null
            }

        if (usageStatsManager == null) {
            changeCurrentShowView = {
                if (isAdded && view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView != view!!.findViewById<LinearLayout>(R.id.notPermissionView)) {
                    view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
                    view!!.findViewById<TextView>(R.id.notInfrequentAppTitle).text = "暂不支持该功能"
                    view!!.findViewById<TextView>(R.id.notInfrequentAppDes).text = "只有Android 5.0及以上的系统支持该功能~"
                    view!!.findViewById<TextView>(R.id.gotoOpen).visibility = View.GONE
                }
            }
            return
        }
        // Requests yearly buckets from time 0 up to now, which covers all stored history.
        val stats: List<UsageStats>? = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_YEARLY,
            0,
            System.currentTimeMillis()
        )

        // queryUsageStats returns an empty list when usage access is not granted, so the switcher
        // moves to notPermissionView and gotoOpen stays visible.
        if (stats.isNullOrEmpty()) {
            changeCurrentShowView = {
                if (isAdded && view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView != view!!.findViewById<LinearLayout>(R.id.notPermissionView)) {
                    view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
                }
            }
            return
        }

        // Stats were found, so if the permission notice is showing, the switcher goes back to the
        // list.
        changeCurrentShowView = {
            if (isAdded && view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView == view!!.findViewById<LinearLayout>(R.id.notPermissionView)) {
                view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
            }
        }

        // Runs in GlobalScope, so it outlives the fragment; onDestroy cancels it through job.
        // Items reach the adapter and listData on the UI thread, where the keyword filters listData.
        job = GlobalScope.launch {
            val usageMap = HashMap<String, Long>()

            stats.forEach {
                if (!isActive) return@launch
                // Only apps with foreground time are kept; a package found in several yearly
                // buckets keeps the lastTimeUsed of the last bucket seen, since put overwrites.
                if (it.totalTimeInForeground > 0) {
                    usageMap.put(it.packageName, it.lastTimeUsed)
                }
            }

            for (entry in usageMap) {
                // After cancellation the loop skips the remaining entries instead of returning.
                if (!isActive) continue
                // A fragment without a context ends the job, and packages for which getAppBean
                // gives null are skipped.
                AppBean.getAppBean(context ?: return@launch, entry.key)?.also {
                    // Milliseconds since last use; an app last used one day ago gets 86,400,000.
                    it.lastUseTimeInterval = System.currentTimeMillis() - entry.value

                    // The adapter and listData are updated in two separate UI posts, and when
                    // activity is null the bean reaches neither.
                    activity?.runOnUiThread {
                        appAdapter.addItem(it)
                    }
                }?.let {
                    activity?.runOnUiThread { listData.add(it) }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code counts; the observer in onViewCreated then reloads and decides from the
        // new stats whether access was granted.
        if (requestCode == USAGE_ACCESS_SETTINGS_PERMISSION_CODE) {
            viewModel?.isToPermission()?.value = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the GlobalScope job, which would otherwise keep posting to this fragment's
        // adapter.
        job?.cancel()
    }

    override fun getAdapter(): AppAdapter_ {
        // Sorts by totalSize in descending order, so a 50 MB app comes before a 20 MB app.
        return AppAdapter_(R.layout.item_software2_clean, emptyList()) { o1, o2 ->
            o2.totalSize.compareTo(o1.totalSize)
        }
    }

    override fun onBindView(vh: RecyclerViewHolder, appBean: AppBean) {
        // Falls back to the system default icon when there is no icon or get() yields null.
        appBean.icon?.get()?.let {
            vh.setImage(R.id.appIcon, it)
        } ?: run {
            vh.setImage(
                R.id.appIcon,
                android.R.mipmap.sym_def_app_icon
            )
        }
        vh.setText(R.id.appLabel,appBean.label)
        // Shows the sum of app, data, cache and file bytes, so 40 MB, 8 MB, 2 MB and 0 display as
        // about 50 MB.
        vh.setText(R.id.appDes, Formatter.formatFileSize(
            context,
            appBean.appBytes + appBean.dataBytes + appBean.cacheBytes + appBean.fileSize
        ))
        vh.getView<View>(R.id.appChoose).run {
            isSelected = appBean.isCheck
            setOnClickListener {
                isSelected = !isSelected

                appBean.isCheck = isSelected

                // add and remove report whether chooseApp changed, so the clean text is refreshed
                // only then, and a duplicate add or a missing remove leaves it as it is.
                if(
                    if (isSelected) {
                        chooseApp.add(appBean)
                    } else {
                        chooseApp.remove(appBean)
                    }
                ) {
                    updateCleanText()
                }
            }
        }
        // Tapping the row passes packageName to toAppSetting, and a null packageName does nothing.
        vh.itemView.setOnClickListener {
            appBean.packageName?.let {
                toAppSetting(it)
            }
        }
    }

    /**
     * Left empty, so newly installed packages are not added to this list.
     */
    override fun onPackageAdd(appBean: AppBean) {
        // 此情况不需要监听应用安装
    }

    companion object {
        /**
         * Request code shared by startActivityForResult and onActivityResult.
         */
        private const val USAGE_ACCESS_SETTINGS_PERMISSION_CODE = 111
    }

}
