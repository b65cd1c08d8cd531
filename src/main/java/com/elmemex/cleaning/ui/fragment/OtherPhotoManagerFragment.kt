/*
 * Scans each preset picture folder and adds one summary card per non-empty folder, showing its
 * title, first-image preview, photo count and total size. Tapping a card opens PhotoActivity with
 * that folder's path and title. On start it also shows an ad for the "commonly_used_page"
 * placement in the abc container. Scanning runs in a lifecycle-bound coroutine, while every view
 * change is posted through the activity's UI thread.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseFragment2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.activity.PhotoActivity
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.getSizeString
import kotlinx.coroutines.launch

class OtherPhotoManagerFragment : BaseFragment2() {
    override fun layoutResID() = R.layout.frag_other_photo_manager
    override fun initView() {
        // Launched in lifecycleScope, so the scan is cancelled once the fragment's lifecycle is
        // destroyed.
        lifecycleScope.launch {
            loadData()
        }
        activity?.let {
            AdController.Builder(it, "commonly_used_page")
                .setContainer(it.findViewById<FrameLayout>(R.id.abc))
                .create().show()
            Log.e(
                javaClass.simpleName,
                "原生广告容器，对象：" + it.findViewById<FrameLayout>(R.id.abc)?.toString()
            )
        }
    }

    private suspend fun loadData() {
        // Each entry is a pair: first is the directory path to scan and pass on, second is the
        // display title.
        for (folder in Constant.otherPicture) {
            // Collect files under the directory whose path ends with a picture extension
            val list = FileManager.scanDirFile(
                FileR(folder.first),
                { it },
                {
                    // The suffix match is case-sensitive, so "a.JPG" only counts if PICTURE_FORMAT
                    // lists that exact ending.
                    var isPicture = false
                    for (i in Constant.PICTURE_FORMAT) {
                        if (it.absolutePath.endsWith(i)) {
                            isPicture = true
                            break
                        }
                    }
                    isPicture
                }
            )
            // Folders with no matching pictures get no card at all.
            if (list.isNotEmpty()) {
                // Total bytes of all matches, e.g. three 1,000,000-byte files give 3,000,000 for
                // getSizeString.
                val size = list.sumOf {
                    it.length()
                }
                // If the fragment is no longer attached to an activity, the card is silently
                // skipped.
                activity?.runOnUiThread {
                    // The parent is passed only for layout params, with attachToRoot set to false,
                    // because the card is added to contentView explicitly further down.
                    val contentView = LayoutInflater.from(context).inflate(
                        R.layout.item_photo_manager_style2, requireView().findViewById(
                            R.id.contentView
                        ), false
                    )
                    contentView.findViewById<TextView>(R.id.photoItemName).text = folder.second
                    val image = contentView.findViewById<ImageView>(R.id.photoItemPreView)
                    // The preview is whichever file the scan returned first.
                    Glide.with(this).load(list.first()).into(image)
                    contentView.findViewById<TextView>(R.id.photoItemCount).text =
                        list.size.toString() + "张"
                    contentView.findViewById<TextView>(R.id.photoItemSize).text =
                        getSizeString(size)
                    contentView.setOnClickListener {
                        val intent = Intent(context, PhotoActivity::class.java).apply {
                            putExtra("path_key", folder.first)
                            putExtra("title_key", folder.second)
                        }
                        startActivity(intent)
                    }
                    requireView().findViewById<LinearLayout>(R.id.contentView)
                        .addView(contentView)
                }
            }
        }
    }

    override fun initListener() {
    }

}
