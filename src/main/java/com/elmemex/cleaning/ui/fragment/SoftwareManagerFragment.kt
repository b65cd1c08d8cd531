/*
 * A page of apps or APK files, chosen by SOFTWARE_KEY (APP when absent). initView starts the
 * presenter's loadData; onNext appends one AppBean and inserts its row, and onComplete hides the
 * loading text. The Disposable returned by loadData is disposed in onDestroy. Tapping a row
 * toggles isCheck. Clean on the APK page deletes each checked file. On the APP page it opens one
 * system uninstall screen per checked app, and onResume drops apps that are no longer installed.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseMvpFragment
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.presenter.SoftwareManagerFragP
import io.reactivex.disposables.Disposable
import java.io.File

/**
 * One page of the software manager: the installed user apps (type APP, uninstall) or the APK
 * files the home scan found (type APK, delete).
 */
class SoftwareManagerFragment : BaseMvpFragment<SoftwareManagerFragment, SoftwareManagerFragP>() {

    /**
     * Backs the adapter directly. APK entries leave it only after their file is deleted.
     */
    val listData = ArrayList<AppBean>()
    private var disposable: Disposable? = null
    /**
     * Read from the arguments on each access; with no arguments the page is the APP page.
     */
    private val type get() = arguments?.getInt(SOFTWARE_KEY) ?: APP

    override fun createPresenter() = SoftwareManagerFragP()

    override fun getLayoutId() = R.layout.frag_software_manager_clean

    override fun initView() {
        val recyclerView = requireView().requireViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        requireView().requireViewById<Button>(R.id.clean).apply {
            setText(if (type == APK) R.string.deleteApk else R.string.uninstall)
            setOnClickListener { clean() }
        }
        // Kept so onDestroy can dispose the load.
        disposable = mPresenter.loadData()
    }

    fun onNext(appBean: AppBean) {
        listData.add(appBean)
        // Only the new last row is inserted, so rows already shown keep their place and state.
        adapter.notifyItemInserted(listData.size - 1)
    }

    fun onComplete() {
        view?.findViewById<TextView>(R.id.loadingText)?.visibility = View.GONE
    }

    fun upUI() {
        adapter.notifyDataSetChanged()
    }

    private fun clean() {
        val chosen = listData.filter { it.isCheck }
        if (type == APK) {
            // An entry without a path is skipped. A failed delete keeps the entry listed and still
            // checked.
            chosen.forEach { bean ->
                if (File(bean.absolutePath ?: return@forEach).delete()) {
                    // The path also leaves the apkListPath held by SoftwareManagerFragP's
                    // companion.
                    SoftwareManagerFragP.apkListPath.remove(bean.absolutePath)
                    listData.remove(bean)
                }
            }
            upUI()
        } else {
            // listData is not changed here; onResume removes an app only after it is found
            // uninstalled.
            chosen.forEach {
                startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:${it.packageName}")))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Drops the apps that were uninstalled while the system dialog was on top.
        if (type == APP && listData.removeAll { !isInstalled(it.packageName) }) upUI()
    }

    /**
     * getPackageInfo throws for a package that is not installed, and any exception is read as not
     * installed.
     */
    private fun isInstalled(packageName: String?) = try {
        requireContext().packageManager.getPackageInfo(packageName ?: "", 0)
        true
    } catch (e: Exception) {
        false
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_software_clean, parent, false)
        )

        override fun getItemCount() = listData.size

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            val bean = listData[position]
            when {
                // The drawable is used first, then the bitmap, then the platform's default app
                // icon.
                bean.iconDrawable != null -> holder.setImage(R.id.appIcon, bean.iconDrawable!!)
                bean.iconBitmap != null -> holder.setImage(R.id.appIcon, bean.iconBitmap!!)
                else -> holder.setImage(R.id.appIcon, android.R.mipmap.sym_def_app_icon)
            }
            holder.setText(R.id.appLabel, bean.label)
            // Shows apkSize plus otherSize, with a null otherSize read as 0: a 10 MB apk with 2 MB
            // other shows the formatted 12 MB.
            val size = Formatter.formatFileSize(context, bean.apkSize + (bean.otherSize ?: 0))
            // Only isApp == true leaves the state out. Any other value appends installed or not
            // installed after the size.
            val state = if (bean.isApp == true) "" else
                " " + getString(if (bean.isInstall) R.string.installed else R.string.notInstalled)
            holder.setText(R.id.appDes, "${bean.versionName}  $size$state")
            holder.getView<View>(R.id.appChoose).isSelected = bean.isCheck
            holder.itemView.setOnClickListener {
                bean.isCheck = !bean.isCheck
                // adapterPosition is the row's current place, which can differ from the bound
                // position after rows were removed.
                notifyItemChanged(holder.adapterPosition)
            }
        }
    }

    companion object {
        const val SOFTWARE_KEY = "software_key"
        const val APP = 0
        const val APK = 1
    }
}
