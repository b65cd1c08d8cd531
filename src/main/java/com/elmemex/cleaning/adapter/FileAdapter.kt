/*
 * Binds AllFileBean entries, which may be files or directories, into item_file_clean rows. The
 * fixed flag decides whether the checkbox shows and whether the second text line is a date or a
 * source directory. Row taps go to itemOnClick.onMyClick. Checkbox taps toggle the view, notify
 * onCheckItem and copy the new state into the bean.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.os.Environment
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.ui.activity.BigFileActivity
import com.elmemex.cleaning.utils.getSizeString

/**
 * flag is fixed for the adapter: 0 hides the checkbox, BigFileActivity.BIG shows the file's directory
 * instead of its date, and any other value, including the default 1, shows the date.
 */
class FileAdapter(val context: Context, val list: MutableList<AllFileBean>, private val flag: Int = 1) : RecyclerView.Adapter<RecyclerViewHolder>() {

    var itemOnClick: ItemOnClick<AllFileBean>? = null

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_file_clean, parent, false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val fileBean = list[position]
        // GONE is never set back, which holds because flag is the same for every row of this
        // adapter.
        if (flag == 0) {
            viewHolder.setVisibility(R.id.fileCheck, View.GONE)
        }
        viewHolder.setText(R.id.fileName, fileBean.fileName)
        viewHolder.setImage(R.id.fileIcon, fileBean.fileIcon)
        // Takes the path, strips the external storage root and then the file name, so
        // /storage/emulated/0/Download/a.zip becomes /Download/.
        if (flag == BigFileActivity.BIG) {
            // 显示文件所在目录（相对外部存储根目录）
            viewHolder.setText(R.id.fileDate, String.format(context.resources.getString(R.string.fromDir),
                    fileBean.absolutePath?.removePrefix(
                            Environment.getExternalStorageDirectory().absolutePath)
                            ?.removeSuffix(fileBean.fileName)))
        } else {
            viewHolder.setText(R.id.fileDate, fileBean.fileDate)
        }
        viewHolder.setImageSelect(R.id.fileCheck, fileBean.isCheck)
        // Files show a formatted byte size, and directories show their dirCount through the
        // fileCount resource.
        if (fileBean.isFile) {
            viewHolder.setText(R.id.fileSize, getSizeString(fileBean.fileSize))
        } else {
            viewHolder.setText(R.id.fileSize, String.format(context.resources.getString(R.string.fileCount), fileBean.dirCount))
        }
        viewHolder.getView<ImageView>(R.id.fileCheck)
                .setOnClickListener {
                    it.isSelected = !it.isSelected
                    // Without a listener the view still toggles but isCheck stays unchanged, so a
                    // later bind brings back the old check state.
                    itemOnClick?.let { clickListener ->
                        clickListener.onCheckItem(fileBean, it.isSelected)
                        fileBean.isCheck = it.isSelected
                    }

                }
        viewHolder.itemView.setOnClickListener {
            itemOnClick?.onMyClick(it, fileBean)
        }
    }
}
