/*
 * Scans the folders picked by the KEY extra on a background thread, one WeChatAndQQItemBean per
 * category with its index in categories() as the key. It then fills list and the adapter through
 * the main handler. The clean button is for VIP users only: after a confirmation it deletes every
 * file of the selected categories, and refresh() drops files that no longer exist and recomputes
 * the sizes. refresh() also runs in onRestart. upText keeps the clean button and the bottom bar in
 * step with the total size selected.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norritra.sign.AccountManager
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.WeAndQQAdapter
import com.elmemex.cleaning.bean.WeChatAndQQItemBean
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.getDirFile
import com.elmemex.cleaning.utils.getSizeString
import java.io.File

/**
 * WeChat or QQ clean (extra KEY = WE_CHAT or QQ): the app's folders scanned into categories,
 * kept in map by key. The selected categories are cleaned; a picture category opens in
 * WeAndQQPicActivity, which reads its files from map.
 */
class WeChatAndQQCleanActivity : BaseActivity2(), ItemOnClick<WeChatAndQQItemBean> {
    companion object {
        const val KEY = "key"
        const val WE_CHAT = "we_chat"
        const val QQ = "qq"
    }

    /**
     * Keys are each category's index in categories(): 0 to 2 for QQ and 0 to 5 for WeChat.
     * LinkedHashMap keeps insertion order, so list receives the categories in display order.
     */
    val map = LinkedHashMap<Int, WeChatAndQQItemBean>()
    /**
     * Filled only from map.values once the scan ends, so list and map hold the same bean objects
     * and refresh's changes show in the adapter.
     */
    private val list = ArrayList<WeChatAndQQItemBean>()
    private lateinit var adapter: WeAndQQAdapter

    override fun getLayoutId(): Int = R.layout.act_wechat_and_qq_clean

    /** The categories: title, icon (pictures have ic_wq_picture) and folders. */
    private fun categories(): List<Triple<Int, Int, List<String>>> =
        if (intent.getStringExtra(KEY) == QQ) listOf(
            Triple(R.string.chatPicture, R.drawable.ic_wq_picture, listOf(Constant.QQ_PHOTO, Constant.QQ_CHAT_PIC)),
            Triple(R.string.chatVideo, R.drawable.ic_wq_video, listOf(Constant.QQ_VIDEO)),
            Triple(R.string.chatFile, R.drawable.ic_wq_file, listOf(Constant.QQ_File))
        ) else listOf(
            Triple(R.string.chatPicture, R.drawable.ic_wq_picture, Constant.WE_CHAT_PIC),
            Triple(R.string.friendPicture, R.drawable.ic_wq_picture, Constant.WE_FRIEND),
            Triple(R.string.emoji, R.drawable.ic_wq_picture, Constant.WE_ENOJI),
            Triple(R.string.chatVideo, R.drawable.ic_wq_video, Constant.WE_VIDEO),
            Triple(R.string.chatVoice, R.drawable.ic_wq_file, Constant.WE_YUYIN),
            Triple(R.string.chatFile, R.drawable.ic_wq_file, listOf(Constant.WE_FILE))
        )

    override fun initView() {
        setContentText(if (intent.getStringExtra(KEY) == QQ) R.string.qq else R.string.weChat)
        adapter = WeAndQQAdapter(this, list)
        adapter.itemOnClick = this
        findViewById<RecyclerView>(R.id.recyclerView)!!.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        showLoadingDialog()
        Thread {
            // Walking the folders and summing lengths happen on this thread; map is fully written
            // before the posted block reads it.
            categories().forEachIndexed { key, (title, icon, paths) ->
                val files = ArrayList<File>()
                // Every folder of a category adds to the same files list, so QQ pictures from
                // QQ_PHOTO and QQ_CHAT_PIC end up in one category.
                paths.forEach { File(it).getDirFile(files) }
                map[key] = WeChatAndQQItemBean().also {
                    it.title = getString(title)
                    it.icon = icon
                    it.fileList = files
                    it.fileTotalSize = files.sumOf { file -> file.length() }
                }
            }
            // Adapter and dialog work return to the main thread through mainHandler.
            BaseConstant.mainHandler.post {
                list.addAll(map.values)
                adapter.notifyDataSetChanged()
                dismissLoadingDialog()
                upText()
            }
        }.start()
    }

    override fun initListener() {
        findViewById<Button>(R.id.clean)!!.setOnClickListener {
            // Cleaning deletes pictures too, so it takes the picture delete's VIP check.
            if (!AccountManager.isVip()) {
                startActivity(Intent(this, OpeningMemberActivity::class.java))
                return@setOnClickListener
            }
            // The selection is taken when the button is pressed. The message counts files, not
            // bytes: two categories of 3 and 5 files ask about 8.
            val selected = list.filter { it.isSelect }
            AlertDialog.Builder(this)
                .setTitle(R.string.deleteFile)
                .setMessage(getString(R.string.askDelete).format(selected.sumOf { it.fileList?.size ?: 0 }.toString()))
                .setNegativeButton(R.string.no) { _, _ -> }
                .setPositiveButton(R.string.yes) { _, _ ->
                    showLoadingDialog()
                    Thread {
                        // Delete results are not checked here. refresh afterwards removes only the
                        // files that are gone, so a file that was not deleted stays listed.
                        // Clearing isSelect lets upText hide the button.
                        selected.forEach { item -> item.fileList?.forEach { it.delete() }; item.isSelect = false }
                        BaseConstant.mainHandler.post { dismissLoadingDialog(); refresh() }
                    }.start()
                }
                .show()
        }
    }

    /** Files deleted here or in WeAndQQPicActivity leave the categories and their sizes. */
    private fun refresh() {
        // A file deleted here or in another screen fails exists() and leaves its category. A
        // category with a null fileList gets size 0.
        map.values.forEach { item ->
            item.fileList?.removeAll { !it.exists() }
            item.fileTotalSize = item.fileList?.sumOf { it.length() } ?: 0L
        }
        adapter.notifyDataSetChanged()
        upText()
    }

    /**
     * onRestart runs when this activity comes back from being stopped, for example after
     * WeAndQQPicActivity closes.
     */
    override fun onRestart() {
        super.onRestart()
        refresh()
    }

    private fun upText() {
        // Only selected categories count: with 1 MB and 3 MB selected, the button shows cleanC
        // with 4 MB. At 0 bytes the bar hides, even when empty categories are selected.
        val size = list.filter { it.isSelect }.sumOf { it.fileTotalSize }
        findViewById<View>(R.id.bottomButton)!!.visibility = if (size > 0) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.clean)!!.text = getString(R.string.cleanC, size.getSizeString())
    }

    override fun onCheckItem(t: WeChatAndQQItemBean, isCheck: Boolean) = upText()

    override fun onMyClick(view: View, t: WeChatAndQQItemBean) {
        // For WeChat, chat pictures, friend pictures and emoji all use ic_wq_picture, so all three
        // open the picture screen.
        if (t.icon != R.drawable.ic_wq_picture) return
        // The key is found by matching t against map's values, the same objects that list was
        // filled from.
        startActivity(Intent(this, WeAndQQPicActivity::class.java)
            .putExtra(WeAndQQPicActivity.KEY, map.entries.first { it.value == t }.key)
            .putExtra(WeAndQQPicActivity.TITLE_KEY, t.title))
    }
}
