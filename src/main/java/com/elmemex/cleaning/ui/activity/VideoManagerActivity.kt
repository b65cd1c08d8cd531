/*
 * Presents a screen of four video sources (camera, several download folders, the QQ video folder
 * and a WeChat folder), each with a preview and a tap target, plus an ad. initView fills each
 * preview by scanning that source's folders in a coroutine and loading the first video whose name
 * ends in a format from Constant.VIDEO_FORMAT. initListener opens PhotoActivity in video mode for
 * the tapped source, passing its folder, or folders, and a title resource. Each source's preview
 * folders and its click extras name the same locations, so a change to one should be made in both.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.utils.Constant
import kotlinx.coroutines.launch

class VideoManagerActivity : BaseActivity2() {

    override fun getLayoutId() = R.layout.act_video_manager_clean

    override fun initView() {
        setContentText(R.string.VideoManagement)
        loadImageView(
            listOf(
                FileR(Constant.CAMERA)
            ), findViewById<ImageView>(R.id.cameraVideoIcon)!!,
            Constant.VIDEO_FORMAT.toList()
        )
        loadImageView(
            Constant.otherPicture.map { FileR(it.first) },
            findViewById<ImageView>(R.id.downVideoIcon)!!, Constant.VIDEO_FORMAT.toList()
        )
        loadImageView(
            listOf(
                FileR(Constant.QQ_VIDEO)
            ), findViewById<ImageView>(R.id.qqVideoIcon)!!,
            Constant.VIDEO_FORMAT.toList()
        )
        // This literal path is repeated in the WeChat click extra, so both must change together.
        loadImageView(
            listOf(
                FileR("/storage/emulated/0/Pictures/WeiXin")
            ), findViewById<ImageView>(R.id.wechatVideoIcon)!!,
            Constant.VIDEO_FORMAT.toList()
        )
        // The "video_management" key is passed to AdController along with two containers, bannerAd
        // for the banner and frameLayoutAd for the other ad.
        AdController.Builder(
            this,
            "video_management"
        ).setBannerContainer(findViewById<FrameLayout>(R.id.bannerAd)).setContainer(findViewById<FrameLayout>(R.id.frameLayoutAd))
            .create().show()
    }

    override fun initListener() {
        findViewById<ConstraintLayout>(R.id.cameraVideo)!!.setOnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            intent.putExtra("path_key", Constant.CAMERA)
            intent.putExtra("title_res_key", R.string.myVideo)
            intent.putExtra("is_video", true)
            startActivity(intent)
        }
        findViewById<ConstraintLayout>(R.id.downVideo)!!.setOnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            // This source spans several folders, so it sends a string list under "array_path_key"
            // instead of a single "path_key".
            intent.putStringArrayListExtra(
                "array_path_key",
                ArrayList(Constant.otherPicture.map { it.first })
            )
            intent.putExtra("title_res_key", R.string.downVideo)
            intent.putExtra("is_video", true)
            startActivity(intent)
        }
        findViewById<ConstraintLayout>(R.id.qqVideo)!!.setOnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            intent.putExtra("path_key", Constant.QQ_VIDEO)
            intent.putExtra("is_video", true)
            intent.putExtra("title_res_key", R.string.QQSavedVideo)
            startActivity(intent)
        }
        findViewById<ConstraintLayout>(R.id.wechatVideo)!!.setOnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            intent.putExtra("path_key", "/storage/emulated/0/Pictures/WeiXin")
            intent.putExtra("is_video", true)
            intent.putExtra("title_res_key", R.string.WeChatSavedVideo)
            startActivity(intent)
        }
    }

    // Shows the first matching video found in the given directories as the icon
    private fun loadImageView(listFile: List<FileR>, imageView: ImageView, listFormat: List<String>) {
        // lifecycleScope cancels the scan if the activity is destroyed, so Glide is never asked to
        // load into a dead view.
        lifecycleScope.launch {
            // The match is a case-sensitive suffix test, and scanning goes to depth 1. If no file
            // matches, firstOrNull gives null and the icon keeps its layout image.
            FileManager.scanDirFile(listFile, { it }, { file ->
                listFormat.any { file.name.endsWith(it) }
            }, depth = 1).firstOrNull()?.let {
                Glide.with(this@VideoManagerActivity).load(it)
                    .into(imageView)
            }
        }
    }
}
