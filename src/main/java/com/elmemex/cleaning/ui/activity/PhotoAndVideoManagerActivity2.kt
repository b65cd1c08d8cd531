/*
 * Shows a two-column grid of category cards for either photos or videos, chosen by the string
 * extra under KEY, and gives each card a cover image as the presenter's scan delivers files.
 * initView reads the mode and binds the adapter to the shared list. initData reads that mode, so
 * initView has to run first; it fills the list with cards and then starts the scan. Scan callbacks
 * set iconPath on empty cards whose file path matches, post adapter refreshes, and dispose the
 * scan once every card has a cover. Tapping a card opens PhotoActivity or VideoActivity with a
 * category key.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import androidx.recyclerview.widget.GridLayoutManager
import android.view.View

import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.PhotoManageAdapter
import com.elmemex.cleaning.bean.FileTypeKey
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.utils.Constant

import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.act_photo_video_manage2_clean.*

class PhotoAndVideoManagerActivity2 : BaseMvpActivity<PhotoAndVideoManagerActivity2,ScanP>(),ItemOnClick<TitleBean>, ScanP.PhotoVideoView {


    // Localized card titles, set in initData; the scan callbacks and onMyClick find cards by
    // comparing their title to the same string resources, not by reading this field.
    private var titles: List<String>? = null

    companion object {
        val VALUE_PHOTO:String="photo"
        val VALUE_VIDEO:String="video"
        val KEY:String="p_a_v_key"
    }


    // Assigned in initView; reading it earlier throws UninitializedPropertyAccessException.
    lateinit var photoOrVideo:String

    private var adController: AdController?= null
    // The same list instance is handed to the adapter, so cards added in initData and cover paths
    // set by the scan callbacks show after a notifyDataSetChanged; a null iconPath means the card
    // has no cover yet.
    private val list = mutableListOf<TitleBean>()
    private var adapter: PhotoManageAdapter?=null



    // These overrides only forward to the ItemOnClick defaults; card taps are handled by the
    // two-argument onMyClick.
    override fun onCheckItem(t: TitleBean, isSelected: Boolean) {
        super.onCheckItem(t, isSelected)
    }

    override fun onCheckItemPos(pos: Int, isCheck: Boolean) {
        super.onCheckItemPos(pos, isCheck)
    }

    override fun onGroupItemCheck(groupPos: Int, childPos: Int, isCheck: Boolean) {
        super.onGroupItemCheck(groupPos, childPos, isCheck)
    }

    override fun onGroupItemCheck(
        groupPos: Int,
        fileTypeKey: FileTypeKey,
        childPos: Int,
        isCheck: Boolean
    ) {
        super.onGroupItemCheck(groupPos, fileTypeKey, childPos, isCheck)
    }

    override fun onGroupTitleCheck(pos: Int, isSelected: Boolean) {
        super.onGroupTitleCheck(pos, isSelected)
    }

    override fun onMyClick(view: View) {
        super.onMyClick(view)
    }

    override fun createPresenter(): ScanP {
        // Returns the shared ScanP.single instance rather than creating a presenter for this
        // activity.
        return ScanP.single
    }

    override fun getLayoutId(): Int {
        return R.layout.act_photo_video_manage2_clean
    }

    override fun initView() {

        // Only a missing extra falls back to photo; any other unknown value is kept, so the bar
        // title stays unset, both scan callbacks do nothing and taps return early, while initData
        // still builds the photo cards without icons.
        photoOrVideo=intent.getStringExtra(KEY)?: VALUE_PHOTO

        barBack.setOnClickListener {
            finish()
        }

        if (photoOrVideo== VALUE_PHOTO){
            barTitle.setText(R.string.AlbumManagement)
        }else if (photoOrVideo== VALUE_VIDEO){
            barTitle.setText(R.string.VideoManagement)

        }

        recyclerView.layoutManager=GridLayoutManager(this, 2)
        adapter=PhotoManageAdapter(this,
            R.layout.item_manage_photo2_clean, list)


        // Routes card clicks to onMyClick(view, t).
        adapter?.itemOnClick = this


        recyclerView.adapter=adapter

        // The ad fills frameLayout under the "video_management" page name and is released in
        // onDestroy.
        adController=AdController.Builder(this)
            .setPage("video_management")
            .setContainer(frameLayout)
            .create()
        adController?.show()
    }

    override fun initData() {
        super.initData()
        // Photo mode has three cards and video mode two; the unknown-mode branch repeats the photo
        // titles.
        titles = when {
            photoOrVideo == VALUE_PHOTO -> {
                listOf(
                    R.string.myAlbum,
                    R.string.Shootme,
                    R.string.other
                )
            }
            photoOrVideo == VALUE_VIDEO -> {
                listOf(
                    R.string.VideoShot,
                    R.string.DownloadedVideo
                )
            }
            else -> {
                listOf(
                    R.string.myAlbum,
                    R.string.Shootme,
                    R.string.other
                )
            }
        }.map {
            resources.getString(it)
        }

        // Descriptions pair with titles by index, so both lists must keep the same order.
        val des = when {
            photoOrVideo == VALUE_PHOTO -> {
                listOf(
                    R.string.albumManagerDes,
                    R.string.screenshotDes,
                    R.string.other
                )
            }
            photoOrVideo == VALUE_VIDEO -> {
                listOf(
                    R.string.videoManagerDes,
                    R.string.downloadVideoDes
                )
            }
            else -> {
                listOf(
                    R.string.albumManagerDes,
                    R.string.screenshotDes,
                    R.string.other
                )
            }
        }.map {
            resources.getString(it)
        }

        // Builds one card per index up to the shorter list, e.g. 2 titles and 2 descriptions in
        // video mode give 2 cards; the elvis covers the null that min() returns for an empty list.
        for (i in 0 until (listOf(titles!!.size, des.size).min() ?: 0)){
            val bean= TitleBean().also {
                it.title=titles!![i]
                it.describe=des[i]
                if (photoOrVideo == VALUE_VIDEO){
                    it.icon=R.drawable.ic_video_manage
                }else if (photoOrVideo == VALUE_PHOTO){
                    it.icon=R.drawable.ic_pic_manage
                }
            }
            list.add(bean)
        }

        // Cards are added before the scan starts so every callback has empty covers to match; the
        // Disposable is kept so setComplete and onDestroy can stop the scan.
        disposable = mPresenter.requestData()
    }

    // Once complete is true, later callbacks skip matching and only dispose again.
    private fun setComplete(complete: Boolean) {
        this.complete = complete
        if (this.complete){
            disposable?.dispose()
        }
    }

    private var disposable: Disposable? = null
    private var complete:Boolean=false

    // Uses the first matching scanned image as each group's cover; stops once every group has one.
    override fun onNextDataPhoto(imageBean: ImageBean) {

        if (photoOrVideo== VALUE_PHOTO) {
            if (!complete) {
                // When no card is left without a cover, the scan is stopped instead of searching
                // further.
                if (list.any {
                        it.iconPath==null
                    }){
                    for (titleBean in list) {
                        // A path containing Constant.CAMERA fills the album card, e.g. a camera
                        // photo arriving first becomes its cover and later camera photos leave it
                        // unchanged.
                        if (titleBean.title==resources.getString(R.string.myAlbum) && titleBean.iconPath==null){
                            if (imageBean.absolutePath?.contains(Constant.CAMERA) == true){
                                titleBean.iconPath=imageBean.absolutePath
                                // The refresh is posted to BaseConstant.mainHandler so
                                // notifyDataSetChanged runs on that handler's thread, whichever
                                // thread delivered the scan result.
                                BaseConstant.mainHandler?.post {
                                    adapter?.notifyDataSetChanged()
                                }
                            }
                        }

                        if (titleBean.title==resources.getString(R.string.Shootme) && titleBean.iconPath==null){
                            if (imageBean.absolutePath?.contains(Constant.SCREENSHOTS_PHOTO) == true){
                                titleBean.iconPath=imageBean.absolutePath
                                BaseConstant.mainHandler.post {
                                    adapter?.notifyDataSetChanged()
                                }
                            }
                        }


                        // The remaining card takes the first path containing neither the
                        // screenshot nor the camera marker; the two empty branches skip paths that
                        // carry either marker.
                        if (titleBean.title==resources.getString(R.string.other) && titleBean.iconPath==null){
                            if (imageBean.absolutePath?.contains(Constant.SCREENSHOTS_PHOTO) == true) {
                            } else if (imageBean.absolutePath?.contains(Constant.CAMERA) == true) {
                            } else {
                                titleBean.iconPath=imageBean.absolutePath

                                BaseConstant.mainHandler.post {
                                    adapter?.notifyDataSetChanged()
                                }
                            }
                        }

                    }
                }else{
                    setComplete(true)
                }
            } else {
                setComplete(true)
            }
        }

    }

    // Camera paths fill the shot-video card and paths containing Constant.DOWNLOAD fill the
    // downloaded-video card; a path matching neither leaves every card empty and the scan running.
    override fun onNextDataVideo(imageBean: ImageBean) {
        if (photoOrVideo== VALUE_VIDEO) {
            if (!complete) {
                if (list.any {
                        it.iconPath==null
                    }){
                    for (titleBean in list){



                        if (titleBean.title==resources.getString(R.string.VideoShot) && titleBean.iconPath==null){
                            if (imageBean.absolutePath?.contains(Constant.CAMERA) == true){
                                titleBean.iconPath=imageBean.absolutePath
                                BaseConstant.mainHandler.post {
                                    adapter?.notifyDataSetChanged()
                                }
                            }
                        }

                        if (titleBean.title==resources.getString(R.string.DownloadedVideo) && titleBean.iconPath==null){
                            if (imageBean.absolutePath?.contains(Constant.DOWNLOAD) == true) {
                                titleBean.iconPath=imageBean.absolutePath

                                BaseConstant.mainHandler.post {
                                    adapter?.notifyDataSetChanged()
                                }

                            }
                        }





                    }
                }else{
                    setComplete(true)
                }
            } else {
                setComplete(true)
            }
        }
    }

    // Maps the tapped card's title to a category key for the target screen; a title matching none
    // of the mode's strings returns without starting anything.
    override fun onMyClick(view: View, t: TitleBean) {
        super.onMyClick(view, t)
        val intent= Intent()

        if (photoOrVideo== VALUE_PHOTO){

            var key:String="value_camera"

            when (t.title) {
                resources.getString(R.string.myAlbum) -> {
                    key="value_camera"
                }
                resources.getString(R.string.Shootme) -> {
                    key="value_screenshots"
                }
                resources.getString(R.string.other) -> {
                    key="value_other"
                }
                else -> {
                    return
                }
            }
            intent.setClass(this, PhotoActivity::class.java)

            // Photo screens read the category under "key", while video screens get theirs under
            // "key_v".
            intent.putExtra("key",key)

        }else if (photoOrVideo== VALUE_VIDEO) {

            var key:String="value_camera"
            when (t.title) {
                resources.getString(R.string.VideoShot) -> {
                    key="value_camera"
                }
                resources.getString(R.string.DownloadedVideo) -> {
                    key="value_download"
                }
                else -> {

                    return
                }
            }
            intent.putExtra("key_v",key)

            intent.setClass(this@PhotoAndVideoManagerActivity2, VideoActivity::class.java)
        }else {
            return
        }
        startActivity(intent)
    }

    // Disposing here stops a scan that never filled every cover before the activity closed.
    override fun onDestroy() {
        super.onDestroy()

        adController?.destroy()
        disposable?.dispose()
    }


}
