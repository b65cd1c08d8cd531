/*
 * On creation, reads the installed packages without FLAG_SYSTEM on the IO dispatcher, turns each
 * into an AppBean and passes them one by one to the overridable onPackageAdd. apps keeps the full
 * list that keyword filtering reads from. While the view exists, a package added/removed receiver
 * keeps apps, chooseApp and the adapter in step. The clean button starts the system uninstall
 * screen for each chosen app, and an actual removal then comes back through the receiver.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseFragment2
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.AppAdapter
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.viewmodel.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A page of installed apps in the order of getAdapter's comparator: the user apps reach it through
 * onPackageAdd, as do apps installed while it shows; chosen apps are uninstalled with the clean button.
 */
abstract class AbstractAppFragment : BaseFragment2() {

    /**
     * Scoped to the activity, so every fragment of that activity observes the same keyword.
     */
    var viewModel: AppViewModel? = null
    val chooseApp = LinkedHashSet<AppBean>()
    /**
     * Built on first use, and its binding goes to the subclass's onBindView.
     */
    val appAdapter by lazy { getAdapter().also { it.onBind = ::onBindView } }
    private val apps = ArrayList<AppBean>()

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The package name is the data URI's scheme-specific part; a broadcast without data is
            // ignored.
            val pkg = intent.data?.schemeSpecificPart ?: return
            if (intent.action == Intent.ACTION_PACKAGE_ADDED) {
                AppBean.getAppBean(context, pkg)?.let { onPackageAdd(it) }
            } else {
                apps.removeAll { it.packageName == pkg }
                if (chooseApp.removeAll { it.packageName == pkg }) updateCleanText()
                appAdapter.removeItem(pkg)
            }
        }
    }

    abstract fun getAdapter(): AppAdapter

    abstract fun onBindView(vh: RecyclerViewHolder, appBean: AppBean)

    open fun onPackageAdd(appBean: AppBean) {
        apps.add(appBean)
        appAdapter.addItem(appBean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = activity?.let { ViewModelProvider(it).get(AppViewModel::class.java) }
        super.onCreate(savedInstanceState)
        // The coroutine holds the application context rather than the fragment's.
        val context = requireContext().applicationContext
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) {
                // A package without applicationInfo counts as flags 0 and is kept. A package for
                // which getAppBean returns null is dropped.
                context.packageManager.getInstalledPackages(0)
                    .filter { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM == 0 }
                    .mapNotNull { AppBean.getAppBean(context, it.packageName) }
            }
            // The loaded apps go through onPackageAdd on the main thread, the same way later
            // installs do, so a subclass override handles both.
            list.forEach { onPackageAdd(it) }
        }
    }

    override fun layoutResID() = R.layout.frag_app_clean

    override fun initView() {
        requireView().requireViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context)
            adapter = appAdapter
        }
        updateCleanText()
        onListenerKeyword()
        // Registered here and unregistered in onDestroyView, so it listens only while the view
        // exists. The package data scheme is needed for these package broadcasts to match the
        // filter.
        requireContext().registerReceiver(packageReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        })
    }

    override fun initListener() {
        requireView().requireViewById<Button>(R.id.clean).setOnClickListener {
            // Each chosen app opens its own uninstall screen. Apps without a package name are
            // skipped, and chooseApp is not cleared here; the receiver drops an app once it is
            // really removed.
            chooseApp.forEach { toUninstall(it.packageName ?: return@forEach) }
        }
    }

    /** Lists the apps whose label holds the keyword. */
    open fun onListenerKeyword() {
        // Filters apps, not the adapter's current data, so a shorter keyword brings apps back.
        // Matching ignores case.
        viewModel?.keyword?.observe(viewLifecycleOwner) { str ->
            appAdapter.setData(apps.filter { it.label.contains(str, true) })
        }
    }

    fun updateCleanText() {
        // Sums totalSize over the chosen apps: two apps of 30 MB and 20 MB show uninstallApps with
        // 2 and the formatted 50 MB. With none chosen, the text is plain uninstall.
        val size = Formatter.formatFileSize(context, chooseApp.sumOf { it.totalSize })
        requireView().requireViewById<Button>(R.id.clean).text =
            if (chooseApp.isEmpty()) getString(R.string.uninstall) else getString(R.string.uninstallApps, chooseApp.size, size)
    }

    fun toAppSetting(packageName: String) =
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))

    private fun toUninstall(packageName: String) =
        startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")))

    override fun onDestroyView() {
        requireContext().unregisterReceiver(packageReceiver)
        super.onDestroyView()
    }
}
