/*
 * Shows document files in one of several type tabs, with one DocFragment per tab. Each fragment is
 * made only on first selection and kept in fragmentMap under its tab title, so a tab switch shows
 * and hides fragments that already exist instead of building new ones. Scan progress arrives over
 * EventBus: each doc event either hands the newest entry of docList to every fragment made so far,
 * or, once HomeActivity2P reports it is complete, tells them all to finish. Registration happens
 * in initView and is undone in onDestroy, together with releasing the banner ad controller.
 */
package com.elmemex.cleaning.ui.activity

import android.os.Bundle

import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.presenter.HomeActivity2P
import com.elmemex.cleaning.ui.fragment.DocFragment
import com.elmemex.cleaning.ui.fragment.DocFragment.Companion.tabTitle

import kotlinx.android.synthetic.main.act_doc2_clean.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 类说明:首页文档
 */
class DocActivity2 : BaseActivity() {

    /**
     * 各类型文件的map
     */
    private val fragmentMap: HashMap<String, DocFragment> = HashMap()

    override fun getLayoutId(): Int {
        return R.layout.act_doc2_clean
    }

    /**
     * Built at the end of initView and released in onDestroy; the safe calls cover the time before
     * it exists.
     */
    private var adController: AdController? = null

    override fun initView() {
        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // initView from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        barTitle.setText(R.string.doc)
        //初始化第一个fragment
        var shownFragment = DocFragment()
        val bundle = Bundle()
        bundle.putString("title", tabTitle[0])
        shownFragment.arguments = bundle
        // The first tab goes into the map before any tab change, so selecting it later finds this
        // instance rather than adding a second copy.
        fragmentMap[tabTitle[0]] = shownFragment
        supportFragmentManager
                .beginTransaction()
                .add(frameLayout.id, shownFragment)
                .commit()
        barBack.setOnClickListener {
            finish()
        }
        //管理fragment的显示
        titleGroup.setOnCheckedChangeListener { group, checkedId ->
            val bundle = Bundle()
            when (checkedId) {
                doc.id -> {
                    // On a cache miss the new fragment is added and committed in its own
                    // transaction before the show/hide transaction below; on a hit, for example
                    // doc again after pdf, nothing is added.
                    shownFragment = fragmentMap[tabTitle[0]] ?: DocFragment().let {
                        bundle.putString("title", tabTitle[0])
                        it.arguments = bundle
                        fragmentMap[tabTitle[0]] = it
                        supportFragmentManager
                                .beginTransaction()
                                .add(frameLayout.id, it)
                                .commit()
                        return@let it
                    }
                }
                pdf.id -> {
                    shownFragment = fragmentMap[tabTitle[1]] ?: DocFragment().let {
                        bundle.putString("title", tabTitle[1])
                        it.arguments = bundle
                        fragmentMap[tabTitle[1]] = it
                        supportFragmentManager
                                .beginTransaction()
                                .add(frameLayout.id, it)
                                .commit()
                        return@let it
                    }
                }
                ppt.id -> {
                    shownFragment = fragmentMap[tabTitle[2]] ?: DocFragment().let {
                        bundle.putString("title", tabTitle[2])
                        it.arguments = bundle
                        fragmentMap[tabTitle[2]] = it
                        supportFragmentManager
                                .beginTransaction()
                                .add(frameLayout.id, it)
                                .commit()
                        return@let it
                    }
                }
                xls.id -> {
                    shownFragment = fragmentMap[tabTitle[3]] ?: DocFragment().let {
                        bundle.putString("title", tabTitle[3])
                        it.arguments = bundle
                        fragmentMap[tabTitle[3]] = it
                        supportFragmentManager
                                .beginTransaction()
                                .add(frameLayout.id, it)
                                .commit()
                        return@let it
                    }
                }
                txt.id -> {
                    shownFragment = fragmentMap[tabTitle[4]] ?: DocFragment().let {
                        val bundle = Bundle()
                        bundle.putString("title", tabTitle[4])
                        it.arguments = bundle
                        fragmentMap[tabTitle[4]] = it
                        supportFragmentManager
                                .beginTransaction()
                                .add(frameLayout.id, it)
                                .commit()
                        return@let it
                    }
                }
                else -> shownFragment = DocFragment()
            }
            // A single transaction shows the chosen fragment and hides every other cached one;
            // with doc, pdf and ppt cached and ppt chosen, doc and pdf are hidden.
            val transaction = supportFragmentManager.beginTransaction().show(shownFragment)
            for (fragment in fragmentMap.values) {
                if (shownFragment != fragment) {
                    transaction.hide(fragment)
                }
            }
            transaction.commit()
        }

        //广告
        adController = AdController.Builder(this)
                .setPage("commonly_used_page_second_level")
                .setBannerContainer(frameLayoutBanner)
                .create()
        adController?.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops EventBus from keeping a reference to the finished activity and
        // from delivering more events to it.
        adController?.destroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * MAIN delivery means fragment updates run on the UI thread. Only doc events are handled, and
     * any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNextFile(nextFile: HomeActivity2P.NextFileType) {
        when (nextFile) {
            HomeActivity2P.NextFileType.doc -> {
                // The scan's last post of every type brings no new file; the one before it passed
                // on the last.
                if (HomeActivity2P.isComplete) {
                    onComplete()
                } else {
                    onNextDataDoc()
                }
            }
            else -> {}
        }
    }

    private fun onNextDataDoc() {
        // last() throws on an empty list, hence the guard; only the newest item is passed on, so
        // each item is expected to come with its own event.
        if (docList.isNotEmpty()) {
            fragmentMap.values.forEach {
                it.addData(docList.last())
            }
        }
    }

    private fun onComplete() {
        // Posting defers the calls to a later pass of the main looper, even though the event
        // already arrives on the main thread.
        BaseConstant.mainHandler.post {
            fragmentMap.values.forEach {
                it.onComplete()
            }
        }
    }

    companion object {
        /**
         * Being in the companion object, the list is shared by every instance and outlives the
         * activity; this class only reads it.
         */
        val docList = ArrayList<AllFileBean>()
    }

}
