/*
 * Row holder that caches each child view it looks up, keyed by id, so later binds skip the search.
 * It offers setters for text, images, visibility and the selected state of those children.
 */
package com.elmemex.base.baseclass

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * A ViewHolder that finds its views by id once and sets their text and images.
 */
open class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = HashMap<Int, View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T = views.getOrPut(id) { itemView.requireViewById(id) } as T

    fun setText(id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setImage(id: Int, resId: Int) {
        getView<ImageView>(id).setImageResource(resId)
    }

    fun setImage(id: Int, drawable: Drawable) {
        getView<ImageView>(id).setImageDrawable(drawable)
    }

    /**
     * Loads a picture file.
     */
    fun setImage(id: Int, path: String?) {
        // Glide loads the picture asynchronously with the holder's options field, so a change to
        // options affects every later load by this holder.
        Glide.with(itemView).load(path).apply(options).into(getView<ImageView>(id))
    }

    /** The Glide options of setImage(id, path); callers may change them. */
    val options = RequestOptions()

    fun setImage(id: Int, bitmap: Bitmap) {
        getView<ImageView>(id).setImageBitmap(bitmap)
    }

    /**
     * Same as setImageSelect: both only set the view's selected state.
     */
    fun setViewSelect(id: Int, selected: Boolean) = setImageSelect(id, selected)

    fun setVisibility(id: Int, visibility: Int) {
        getView<View>(id).visibility = visibility
    }

    fun setImageSelect(id: Int, selected: Boolean) {
        getView<View>(id).isSelected = selected
    }
}
