/*
 * Shows TitleBean rows in one of two layouts chosen by isTop and reports taps through itemOnClick.
 * On API 18 and later, the row whose bean targets AllFileActivity becomes a storage gauge filled
 * from StatFs on external storage. Other rows show their icon, and in the top layout also their
 * description. In the top layout, each bound row's describe view is stored in describeView under
 * its title, so callers can reach that view after binding.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.TitleBean
import com.elmemex.cleaning.ui.activity.AllFileActivity
import com.elmemex.cleaning.utils.getSizeString
import com.elmemex.cleaning.view.CircularProgress
import java.util.HashMap

class CommonlyAdapter(private val context: Context, private val list: MutableList<TitleBean>, private val isTop: Boolean) : RecyclerView.Adapter<RecyclerViewHolder>() {


    /**
     * Keyed by title, so rows without a title are skipped and a repeated title keeps only the last
     * view bound.
     */
    var describeView: HashMap<String, View> = hashMapOf()

    //定义事件接口变量
    var itemOnClick: ItemOnClick<TitleBean>? = null

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerViewHolder {
        return if (isTop) {
            RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_commonly_top_clean, parent, false))
        } else {
            RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_commonly_bottom_clean, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val bean = list[position]
        val isAll = bean.activity == AllFileActivity::class.java

        // StatFs totalBytes and availableBytes need API 18, so below that the storage row takes
        // the else branch and must carry an icon.
        if (isAll && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val circularProgress: CircularProgress = viewHolder.getView(R.id.progress)

            circularProgress.visibility = View.VISIBLE
            //展示存储空间
            val externalStorageDir = Environment.getExternalStorageDirectory()
            val statFs = StatFs(externalStorageDir.absolutePath)
            val totalBytes = statFs.totalBytes
            val freeBytes = statFs.availableBytes
            val usedBytes = totalBytes - freeBytes
            // Used share of the volume as a fraction: 48 GB used of 64 GB gives 0.75, and a zero
            // total gives NaN.
            circularProgress.setProgress(usedBytes.toFloat() / totalBytes)

            val message = String.format(context.getString(R.string.allfileDes),
                    getSizeString(usedBytes),
                    getSizeString(freeBytes))

            viewHolder.setText(R.id.describe, message)
        } else {
            // Throws if a row outside the storage branch has no icon.
            viewHolder.setImage(R.id.icon, bean.icon!!)
            if (isTop) {
                viewHolder.setText(R.id.describe, bean.describe ?: "")
            }
        }
        viewHolder.setText(R.id.title, bean.title ?: "")
        viewHolder.itemView.setOnClickListener {
            //如果itemOnClick不为空，则进行数据传值
            itemOnClick?.onMyClick(it, bean)
        }
        if (isTop) {
            saveView(viewHolder.getView(R.id.describe), position)
        }
    }

    private fun saveView(view: View, position: Int) {
        list[position].title?.let {
            describeView[it] = view
        }
    }

}
