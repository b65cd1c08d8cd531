/*
 * Builds one titled section of a photo-cleaning list: a header row with a title, an optional icon
 * and a fold toggle, above a four-column grid that shows at most four thumbnails from images.
 * initView must run first, since it creates the adapter and wires the header. The fourth grid cell
 * carries an overlay whose "+N" text counts the photos not shown. The overlay is updated both when
 * that cell binds and when count changes, so the two paths share the countRootView and countView
 * references the adapter captures.
 */
package com.elmemex.cleaning.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.RecyclerViewHolder
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean
import kotlin.properties.Delegates

class PhotoCleanItemView(val context: Context, val titleBean: TitleBean, val images: List<ImageBean>) {

    /**
     * Inflated without a parent, so the caller must add view to a container itself.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.item_photoclean_view_clean, null)

    /**
     * Stays null until initView runs, so count changes made before then have no visible effect.
     */
    var adapter: PhotoAdapter? = null
        private set

    val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    val title1 by lazy {
        view.findViewById<TextView>(R.id.title1)!!
    }

    val icon by lazy {
        view.findViewById<ImageView>(R.id.icon)!!
    }

    val allChoose by lazy {
        view.findViewById<ImageView>(R.id.allChoose)!!
    }

    val smallLoding by lazy {
        view.findViewById<SmallLoading>(R.id.smallLoding)!!
    }

    val recyclerView by lazy {
        view.findViewById<RecyclerView>(R.id.recyclerView)!!
    }

    val isFind by lazy {
        view.findViewById<TextView>(R.id.isFind)!!
    }

    val titleRoot by lazy {
        view.findViewById<View>(R.id.titleRoot)!!
    }

    val fold by lazy {
        view.findViewById<View>(R.id.fold)!!
    }

    /**
     * Runs when any thumbnail is tapped; no per-image information is passed.
     */
    var allItemViewCilckRun: () -> Unit = {}

    /**
     * Changes the overlay only when the value actually differs. For example, setting count to 7
     * shows the overlay with "+3"; a value of 4 or less hides it.
     */
    var count by Delegates.observable(images.size) { property, oldValue, newValue ->
        if (oldValue != newValue) {
            if (newValue > 4) {
                if (adapter?.countRootView == null
                    || adapter?.countRootView?.visibility != View.VISIBLE
                ) {
                    adapter?.countRootView?.visibility = View.VISIBLE
                }
                adapter?.countView?.text = "+${newValue - 4}"

            } else if (adapter?.countRootView?.visibility == View.GONE) {

            } else {
                adapter?.countRootView?.visibility = View.GONE
            }
        }
    }


    fun initView() {
        initTitleView()
        initRecyClerView()

    }

    private fun initRecyClerView() {
        // Four columns match the four-item cap in getItemCount, so the grid is a single row.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        adapter = PhotoAdapter()
        recyclerView.adapter = adapter

    }

    private fun initTitleView() {
        title1.text = titleBean.title
        if (titleBean.icon != null) {
            icon.setImageResource(titleBean.icon!!)
        }

        titleRoot.setOnClickListener {
            // A selected fold means the grid is currently hidden, so a tap shows it again; the
            // state is flipped only after the visibility is applied.
            if (fold.isSelected) {
                recyclerView.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.GONE
            }
            fold.isSelected = !fold.isSelected
        }
    }

    inner class PhotoAdapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        var countView: TextView? = null
        var countRootView: View? = null
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_photoclean_clean, viewGroup, false)
            return RecyclerViewHolder(view)
        }

        override fun getItemCount(): Int {
            // Caps the grid at four cells, so images.size of 10 gives 4 cells.
            return if (images.size > 4) 4 else images.size
        }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, postion: Int) {

            val imageBean = images[postion]
            // A null or empty path falls back to a placeholder drawable.
            if(!imageBean.absolutePath.isNullOrEmpty()){
                viewHolder.setImage(R.id.image, imageBean.absolutePath!!)
            }else{
                viewHolder.setImage(R.id.image, R.mipmap.icon_hctp_tpzq)
            }
            viewHolder.itemView.setOnClickListener {
                allItemViewCilckRun()
            }
            // Position 3 is the last visible cell, so its views are kept for later count updates.
            if (postion == 3) {
                countRootView = viewHolder.getView<View>(R.id.view)
                countView = viewHolder.getView<TextView>(R.id.count)
                if (images.size > 4 || count > 4) {
                    if (countRootView == null || countRootView?.visibility != View.VISIBLE) {
                        countRootView?.visibility = View.VISIBLE
                    }
                    // Uses the larger of images.size and count, so 6 images with a count of 9
                    // shows "+5".
                    countView?.text = "+${Math.max(images.size, count) - 4}"
                }
            }
        }

    }

}
