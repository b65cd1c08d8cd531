/*
 * Picks one ad network by a weighted random draw over a JSON status string and starts that
 * network's loader with the caller's Activity and AdViewCall. The activity shows up to two views
 * left in the static adViews slots. onCreate reads each slot once, attaches it, then clears both,
 * so the slots must be filled before the activity is created.
 */
package com.elmemex.ad

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.TT_AD
import com.elmemex.base.bean.ad.AD
import com.elmemex.base.bean.ad.StatusBean
import com.elmemex.base.util.GsonUtils
import kotlin.random.Random

class CompleteAdActivity : AppCompatActivity() {
    companion object {
        const val AD_STATUS_BEAN = "ad_status"

        /**
         * These are two shared slots for frameAd1 and frameAd2, and null slots are skipped. A view
         * put here must have no parent, or addView throws.
         */
        val adViews = arrayOfNulls<View?>(2)

        /**
         *  广告来源，按比例展示广告
         */
        fun initAdView(activity: Activity, str: String, adViewCall: AdViewCall) {
            // Unparseable JSON returns without loading any ad. An origin name that is not an
            // AdOrigin constant makes valueOf throw.
            val bean = GsonUtils.parseObject(str, StatusBean::class.java) ?: return
            val origins = bean.ad_origin.split("_").map {
                AD.AdOrigin.valueOf(it)
            }
            // The percents must be numeric and have a positive sum, because Random.nextInt rejects
            // a bound of zero or less.
            val percents = bean.ad_percent.split("_").map { it.toInt() }

            // Example with ad_percent "30_70": random 1..30 picks index 0 and 31..100 picks index 1.
            var rest = Random.nextInt(percents.sum()) + 1
            var index = 0
            percents.forEachIndexed { i, percent ->
                // only the first slot whose cumulative share reaches the random value is taken
                if (rest > 0 && (rest - percent) <= 0) {
                    index = i
                }
                rest -= percent
            }
            // With more percents than origins, the last origin is used. Origins "gdt", percents
            // "50_50" and a draw of 80 give index 1, so gdt is used.
            val adOrigin = if (index < origins.size) {
                origins[index]
            } else origins.lastOrNull()

            when (adOrigin ?: AD.AdOrigin.toutiao) {
                AD.AdOrigin.gdt -> {
                    GDT_AD().apply {
                        this.activity = activity
                        this.adViewCall = adViewCall
                    }.refreshAd()
                }
                AD.AdOrigin.toutiao -> {
                    TT_AD().apply {
                        this.activity = activity
                        this.adViewCall = adViewCall
                    }.showNativeView()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_ad)
        adViews[0]?.let {
            findViewById<FrameLayout>(R.id.frameAd1).addView(it)
        }
        adViews[1]?.let { findViewById<FrameLayout>(R.id.frameAd2).addView(it) }
        // Clearing the slots means the next launch shows only newly set views.
        for (i in adViews.indices) {
            adViews[i] = null
        }
        findViewById<ImageView>(R.id.closeActivity).setOnClickListener { finish() }
    }
}
