/*
 * Shows installed apps sorted by label, ignoring case, and binds each row with an icon, a total
 * size, a selection toggle and a tap that opens the app's settings page. Toggling a row keeps the
 * app's isCheck flag and the shared chooseApp collection in step, and refreshes the clean text
 * only when that collection actually changes.
 */
package com.elmemex.cleaning.ui.fragment

import android.text.format.Formatter
import android.view.View
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.AppAdapter_
import com.elmemex.cleaning.bean.AppBean

class NameSortAppFragment : AbstractAppFragment() {
    /**
     * The comparator orders rows by label, ignoring case.
     */
    override fun getAdapter() = AppAdapter_(R.layout.item_software2_clean, emptyList()) { p1, p2 ->
        p1.label.compareTo(p2.label, true)
    }

    override fun onBindView(vh: RecyclerViewHolder, appBean: AppBean) {
        // The icon holder may be null or its get() may return null; either way the system default
        // app icon is shown instead.
        val drawable = appBean.icon?.get()
        if (drawable == null) {
            vh.setImage(R.id.appIcon, android.R.mipmap.sym_def_app_icon)
        } else {
            vh.setImage(R.id.appIcon, drawable)
        }
        vh.setText(R.id.appLabel, appBean.label)
        // The shown size is the sum of four byte counts, e.g. 40 MB app + 5 MB data + 3 MB cache +
        // 2 MB files gives 50 MB, formatted for the device locale.
        vh.setText(R.id.appDes, Formatter.formatFileSize(context, appBean.appBytes + appBean.dataBytes + appBean.cacheBytes + appBean.fileSize))
        vh.getView<View>(R.id.appChoose).run {
            isSelected = appBean.isCheck
            setOnClickListener { v ->
                v.isSelected = !v.isSelected
                appBean.isCheck = v.isSelected
                // The add or remove result decides the refresh, so a duplicate add or a remove of
                // an absent app skips updateCleanText.
                if (if (v.isSelected) {
                        chooseApp.add(appBean)
                    } else {
                        chooseApp.remove(appBean)
                    }
                ) {
                    updateCleanText()
                }
            }
        }
        vh.itemView.setOnClickListener {
            appBean.packageName?.let { pkg -> toAppSetting(pkg) }
        }
    }

    override fun onPackageAdd(appBean: AppBean) {
        super.onPackageAdd(appBean)
    }
}
