package com.elmemex.cleaning.ui.activity

import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.FileAdapter
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.utils.toAppOpenFile
import kotlinx.android.synthetic.main.act_all_file_clean.*
import java.io.File

/**
 * All files: the folders and files of the phone's storage, folders first. A folder opens in place,
 * a file in another app; back goes up to the storage root, then leaves.
 */
class AllFileActivity : BaseActivity(), ItemOnClick<AllFileBean> {
    private val root: File = Environment.getExternalStorageDirectory()
    private var dir = root
    private val list = ArrayList<AllFileBean>()
    private val adapter by lazy { FileAdapter(this, list, 0) }

    override fun getLayoutId() = R.layout.act_all_file_clean

    override fun initView() {
        barBack.setOnClickListener { onBackPressed() }
        adapter.itemOnClick = this
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        open(root)
    }

    private fun open(folder: File) {
        dir = folder
        barTitle.text = if (folder == root) getString(R.string.allFile) else folder.name
        list.clear()
        folder.listFiles()?.sortedWith(compareBy({ it.isFile }, { it.name.lowercase() }))?.mapTo(list) {
            AllFileBean().apply {
                absolutePath = it.absolutePath
                fileName = it.name
                isFile = it.isFile
                fileSize = it.length()
                fileLastModified = it.lastModified()
                dirCount = it.list()?.size ?: 0
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun onMyClick(view: View, t: AllFileBean) {
        val file = File(t.absolutePath ?: return)
        if (file.isDirectory) open(file) else toAppOpenFile(file)
    }

    override fun onBackPressed() {
        if (dir == root) super.onBackPressed() else open(dir.parentFile ?: root)
    }
}
