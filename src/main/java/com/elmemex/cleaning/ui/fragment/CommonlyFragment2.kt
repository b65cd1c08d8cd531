/*
 * Shows the free space of external storage, runs an ad through AdController and opens a different
 * activity when each tile is tapped. initView registers with EventBus, fills in the storage text
 * and rebuilds the ad controller, while initListener attaches the click handlers. Both call
 * requireView(), so they can only run once the fragment's view exists. A HideAd event posted on
 * EventBus hides both ad containers, and onDestroyView unregisters from EventBus and destroys the
 * controller.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.os.Environment
import android.os.StatFs
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseFragment2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.activity.AllFileActivity
import com.elmemex.cleaning.ui.activity.BigFileActivity
import com.elmemex.cleaning.ui.activity.DocActivity2
import com.elmemex.cleaning.ui.activity.LatelyActivity
import com.elmemex.cleaning.ui.activity.MusicActivity
import com.elmemex.cleaning.ui.activity.NotificationCleanActivity
import com.elmemex.cleaning.ui.activity.PhotoAndVideoManagerActivity2
import com.elmemex.cleaning.ui.activity.PhotoCleanActivity
import com.elmemex.cleaning.ui.activity.QQAndWeFileActivity
import com.elmemex.cleaning.ui.activity.SoftwareManagerActivity
import com.elmemex.cleaning.utils.getSizeString
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommonlyFragment2 : BaseFragment2() {

    override fun layoutResID(): Int = R.layout.frag_commonly2_clean

    override fun initView() {
        // initView can run again for a recreated view, and EventBus throws if the same subscriber
        // registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // StatFs can throw for a path it cannot stat; catching the exception leaves the storage
        // text unset but still lets the ad setup below run.
        try {
            val path = Environment.getExternalStorageDirectory().absolutePath
            val statFs = StatFs(path)
            // This is the count of free blocks available to the app times the block size, e.g.
            // 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes before getSizeString
            // formats it.
            val availableBytes = statFs.availableBytes
            val availableStorage = requireView().findViewById<TextView>(R.id.availableStorage)
            availableStorage.text = getString(R.string.storageAvailable, getSizeString(availableBytes))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Any controller from an earlier initView is destroyed before it is replaced, so only one
        // stays alive.
        adController?.destroy()
        // The page key names this screen, and the two FrameLayouts give the banner and the main ad
        // their own containers.
        adController = AdController.Builder(requireActivity())
            .setPage("commonly_used_page")
            .setBannerContainer(requireView().findViewById(R.id.frameLayoutBanner))
            .setContainer(requireView().findViewById(R.id.frameLayout))
            .create()
        adController?.show()
    }

    override fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.video).setOnClickListener {
            val intent = Intent(context, PhotoAndVideoManagerActivity2::class.java)
            // The video and pic tiles open the same activity; only this extra's value tells it
            // which media to show.
            intent.putExtra(PhotoAndVideoManagerActivity2.KEY, PhotoAndVideoManagerActivity2.VALUE_VIDEO)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.doc).setOnClickListener {
            val intent = Intent(context, DocActivity2::class.java)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.pic).setOnClickListener {
            val intent = Intent(context, PhotoAndVideoManagerActivity2::class.java)
            intent.putExtra(PhotoAndVideoManagerActivity2.KEY, PhotoAndVideoManagerActivity2.VALUE_PHOTO)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.music).setOnClickListener {
            val intent = Intent(context, MusicActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.apk).setOnClickListener {
            val intent = Intent(context, SoftwareManagerActivity::class.java)
            // This extra is the only thing that separates the apk tile's launch from the app
            // tile's launch of the same activity.
            intent.putExtra("key", "key")
            startActivity(intent)
        }
        //适配OPPO
        if (BaseConstant.channel == "_oppo") {
            // The tile is hidden only for this channel value; its listener is still set below, but
            // a GONE view gets no taps.
            requireView().findViewById<LinearLayout>(R.id.app).visibility = View.GONE
        }
        requireView().findViewById<LinearLayout>(R.id.app).setOnClickListener {
            val intent = Intent(context, SoftwareManagerActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.qq).setOnClickListener {
            val intent = Intent(context, QQAndWeFileActivity::class.java)
            // QQ and WE pick which app's files QQAndWeFileActivity lists.
            intent.putExtra(QQAndWeFileActivity.KEY, QQAndWeFileActivity.QQ)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.weChat).setOnClickListener {
            val intent = Intent(context, QQAndWeFileActivity::class.java)
            intent.putExtra(QQAndWeFileActivity.KEY, QQAndWeFileActivity.WE)
            startActivity(intent)
        }
        // These tiles are RelativeLayouts in the layout, so the type passed to findViewById must
        // stay RelativeLayout or the cast fails.
        requireView().findViewById<RelativeLayout>(R.id.phone).setOnClickListener {
            val intent = Intent(context, AllFileActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<RelativeLayout>(R.id.bigFile).setOnClickListener {
            val intent = Intent(context, BigFileActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<RelativeLayout>(R.id.latelyBg).setOnClickListener {
            val intent = Intent(context, LatelyActivity::class.java)
            startActivity(intent)
        }

        //通知栏清理
        requireView().findViewById<RelativeLayout>(R.id.tzl).setOnClickListener {
            startActivity(Intent(context, NotificationCleanActivity::class.java))
        }

        //照片清理
        requireView().findViewById<RelativeLayout>(R.id.picBottom).setOnClickListener {
            startActivity(Intent(context, PhotoCleanActivity::class.java))
        }

    }
    /**
     * Delivery happens on the main thread because the handler changes view visibility; only the
     * event's type matters, since its value is never read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideAD(hideAd: MyFragment.HideAd) {
        requireView().findViewById<FrameLayout>(R.id.frameLayout)?.visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.frameLayoutBanner)?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Unregistering here stops HideAd from reaching the fragment after its view is gone, when
        // requireView() would throw.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroyView()
        // The controller is destroyed on every view teardown; initView builds a new one for the
        // next view.
        adController?.destroy()
    }

    /**
     * This stays null until the first initView, which is why every use goes through a safe call.
     */
    private var adController: AdController? = null
}
