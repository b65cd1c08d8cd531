/*
 * Binds a list of TitleBean rows into a caller-supplied item layout, showing title, description
 * and an optional icon, and forwards row taps to itemOnClick. While binding, it keeps the
 * description TextView of the row titled with the PictureClear string and of the row titled with
 * the ShortVideoSP string. setPictureCount and setVideoCount later rewrite those two descriptions
 * in place, and they do nothing until the matching row has been bound.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.os.Build
import androidx.recyclerview.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.widget.TextView
import android.view.ViewGroup
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.TitleBean

class CleanFunAdapter(private val context: Context, private val itemLayoutId: Int, private var list: MutableList<TitleBean>) : RecyclerView.Adapter<RecyclerViewHolder>() {
    //定义事件接口变量
    var itemOnClick: ItemOnClick<TitleBean>? = null

    /**
     * Overwritten on each bind of the matching row and null before the first one, which turns the
     * count setters into no-ops.
     */
    private var pictureTV: TextView? = null
    private var videoTV: TextView? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerViewHolder {
        val v = LayoutInflater.from(context).inflate(itemLayoutId, null)
        return RecyclerViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val title = list[position].title
        val icon = list[position].icon
        val describe = list[position].describe

        if (title == context.getString(R.string.PictureClear)) {
            pictureTV = viewHolder.getView(R.id.describe)
        } else if (title == context.getString(R.string.ShortVideoSP)) {
            videoTV = viewHolder.getView(R.id.describe)
        }

        viewHolder.itemView.setOnClickListener {
            //如果itemOnClick不为空，则进行数据传值
            itemOnClick?.onMyClick(it, list[position])
        }
        viewHolder.setText(R.id.title, title ?: "")
        viewHolder.setText(R.id.describe, describe ?: "")
        if (icon != null) {
            viewHolder.setImage(R.id.icon, icon)
        }

    }

    /**
     * 设置图片描述
     */
    fun setPictureCount(count: Int) {
        // The count is wrapped in a coloured font tag and put into the picDes resource, so a count
        // of 12 shows a highlighted 12 inside that text; from API N on, the legacy mode flag is
        // passed to Html.fromHtml.
        val message = String.format(context.getString(R.string.picDes), "<font color= '#F89719'>$count</font>")
        pictureTV?.text = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(message))
    }

    /**
     * 设置视频描述
     */
    fun setVideoCount(count: Int) {
        val message = String.format(context.getString(R.string.videoDes), "<font color= '#F89719'>$count</font>")
        videoTV?.text = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(message))
    }
}
