/*
 * Shows the pictures or videos of one source in a four-column grid, grouped by each bean's group
 * key under a month-and-year header. The user can check single images, whole groups or everything,
 * and confirmed files are deleted on a background thread. Beans arrive through onNext, either from
 * ScanP.requestData or, for the cache flag, straight from CleanFragment2.garbageImg. mapData holds
 * each group's list, whose first entry is a TitleBean_Group followed by ImageBeans. stack mirrors
 * the checked ImageBeans and drives the delete button through upText, while each check change also
 * updates headers and the all-choose toggle before notifying the adapter.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import android.view.View
import android.widget.Toast

import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.PhotoAdapter
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.ui.fragment.CleanFragment2
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.Language
import com.elmemex.cleaning.utils.MonthIndexMap
import com.elmemex.cleaning.utils.language
import com.elmemex.cleaning.utils.toAppOpenFile

import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.act_photo_clean.*

import java.io.File

/**
 * 图片清理界面
 */
class PhotoActivity : BaseMvpActivity<PhotoActivity, ScanP>(),ItemOnClick<Any>, ScanP.PhotoView {

    /**
     * 存放所有选中的File,用来删除.
     */
    internal val stack = HashSet<ImageBean>()
    /**
     * 用 HashMap 存放数据
     */
    internal val mapData = HashMap<Int, ArrayList<Any>>()

    /**
     * Built over the same mapData instance, so changes to mapData show up once
     * notifyDataSetChanged is called.
     */
    internal var adapter: PhotoAdapter? = null
    /** True while a deletion runs. */
    private var isDeleting = false
    /**
     * 判断是哪一个清理界面
     */
    internal var flag = VALUE_CAMERA
    /**
     * Set only when a scan is requested, so it stays null on the cache screen; it is disposed both
     * in onComplete and in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * The is_video extra defaults to false, so without it the picture formats are used.
     */
    override val formats get() = if (intent.getBooleanExtra("is_video", false)) Constant.VIDEO_FORMAT else Constant.PICTURE_FORMAT

    /**
     * Returns the shared ScanP.single instance instead of creating a presenter for each activity.
     */
    override fun createPresenter(): ScanP {
        return ScanP.single
    }

    override fun getLayoutId() = R.layout.act_photo_clean

    override fun initView() {

        // Folders to scan given by path_key / array_path_key; without any extra the screen behaves as the camera album.
        val paths = intent.getStringArrayListExtra("array_path_key") ?: intent.getStringExtra("path_key")?.let { arrayListOf(it) }
        // An explicit KEY extra wins; otherwise a given path gives VALUE_PATH. For example, only
        // path_key "/x" gives paths [/x] and flag VALUE_PATH, and inAlbum then accepts every bean.
        flag = intent.getStringExtra(KEY) ?: if (paths != null) VALUE_PATH else VALUE_CAMERA
        // The path flag and any unknown flag take their title from the title_res_key extra,
        // falling back to R.string.EMPTY.
        val id: Int = when (flag) {
            VALUE_CAMERA -> R.string.myAlbum
            VALUE_SCREENSHOTS -> R.string.screenshot
            VALUE_OTHER -> R.string.otherAlbum
            VALUE_CACHE -> R.string.garbagePic
            else -> intent.getIntExtra("title_res_key", R.string.EMPTY)
        }
        // A literal title_key string overrides the resource chosen above.
        barTitle.text = intent.getStringExtra("title_key") ?: resources.getString(id)

        recyclerView.layoutManager = GridLayoutManager(this, 4)

        adapter = PhotoAdapter(this, mapData)
        adapter?.itemOnClick = this
        recyclerView.adapter = adapter
        //接口回调
        initClick()

        // The cache screen reuses the already scanned CleanFragment2.garbageImg list
        // synchronously; every other flag starts a scan, with paths possibly null.
        if (flag != VALUE_CACHE) {
            disposable = mPresenter.requestData(paths)
        } else {
            onNext(CleanFragment2.garbageImg)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops onNext from touching views after the activity is gone.
        disposable?.dispose()
    }

    private fun initClick() {
        barBack.setOnClickListener { this.finish() }
        clean.setOnClickListener{
            // The selection at this tap; the dialog is modal, so it is also the one confirmed.
            // The worker reads only this copy, so checks on the main thread meanwhile are safe.
            val selected = HashSet(stack)
            //子线程开启删除文件
            val thread = Thread {

                // Files already missing on disk are skipped, but their beans are still removed
                // from the lists below.
                for (image in selected) {
                    val f = File(image.absolutePath)
                    if (f.exists())
                        f.delete()
                }

                // mapData, stack and the views are changed only on the main thread, so the cleanup
                // is posted there.
                BaseConstant.mainHandler.post {
                    //根据map的数据判断哪个集合没数据就移除哪个.
                    for (key in mapData.keys.toList()) {
                        mapData[key]?.removeAll(selected)
                        val list = mapData[key]
                        // A group left with only its header is dropped; for example, [title, img1]
                        // with img1 deleted becomes [title] and is removed.
                        if (list?.all { it is TitleBean_Group } == true)
                            mapData.remove(key)
                    }

                    if (flag == VALUE_CACHE) {
                        // Prunes the shared cache list as well, so the deleted beans do not
                        // reappear from that source.
                        CleanFragment2.garbageImg.removeAll(selected)
                    }
                    // Only the confirmed copy is removed, so images checked after the tap stay
                    // selected.
                    stack.removeAll(selected)
                    isDeleting = false
                    allChoose.isSelected = false
                    adapter?.notifyDataSetChanged()
                    upText()
                }
            }

            if(!isDeleting){
                AlertDialog.Builder(this@PhotoActivity).setTitle(R.string.deleteFile)
                        .setMessage(resources.getString(R.string.askDelete).format(stack.size.toString()))
                        .setNegativeButton(R.string.no) { _, _ ->}
                        .setPositiveButton(R.string.yes) { _, _ ->
                            try {
                                // Set until the deletion's post has run, so a tap meanwhile gets
                                // the Toast below instead of a second deletion.
                                isDeleting = true
                                // A new Thread is built on every tap, so each confirmation starts
                                // a fresh thread.
                                thread.start()
                            }catch (e:Exception){

                            }
                        }.show()
            }else{
                Toast.makeText(this,R.string.runDelete,Toast.LENGTH_SHORT).show()
            }

        }
        allChoose.setOnClickListener {
            // The toggle's new state is pushed onto every header and image of every group.
            it.isSelected = !it.isSelected

            // The keys are copied into an array before iterating over the groups.
            val keys = mapData.keys.toIntArray()
            for (key in keys) {
                try {
                    //同时更新选中的List用来删除
                    mapData[key]?.let { list ->
                        for (index in list.indices) {
                            val any = list[index]
                            if (any is ImageBean) {
                                any.isCheck = it.isSelected
                                if (it.isSelected) {
                                    stack.add(any)
                                } else {
                                    stack.remove(any)
                                }
                            } else if (any is TitleBean_Group) {
                                any.isCheck = it.isSelected
                            }
                        }
                    }
                }catch (e:Exception){
                    continue
                }
            }

            //更新删除的File容器的数据
            upText()
            //更新树形图
            adapter?.notifyDataSetChanged()
        }

    }

    /**
     * 设置图片数据
     * @param imageBeans List<ImageBean>
     */
    override fun onNext(imageBeans: ArrayList<ImageBean>) {
        // Each bean is appended to its group's list, and the list with its header is created the
        // first time a group key appears.
        for (i in 0 until imageBeans.size) {
            try {

                val imageBean = imageBeans[i]
                // A null path becomes an empty string, which fails the camera and screenshot
                // checks but passes the "other" check.
                if (!inAlbum(imageBean.absolutePath ?: "")) continue
                val key = imageBean.group
                var list: ArrayList<Any>
                if (!mapData.containsKey(key)) {
                    list = ArrayList()
                    val titleGroup = TitleBean_Group()
                    // For zh_CN, year Y and zero-based month 4 give "Y年5月"; other languages use
                    // the name of the MonthIndexMap entry with that month, or Undecimber when none
                    // matches.
                    var title = if (language == Language.zh_CN) {
                        "${imageBean.year}年${imageBean.month + 1}月"
                    } else {
                        val month: MonthIndexMap = MonthIndexMap.values().firstOrNull { it.month == imageBean.month }
                                ?: MonthIndexMap.Undecimber
                        "${month.name} ${imageBean.year}"
                    }
                    titleGroup.title = title
                    list.add(titleGroup)
                    mapData[key] = list
                } else {
                    // Not null here, because containsKey was just true.
                    list = mapData[key]!!
                }
                list.add(imageBean)
            }catch (e:Exception){
                // A bean whose handling throws is skipped and the rest are still added.
                continue
            }

        }
        if (mapData.isEmpty()) {
            // Hides relative when no bean passed the filter.
            relative.visibility = View.GONE
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * 当rxJava的工作结束的时候取消一下订阅
     */
    override fun onComplete() {
        // Releases the scan subscription once the stream ends.
        disposable?.dispose()
    }

    override fun onGroupItemCheck(group: Int, position: Int, isCheck: Boolean) {
        super.onGroupItemCheck(group, position, isCheck)
        // position indexes the group's mixed list, which includes its header.
        val any = mapData[group]?.get(position)
        if (any is ImageBean) {
            any.isCheck = isCheck
            if (isCheck) {
                stack.add(any)
            } else {
                stack.remove(any)
            }

            // True when every ImageBean of the group now matches isCheck; headers are ignored.
            val allSame = mapData[group]?.all { item ->
                if (item is ImageBean) {
                    if (item.isCheck != isCheck) {
                        return@all false
                    }
                }
                return@all true
            }
            // The header is checked only while every image of its group is.
            mapData[group]?.map {
                if (it is TitleBean_Group) {
                    // Checking the last unchecked image sets the header; unchecking any image
                    // clears it.
                    it.isCheck = allSame == true && isCheck
                }
            }
            // Runs after the header update, because upAllChoose reads only header states.
            upAllChoose()
            adapter?.notifyDataSetChanged()

        }
        // Runs even when the clicked entry is not an ImageBean.
        upText()
    }

    override fun onGroupTitleCheck(group: Int, isCheck: Boolean) {
        super.onGroupTitleCheck(group, isCheck)
        // Applies the header's state to itself and to every image in the group, keeping stack in
        // step.
        mapData[group]?.forEach {
            when (it) {
                is TitleBean_Group -> {
                    it.isCheck = isCheck
                }
                is ImageBean -> {
                    it.isCheck = isCheck
                    if (isCheck) {
                        stack.add(it)
                    } else {
                        stack.remove(it)
                    }
                }
            }
        }

        upAllChoose()
        upText()
        adapter?.notifyDataSetChanged()
    }

    override fun onMyClick(v: View, t: Any) {
        super.onMyClick(v, t)
        if (t is ImageBean) {
            if (t.absolutePath != null) {
                // Only ImageBeans with a path are opened; header clicks do nothing here.
                toAppOpenFile(File(t.absolutePath))
            }
        }
    }

    private fun upAllChoose() {
        // Selected only when no header is unchecked; with empty mapData the result is selected.
        allChoose.isSelected = !mapData.any { group ->
            group.value.any {
                if (it is TitleBean_Group)
                    it.isCheck.not()
                else false
            }
        }
    }

    /**
     * 更新删除按钮数量
     */
    internal fun upText() {
        // Hides the bottom bar when nothing is checked; otherwise the button shows the checked
        // count.
        if (stack.isEmpty()) {
            bottomButton.visibility = View.GONE
        } else {
            bottomButton.visibility = View.VISIBLE
            clean.text = resources.getString(R.string.deletePicC).format(stack.size.toString())
        }
    }

    /** Camera and screenshot pictures lie in their folders; "other" is every other picture. */
    private fun inAlbum(path: String) = when (flag) {
        // A plain substring match on the full path.
        VALUE_CAMERA -> path.contains(Constant.CAMERA)
        VALUE_SCREENSHOTS -> path.contains(Constant.SCREENSHOTS_PHOTO)
        // Cache, path and unknown flags accept every path.
        VALUE_OTHER -> !path.contains(Constant.CAMERA) && !path.contains(Constant.SCREENSHOTS_PHOTO)
        else -> true
    }

    /**
     * Values for the KEY extra that choose the source, the title and the inAlbum filter.
     */
    companion object {
        /**
         * 启动 PhotoActivity 所需的KEY
         */
        const val KEY = "key"

        const val VALUE_CAMERA = "value_camera"
        const val VALUE_SCREENSHOTS = "value_screenshots"
        const val VALUE_OTHER = "value_other"
        /**
         * Selects the in-memory garbage list instead of a scan.
         */
        const val VALUE_CACHE = "cache"
        const val VALUE_PATH = "path"
    }

}
