/*
 * Binds notification records into rows showing an app icon, a time, a title and text, and replays
 * each record's pending intent when its row is tapped. Each holder is filled in onBindViewHolder
 * from the bean at its position, so every text field is rewritten on rebinding.
 */
package com.elmemex.cleaning.adapter

import android.app.PendingIntent
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.NotificationBean
import com.elmemex.cleaning.utils.getIcon
import com.elmemex.cleaning.utils.toTimeFormat

class NotificationAdapter(val context: Context, val list: List<NotificationBean>) : RecyclerView.Adapter<RecyclerViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_notification_clean, parent, false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val bean = list[position]
        // No icon lookup happens when the package name is null, and a null result leaves the image
        // view as it was.
        val icon = bean.packageName?.getIcon()
        if (icon != null) {
            viewHolder.setImage(R.id.icon, icon)
        }
        // A record without a post time shows the moment it was bound instead.
        viewHolder.setText(R.id.time, (bean.time
                ?: System.currentTimeMillis()).toTimeFormat())
        viewHolder.setText(R.id.title, bean.title ?: "")
        viewHolder.setText(R.id.describe, bean.content ?: "")
        // The listener captures this bean, so a recycled row is rewired to the intent of the
        // record it now shows.
        viewHolder.itemView.setOnClickListener {
            try {
                bean.pendingIntent?.send()
            } catch (e: PendingIntent.CanceledException) {
                // The posting app has cancelled it, so there is nothing left to open.
            }
        }
    }
}
