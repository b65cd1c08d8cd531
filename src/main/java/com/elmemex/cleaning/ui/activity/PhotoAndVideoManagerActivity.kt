/*
 * Shows a one-column list of media categories: photo rows (album, screenshots, other) or video
 * rows (shot, downloaded), chosen by the string extra under KEY. initView wires the toolbar and
 * adapter and starts the presenter's scan, keeping its Disposable, while initData fills the row
 * list the adapter displays. As the presenter reports each scanned file through onNextDataPhoto or
 * onNextDataVideo, the first path matching a row's folder rule becomes that row's thumbnail, and a
 * redraw is posted to the main looper. Once every row has a thumbnail, the next callback marks the
 * scan complete, which disposes the subscription. Tapping a row opens PhotoActivity or
 * VideoActivity with an extra naming the category.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.GridLayoutManager
import android.view.View

import com.elmemex.base.baseclass.BaseMvpActivity
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.PhotoManageAdapter
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.utils.Constant

import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.act_photo_video_manage_clean.*
import kotlin.math.min

/**
 * Serves as its own row click listener and as the presenter's PhotoVideoView that receives scan
 * results.
 */
class PhotoAndVideoManagerActivity : BaseMvpActivity<PhotoAndVideoManagerActivity, ScanP>(), ItemOnClick<TitleBean>, ScanP.PhotoVideoView {
    private var adapter: PhotoManageAdapter? = null
    lateinit var photoOrVideo: String
    override fun createPresenter(): ScanP {
        return ScanP.single
    }

    private var handler: Handler? = null

    // Falls back to a fresh main-thread handler when none is set
    private fun getHandler(): Handler? {
        return handler ?: Handler(Looper.getMainLooper())
    }

    override fun getLayoutId(): Int {
        return R.layout.act_photo_video_manage_clean
    }

    override fun initView() {
        StatusBarUtil.setImmersiveStatusBar(this, true)
        // A missing extra falls back to photo mode. Any other unrecognised value leaves the bar
        // title unset, and initData then builds the photo rows without an icon.
        photoOrVideo = intent.getStringExtra(KEY) ?: VALUE_PHOTO
        barBack.setImageResource(R.drawable.ic_arrow_back_black_24dp)
        barBack.setOnClickListener { finish() }
        if (photoOrVideo == VALUE_PHOTO) {
            barTitle.setText(R.string.AlbumManagement)
        } else if (photoOrVideo == VALUE_VIDEO) {
            barTitle.setText(R.string.VideoManagement)
        }
        recyclerView.setLayoutManager(GridLayoutManager(this, 1))
        // The adapter is handed `list`, which initData fills and the scan callbacks update in
        // place, so changes reach the screen only through notifyDataSetChanged.
        adapter = PhotoManageAdapter(this, R.layout.item_manage_photo_clean, list)
        adapter?.itemOnClick = this
        recyclerView.setAdapter(adapter)
        // Keeping the Disposable lets the complete setter stop the scan once every row has a
        // thumbnail.
        disposable = mPresenter.requestData()
    }

    override fun initData() {
        super.initData()
        // The order here decides how titles pair with descriptions by index. The else branch
        // repeats the photo rows.
        val titles = when {
            photoOrVideo == VALUE_PHOTO -> arrayOf(
                    R.string.myAlbum,
                    R.string.Shootme,
                    R.string.other
            )
            photoOrVideo == VALUE_VIDEO -> arrayOf(
                    R.string.VideoShot,
                    R.string.DownloadedVideo
            )
            else -> arrayOf(
                    R.string.myAlbum,
                    R.string.Shootme,
                    R.string.other
            )
        }.map {
            // Titles are kept as resolved strings because thumbnail matching and click routing
            // later compare them against resources.getString of the same ids.
            resources.getString(it)
        }
        this.titles = titles
        // The third photo row uses R.string.other as both its title and its description.
        val descriptions: List<String> = when {
            photoOrVideo == VALUE_PHOTO -> arrayOf(
                    R.string.albumManagerDes,
                    R.string.screenshotDes,
                    R.string.other
            )
            photoOrVideo == VALUE_VIDEO -> arrayOf(
                    R.string.videoManagerDes,
                    R.string.downloadVideoDes
            )
            else -> arrayOf(
                    R.string.albumManagerDes,
                    R.string.screenshotDes,
                    R.string.other
            )
        }.map {
            resources.getString(it)
        }
        // Pairing stops at the shorter list, so photo mode yields 3 rows and video mode yields 2.
        for (i in 0 until min(titles.size, descriptions.size)) {
            val bean = TitleBean()
            bean.title = titles[i]
            bean.describe = descriptions[i]
            // In an unrecognised mode, rows keep TitleBean's default icon.
            if (photoOrVideo == VALUE_VIDEO) {
                bean.icon = R.drawable.ic_video_manage
            } else if (photoOrVideo == VALUE_PHOTO) {
                bean.icon = R.drawable.ic_pic_manage
            }
            list.add(bean)
        }
    }

    private var disposable: Disposable? = null

    override fun onNextDataPhoto(imageBean: ImageBean) {
        if (photoOrVideo == VALUE_PHOTO) {
            // An image is examined only while some row still lacks a thumbnail. Once none is null,
            // the next call sets complete instead, so disposal happens one callback after the last
            // thumbnail is filled.
            if (!complete && list.any { it.iconPath == null }) {
                for (titleBean in list) {
                    // Rows are identified by their localized title text. The first camera-path
                    // image becomes the album thumbnail, and later ones are ignored because
                    // iconPath is no longer null.
                    if (titleBean.title == resources.getString(R.string.myAlbum) && titleBean.iconPath == null
                            && imageBean.absolutePath?.contains(Constant.CAMERA) == true) {
                        titleBean.iconPath = imageBean.absolutePath
                        // The redraw goes through a main-looper handler, so the adapter is
                        // refreshed on the UI thread whichever thread delivers the callback.
                        getHandler()?.post {
                            adapter?.notifyDataSetChanged()
                        }
                    }
                    if (titleBean.title == resources.getString(R.string.Shootme) && titleBean.iconPath == null
                            && imageBean.absolutePath?.contains(Constant.SCREENSHOTS_PHOTO) == true) {
                        titleBean.iconPath = imageBean.absolutePath
                        getHandler()?.post {
                            adapter?.notifyDataSetChanged()
                        }
                    }
                    // Example: a path containing neither CAMERA nor SCREENSHOTS_PHOTO fills the
                    // other row, while a camera path fills only the album row.
                    if (titleBean.title == resources.getString(R.string.other) && titleBean.iconPath == null) {
                        // Screenshots and camera images belong to the other categories
                        if (imageBean.absolutePath?.contains(Constant.SCREENSHOTS_PHOTO) == true
                                || imageBean.absolutePath?.contains(Constant.CAMERA) == true) {
                            continue
                        }
                        titleBean.iconPath = imageBean.absolutePath
                        getHandler()?.post {
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            } else {
                // Through the setter, this disposes the scan subscription.
                complete = true
            }
        }
    }

    override fun onNextDataVideo(imageBean: ImageBean) {
        if (photoOrVideo == VALUE_VIDEO) {
            // The rules match the photo path but cover two rows: camera paths feed the shot row
            // and DOWNLOAD paths feed the downloaded row. If no downloaded video exists, a row
            // stays null and complete is never set here, so the scan keeps running.
            if (!complete && list.any { it.iconPath == null }) {
                for (titleBean in list) {
                    if (titleBean.title == resources.getString(R.string.VideoShot) && titleBean.iconPath == null
                            && imageBean.absolutePath?.contains(Constant.CAMERA) == true) {
                        titleBean.iconPath = imageBean.absolutePath
                        getHandler()?.post {
                            adapter?.notifyDataSetChanged()
                        }
                    }
                    if (titleBean.title == resources.getString(R.string.DownloadedVideo) && titleBean.iconPath == null
                            && imageBean.absolutePath?.contains(Constant.DOWNLOAD) == true) {
                        titleBean.iconPath = imageBean.absolutePath
                        getHandler()?.post {
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            } else {
                complete = true
            }
        }
    }

    /**
     * The setter disposes only when true is assigned. Assigning false leaves the subscription
     * running.
     */
    private var complete = false
        set(value) {
            field = value
            if (field) {
                disposable?.dispose()
            }
        }

    /**
     * Maps the tapped row's title to a category extra. An unmatched title or an unrecognised mode
     * returns without starting any screen.
     */
    override fun onMyClick(view: View, t: TitleBean) {
        super<ItemOnClick>.onMyClick(view, t)
        val intent = Intent()
        when {
            photoOrVideo == VALUE_VIDEO -> {
                when (t.title) {
                    resources.getString(R.string.VideoShot) -> {
                        // Video screens receive the category under "key_v", and photo screens
                        // under "key".
                        intent.putExtra("key_v", "value_camera")
                    }
                    resources.getString(R.string.DownloadedVideo) -> {
                        intent.putExtra("key_v", "value_download")
                    }
                    else -> {
                        return
                    }
                }
                intent.setClass(this, VideoActivity::class.java)
            }
            photoOrVideo == VALUE_PHOTO -> {
                when (t.title) {
                    resources.getString(R.string.myAlbum) -> {
                        intent.putExtra("key", "value_camera")
                    }
                    resources.getString(R.string.Shootme) -> {
                        intent.putExtra("key", "value_screenshots")
                    }
                    resources.getString(R.string.other) -> {
                        intent.putExtra("key", "value_other")
                    }
                    else -> {
                        return
                    }
                }
                intent.setClass(this, PhotoActivity::class.java)
            }
            else -> {
                return
            }
        }
        startActivity(intent)
    }

    private var titles: List<String>? = null
    private val list = ArrayList<TitleBean>()

    companion object {
        // Intent extra key read in initView. Callers pass VALUE_PHOTO or VALUE_VIDEO as its value.
        val KEY = "p_a_v_key"
        val VALUE_PHOTO = "photo"
        val VALUE_VIDEO = "video"
    }
}
