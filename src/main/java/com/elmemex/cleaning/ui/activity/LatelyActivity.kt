/*
 * Shows files reported by the scan presenter, grouped by day and then by file type, and lets the
 * user check and delete them. Each onNext call files one item into mapData, where every group list
 * starts with a TitleBean_Group followed by its items, and refreshes the adapter; onComplete then
 * unlocks the clean button. Checking a title or file goes through onGroupItemCheck and
 * addAndRemove, which flip the flags, record the touched list in cleanSet and recount through
 * upText. After a confirm dialog, cleaning deletes the checked files on a worker thread and writes
 * the results back into the same list objects on the main thread.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.recyclerview.widget.GridLayoutManager
import android.view.View
import android.widget.Toast

import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.LatelyAdapter
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.bean.FileType
import com.elmemex.cleaning.bean.FileTypeKey
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.utils.getTimeTip
import com.elmemex.cleaning.utils.toAppOpenFile

import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.act_latela_claen.*

import java.io.File
import java.util.Collections
import java.util.IdentityHashMap

class LatelyActivity : BaseMvpActivity<LatelyActivity, ScanP>(),ItemOnClick<Any>, ScanP.LatelyView {
    private var adapter:LatelyAdapter?=null
    private var adController: AdController? = null
    /**
     * Subscription returned by requestData; it is disposed when the scan completes or the activity
     * is destroyed.
     */
    private var disposable: Disposable?=null
    /**
     * Set only by onComplete; until then the clean button just shows a toast.
     */
    private var isComplete=false
    /**
     * Day number mapped to that day's groups; these list objects are the ones the adapter shows
     * and the ones cleanSet and the delete step refer to, so they are changed in place rather than
     * replaced.
     */
    private val mapData = hashMapOf<Int, HashMap<FileTypeKey, ArrayList<Any>>>()
    override fun getLayoutId(): Int =R.layout.act_latela_claen


    override fun createPresenter(): ScanP =ScanP.single

    override fun initView() {
        super.initView()

        // The adapter is given mapData itself, which onNext and the delete step change before
        // calling notifyDataSetChanged.
        adapter= LatelyAdapter(this,mapData)
        adapter?.itemOnClick = this

        recyclerView.layoutManager = GridLayoutManager(this, 6)
        recyclerView.adapter = adapter
        barTitle.setText(R.string.latelyFile)
        initClick()
        adController =  AdController.Builder(this)
            .setPage("commonly_used_page_second_level")
            .setBannerContainer(frameLayoutBanner)
            .create()
        adController?.show()
    }

    private fun initClick() {
        barBack.setOnClickListener {
            finish()
        }
        clean.setOnClickListener {
           // Deleting is refused until onComplete has run, so onNext is no longer adding to the
           // lists that are copied below.
           if (!isComplete){
               Toast.makeText(this,R.string.runScan,Toast.LENGTH_SHORT).show()
               return@setOnClickListener
           }
            // The thread is built here but only started from the dialog's positive button, so
            // cancelling deletes nothing. It works on copies of the checked lists and on the files
            // checked at the confirm, both taken on the main thread, so the adapter's lists never
            // change off it and a file checked meanwhile is not deleted.
            val copies = IdentityHashMap<ArrayList<Any>, ArrayList<Any>>()
            // Membership is by object identity, not equals, so only the exact FileBean instances
            // checked at confirm count as checked.
            val checked = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            val thread=Thread(Runnable {

                // Delete checked files and drop entries whose files no longer exist
                for (dayList in copies.values){

                    var i=0
                    while (i<dayList.size){
                        var obj=dayList[i]
                        when(obj){
                            is FileBean->{
                                var file=File(obj.absolutePath)
                                // A checked file that exists and is deleted is dropped, a checked
                                // file whose delete fails stays, and any file already gone from
                                // disk is dropped whether checked or not.
                                if (obj in checked&&file.exists()&&file.delete()){
                                    dayList.remove(obj)
                                    // No i++ here, because remove shifts the next item into index
                                    // i.
                                    continue
                                }else if (!file.exists()){
                                    dayList.remove(obj)
                                    continue
                                }
                            }
                        }
                        i++
                    }
                    // A checked title is removed with its group once no file of it is left, so an
                    // emptied group no longer shows a title and a kept one keeps its title first.
                    if (dayList.size == 1 && (dayList[0] as? TitleBean_Group)?.isCheck == true) {
                        dayList.clear()
                    }

                }

                BaseConstant.mainHandler.post(object : Runnable {
                    override fun run() {
                        // Contents go back into the original list objects, so mapData, the adapter
                        // and cleanSet keep the same references.
                        for ((list, copy) in copies) {
                            list.clear()
                            list.addAll(copy)
                        }
                        // Once the deletion loop has finished, lists left with no checked file
                        // leave the set, so the next count holds only what is still checked.
                        cleanSet.retainAll { list -> list.any { it is FileBean && it.isCheck } }
                        adapter?.notifyDataSetChanged()
                        upText()
                    }
                })
            })

            // The message shows count as last computed by upText.
            AlertDialog.Builder(this)
                .setTitle(R.string.deleteFile)
                .setMessage(String.format(resources.getString(R.string.askDelete), count.toString()))
                .setNegativeButton(R.string.no, object :DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {

                    }
                })
                .setPositiveButton(R.string.yes, object :DialogInterface.OnClickListener{

                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        // The snapshot is taken only at confirm, so checks changed while the
                        // dialog was open are included.
                        cleanSet.forEach { list ->
                            copies[list] = ArrayList(list)
                            list.filterTo(checked) { it is FileBean && it.isCheck }
                        }
                        thread.start()
                    }
                })
                .show()
        }
    }

    override fun initData() {
        super.initData()
        disposable=  mPresenter.requestData()

    }
    /**
     * Builds the group header: describe comes from getTimeTip of the given time and title from the
     * string resource picked for the file type.
     */
    private fun createTitle(fileType:FileType,time: Long): TitleBean_Group {
        var titleBean = TitleBean_Group()
        titleBean.describe = getTimeTip(time)
        // The when has no else branch and is used as a value, so it must cover every FileType; a
        // new type needs a case here.
        var description=when(fileType){
            FileType.picScreenshots-> R.string.screenshot
            FileType.picAlbum-> R.string.PhotosAlbums
            FileType.picQQ-> R.string.QQSavedPictures
            FileType.picWe-> R.string.WeChatSavedPictures
            FileType.picDown-> R.string.PicturesDownloaded

            FileType.videoAlbum-> R.string.VideoAlbum
            FileType.videoQQ-> R.string.QQSavedVideo
            FileType.videoWe-> R.string.WeChatSavedVideo
            FileType.videoDown-> R.string.downVideo

            FileType.musicQQ-> R.string.qqSaveMusic
            FileType.musicWe-> R.string.weChatSaveMusic
            FileType.musicDown-> R.string.downMusic
            FileType.apkQQ-> R.string.qqSaveApk
            FileType.apkWe-> R.string.weChatSaveApk
            FileType.apkDown-> R.string.downApk

            FileType.fileQQ-> R.string.qqSaveFile
            FileType.fileWe-> R.string.weChatSaveFile
            FileType.fileDown-> R.string.downFile
        }
        titleBean.title = resources.getString(description)
        return titleBean
    }
    /**
     * Files one scanned item under its day and type; a day's group map and a type's group are
     * created on first use.
     */
    override fun onNext(day: Int, fileType: FileType, file: Any,time: Long) {

        if (mapData[day] == null) {
            mapData[day] = hashMapOf()
        }
        // Groups are matched by fileType alone through a linear search of the day's keys.
        val key = mapData[day]?.keys?.firstOrNull {
            it.fileType == fileType
        }
        // A new group starts as [title, file] with lastModified set to this item's time.
        if (key == null) {
            var fileTypeKey = FileTypeKey()
            fileTypeKey.fileType = fileType
            fileTypeKey.lastModified = time
            var list = arrayListOf<Any>()
            list.add(createTitle(fileType,time))
            list.add(file)
            mapData[day]?.put(fileTypeKey, list)
        } else {
            if (mapData[day]!![key].isNullOrEmpty()) {
                mapData[day]?.put(key, arrayListOf<Any>(createTitle(fileType,time)))
            } else {
                // Keeps the newest time: a group created at 100 that receives a file at 250 moves
                // to 250 and its title text is rebuilt, while a file at 50 changes nothing; files
                // are appended in arrival order either way.
                if (key.lastModified<time) {
                    key.lastModified=time
                    mapData[day]!![key]?.get(0)?.let {
                        if (it is TitleBean_Group){
                            it.describe= getTimeTip(time)
                        }
                    }

                }
                mapData[day]!![key]?.add(file)
            }

        }

        // The whole adapter is refreshed once per incoming item.
        adapter?.notifyDataSetChanged()

    }

    override fun onComplete() {
        isComplete=true
        // The scan is finished, so its subscription is released.
        disposable?.dispose()
    }
    override fun onMyClick(view: View, t: Any) {
        super.onMyClick(view, t)
        // Only file items open; other item types are ignored here.
        if (t is FileBean){
            toAppOpenFile(this, File(t.absolutePath))
        }

    }
    /**
     * Holds whole group lists rather than single files; a set by identity keeps each list once
     * however many of its files are checked, and however the list has grown since.
     */
    private var cleanSet: MutableSet<ArrayList<Any>> = Collections.newSetFromMap(IdentityHashMap())
    override fun onGroupItemCheck(day: Int, fileTypeKey: FileTypeKey, position: Int, isCheck: Boolean) {
        super.onGroupItemCheck(day, fileTypeKey, position, isCheck)

        val list=mapData[day]?.get(fileTypeKey)
        // Clicks on a day or type with no list, or an empty one, change nothing.
        if (!list.isNullOrEmpty()){
            addAndRemove(isCheck,position,list)
        }

    }

    private fun addAndRemove(isCheck: Boolean, position: Int, list: ArrayList<Any>){
        // Position 0 is the group title: its state is copied to the title and to every file in the
        // group.
        if (position==0){
            var t=list[position]
            if (t is TitleBean_Group){
                t.isCheck=isCheck
            }
            for (i in 1 until list.size){
                if (list[i] is FileBean){
                    (list[i] as FileBean).isCheck=isCheck
                    // The list joins cleanSet only when checking and only if it holds a FileBean;
                    // unchecking leaves it in the set, which upText tolerates because it counts
                    // only checked files.
                    if (isCheck){
                        cleanSet.add(list)
                    }
                }
            }
        }else{
            val t=list[position]
            if (t is FileBean){
                t.isCheck=isCheck
                if (isCheck){
                    cleanSet.add(list)
                }
            }
            // The group title follows the new state only when every file in the group has it
            var allSame=true
            for (e in list){
                if (e is TitleBean_Group){
                    continue
                }else if (e is FileBean){
                    if (e.isCheck==isCheck){

                        continue
                    }
                }
                // An element that is neither a title nor a FileBean also stops the title from
                // following.
                allSame=false
                break
            }
            var groupTitle=list[0]
            if (allSame){
                if (groupTitle is TitleBean_Group){
                    groupTitle.isCheck=isCheck
                }
            }else{
                if (groupTitle is TitleBean_Group){
                    groupTitle.isCheck=false
                }
            }

        }
        adapter?.notifyDataSetChanged()
        upText()
    }
    /**
     * Also read by the delete dialog message, so it must be refreshed through upText after every
     * change to the checks.
     */
    private var count=0
    fun upText() {
        count=0
        // Sums the checked FileBeans of each recorded list, e.g. groups with 3 and 1 checked files
        // give 4.
        for (group in cleanSet){
            count+=group.count {
                if (it is FileBean){
                    it.isCheck
                }else{
                    false
                }
            }
        }
        // The bottom bar with the clean button is hidden while nothing is checked.
        if (count == 0) {
            bottomButton.visibility = View.GONE
        } else {
            bottomButton.visibility = View.VISIBLE
            clean.setText(String.format(resources.getString(R.string.cleanFielTip), count.toString()))
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner ad and any scan subscription still running.
        adController?.destroy()
        disposable?.dispose()
    }
}
