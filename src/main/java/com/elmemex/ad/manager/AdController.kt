package com.elmemex.ad.manager

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.elmemex.ad.AdViewCall
import com.elmemex.ad.CompleteAdActivity
import com.elmemex.base.BaseConstant
import com.elmemex.base.api.AdService
import com.elmemex.base.bean.ad.AdPage
import com.elmemex.base.bean.ad.StatusBean
import com.elmemex.base.bean.ad.TypeBean
import com.elmemex.base.retrofitnet.HttpUtils
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers

/**
 * Shows a page's native and banner ads as its entry in the ad config says (SP by page name), none
 * while the ad-free time that rewarded videos earn runs.
 */
class AdController private constructor(
        private val activity: Activity,
        private val page: String,
        private val container: FrameLayout?,
        private val bannerContainer: FrameLayout?
) {
    /**
     * Set by destroy, so ad views that arrive after it are dropped instead of filling a screen
     * that is gone.
     */
    private var destroyed = false

    /**
     * The one-argument constructor leaves the page empty, so setPage must then name it; show reads
     * the entry stored under that name.
     */
    class Builder(private val activity: Activity, private var page: String) {
        private var container: FrameLayout? = null
        private var bannerContainer: FrameLayout? = null

        constructor(activity: Activity) : this(activity, "")

        fun setPage(page: String): Builder = apply { this.page = page }
        fun setContainer(container: FrameLayout?): Builder = apply { this.container = container }
        fun setBannerContainer(bannerContainer: FrameLayout?): Builder = apply { this.bannerContainer = bannerContainer }

        /**
         * Each create starts a config fetch. Its result only reaches SP for later show calls, not
         * surely this controller's.
         */
        fun create(): AdController {
            loadConfig()
            return AdController(activity, page, container, bannerContainer)
        }
    }

    fun show() {
        // While ad-free time runs nothing shows, the banner included.
        if (isNoAdTime()) return
        // A page with no stored entry shows no ad.
        val entry = SPUtil.getInstance().getString(page)?.let { GsonUtils.parseObject(it, TypeBean::class.java) } ?: return
        showIn(container, entry.native_ad)
        showIn(bannerContainer, entry.banner_ad)
    }

    private fun showIn(frame: FrameLayout?, slot: StatusBean?) {
        // A missing frame, or a slot that is absent or off, shows nothing.
        if (frame == null || slot?.status != true) return
        // The slot goes over as JSON in StatusBean's shape.
        CompleteAdActivity.initAdView(activity, Gson().toJson(slot), object : AdViewCall {
            override fun onAdView(view: View) {
                if (destroyed) return
                // Any earlier ad in the frame is replaced, and the frame is made visible.
                frame.removeAllViews()
                frame.addView(view)
                frame.visibility = View.VISIBLE
            }
        })
    }

    fun destroy() {
        destroyed = true
        container?.removeAllViews()
        bannerContainer?.removeAllViews()
    }

    companion object {
        /**
         * One hour in milliseconds.
         */
        private const val HOUR = 60 * 60 * 1000L

        /** The ad-free time that `count` rewarded videos in a row earn: 1 hour, 3 hours, then a day. */
        fun getNoAdTime(count: Int): Long = when {
            // Zero or negative counts earn no ad-free time.
            count <= 0 -> 0L
            count == 1 -> HOUR
            count == 2 -> 3 * HOUR
            else -> 24 * HOUR
        }

        /**
         * Whole hours with the 小时 suffix; for example, count 2 gives 3 hours.
         */
        fun getNoAdTimeTip(count: Int): String = "${getNoAdTime(count) / HOUR}小时"

        /** Whether the ad-free time of the videos seen (MyFragment's SP keys) still runs. */
        fun isNoAdTime(): Boolean = SPUtil.getInstance().getLong("see_video_time_key", 0L) +
                getNoAdTime(SPUtil.getInstance().getInt("see_video_count_key", 0)) > System.currentTimeMillis()

        /** Fetches the ad config and stores each page's entry under the page's name, for the next screens. */
        private fun loadConfig() {
            // The fetch runs on an IO thread. Errors are swallowed, which leaves the last stored
            // config in place.
            HttpUtils.setServiceForFeisuConfig(AdService::class.java)
                    .getADConfig(channel = BaseConstant.channel)
                    .subscribeOn(Schedulers.io())
                    .subscribe({ config ->
                        val pages = config.data ?: return@subscribe
                        val gson = Gson()
                        // Every TypeBean field of AdPage is stored under its field name, so field
                        // names are the keys that show looks pages up by.
                        AdPage::class.java.declaredFields.filter { it.type == TypeBean::class.java }.forEach {
                            // Needed to read private fields by reflection.
                            it.isAccessible = true
                            SPUtil.getInstance().putString(it.name, gson.toJson(it.get(pages)))
                        }
                    }, {})
        }
    }
}
